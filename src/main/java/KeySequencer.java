/**
 * Sprite data of one object kind (GlyphCache cell): emitKeysFor(kind, inLevel) fills
 * keyCode (image id, < 0 none), mask (pieces per row), modifier (rows), repeat (pieces
 * used) and buffer[0..count), the other kinds whose sprites a kind placed in a level
 * (inLevel) needs too: none of the shipped kinds spawns others, so count stays 0.
 * Every object image is a grid of 8 x 8 pieces of 16x16 px (frames 0-63).
 */
class KeySequencer {
    int keyCode;
    int mask;
    int modifier;
    int repeat;
    int count;
    int[] buffer = new int[4];

    // kind -> Skin image id of its sprite (kinds not listed have none)
    private static final int[] KINDS = {
        0, 5,     // armadillo: Armadillo.png
        1, 58,    // fruits: fruit1-3.png
        2, 59,
        3, 60,
        4, 6,     // monsters: Monster1/2.png
        5, 7,
        70, 20,   // wall: Wall.png
        88, 14,   // coin: Coin.png
    };

    final void emitKeysFor(int kind, boolean inLevel) {
        this.keyCode = -1;
        this.mask = 8;
        this.modifier = 8;
        this.repeat = 64;
        this.count = 0;
        for (int i = 0; i < KINDS.length; i += 2) {
            if (KINDS[i] == kind) {
                this.keyCode = KINDS[i + 1];
            }
        }
    }
}
