/**
 * Sprite data of one object kind (GlyphCache cell): lookup(kind, inLevel) fills
 * imageId (< 0 none), columns (pieces per row), rows, pieces (pieces used) and
 * extraKinds[0..extraCount), the other kinds whose sprites a kind placed in a level
 * (inLevel) needs too: none of the shipped kinds spawns others, so extraCount stays 0.
 * Every object image is a grid of 8 x 8 pieces of 16x16 px (frames 0-63).
 */
class KeySequencer {
    int imageId;
    int columns;
    int rows;
    int pieces;
    int extraCount;
    int[] extraKinds = new int[4];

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

    final void lookup(int kind, boolean inLevel) {
        // Every call resets all outputs. The grid is always 8 x 8 with 64 pieces and no extra
        // kinds.
        this.imageId = -1;
        this.columns = 8;
        this.rows = 8;
        this.pieces = 64;
        this.extraCount = 0;
        // The whole table is scanned: a kind listed twice takes its last entry, and an unlisted
        // one keeps -1.
        for (int i = 0; i < KINDS.length; i += 2) {
            if (KINDS[i] == kind) {
                this.imageId = KINDS[i + 1];
            }
        }
    }
}
