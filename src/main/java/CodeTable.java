/**
 * The tile-code table and the level-select text styles.
 * types[code]: object kind of a map tile code (the GlyphCache cell; >= 94 means none).
 * subtypes[code]: its level (frame or variant): a code's place among the codes of its kind.
 */
class CodeTable {
    // tile code -> kind / level (content below)
    static int[] types = new int[4096];
    static byte[] subtypes = new byte[4096];
    // GameMenuScreen's stage preview: tile code -> frame of previewframes.png (0 = nothing drawn)
    static short[] previewFrames = new short[4096];

    static {
        for (int code = 0; code < 4096; code++) {
            // Every code starts as kind 94, which means no object. The ranges and single codes
            // below overwrite only the codes they name.
            types[code] = 94;
        }
        // the code ranges LevelMap.buildStage gives to one kind
        for (int code = 6; code <= 17; code++) { types[code] = 6; subtypes[code] = (byte) (code - 6); }
        for (int code = 19; code <= 30; code++) { types[code] = 7; subtypes[code] = (byte) (code - 19); }
        for (int code = 32; code <= 43; code++) { types[code] = 8; subtypes[code] = (byte) (code - 32); }
        for (int code = 52; code <= 75; code++) { types[code] = 14; subtypes[code] = (byte) (code - 52); }
        // Four codes per kind: codes 180-195 give kinds 22-25 with levels 0-3. For example, code
        // 185 is kind 22 + 5/4 = 23, level 5 % 4 = 1.
        for (int code = 180; code <= 195; code++) { types[code] = 22 + (code - 180) / 4; subtypes[code] = (byte) ((code - 180) % 4); }
        // Two codes per kind: code 199 is kind 26 + 3/2 = 27, level 3 % 2 = 1.
        for (int code = 196; code <= 203; code++) { types[code] = 26 + (code - 196) / 2; subtypes[code] = (byte) ((code - 196) % 2); }
        // Codes 204-207 give kinds 30-31, each with levels 0 and 1.
        for (int code = 204; code <= 207; code++) { types[code] = 30 + (code - 204) / 2; subtypes[code] = (byte) ((code - 204) % 2); }
        for (int code = 208; code <= 211; code++) { types[code] = 87; subtypes[code] = (byte) (code - 208); }
        for (int code = 300; code <= 311; code++) { types[code] = 36; subtypes[code] = (byte) (code - 300); }
        for (int code = 316; code <= 327; code++) { types[code] = 13; subtypes[code] = (byte) (code - 316); }
        for (int code = 328; code <= 339; code++) { types[code] = 89; subtypes[code] = (byte) (code - 328); }
        for (int code = 540; code <= 542; code++) { types[code] = 92; subtypes[code] = (byte) (code - 540); }
        for (int code = 543; code <= 562; code++) { types[code] = 93; subtypes[code] = (byte) (code - 543); }
        // the codes the shipped levels use: 1 armadillo, 2/3 monsters, 4/5 coin, 44 wall, 45-47 fruit
        types[1] = 0;
        types[2] = 4;
        types[3] = 5;
        types[4] = 88;
        types[5] = 88;
        // Codes 18 and 31 get only a kind, so their level stays at the array default 0.
        types[18] = 6;
        types[31] = 7;
        types[44] = 70;
        types[45] = 1;
        types[46] = 2;
        types[47] = 3;
        // Codes not listed keep frame 0, so nothing is drawn for them in the preview.
        previewFrames[1] = 1;
        previewFrames[2] = 2;
        previewFrames[3] = 2;
        previewFrames[4] = 3;
        previewFrames[5] = 3;
        previewFrames[44] = 4;
        previewFrames[45] = 5;
        previewFrames[46] = 5;
        previewFrames[47] = 5;
    }

    // GameMenuScreen: stage-select title, chapter-select title, the 2-px preview frame colour
    static final ColorSet stageTitleStyle = UiStyles.warningStyle;
    static final ColorSet chapterTitleStyle = UiStyles.alertStyle;
    static final int gridColor = UiStyles.textColor;
}
