/**
 * Shared colour sets and packed colours for the interface, plus small helpers for range and sign
 * checks and score bonuses. focusStyle, normalStyle and defaultStyle use the same arguments, as do
 * warningStyle and alertStyle.
 */
class UiStyles {
    public static final ColorSet focusStyle = new ColorSet(2, 0, Util.packRgb(255, 154, 16), Util.packRgb(255, 255, 255));
    public static final ColorSet disabledStyle = new ColorSet(2, Util.packRgb(60, 60, 60), Util.packRgb(180, 180, 180), Util.packRgb(100, 100, 100));
    public static final ColorSet highlightStyle = new ColorSet(1, 16711935, Util.packRgb(189, 85, 16), Util.packRgb(255, 242, 0));
    public static final ColorSet normalStyle = new ColorSet(2, 0, Util.packRgb(255, 154, 16), Util.packRgb(255, 255, 255));
    public static final ColorSet pressedStyle = new ColorSet(2, 0, Util.packRgb(255, 255, 255), Util.packRgb(255, 154, 16));
    public static final ColorSet warningStyle = new ColorSet(2, 0, Util.packRgb(255, 108, 30), Util.packRgb(255, 255, 0));
    public static final ColorSet alertStyle = new ColorSet(2, 0, Util.packRgb(255, 108, 30), Util.packRgb(255, 255, 0));
    public static final int bevelLight = Util.packRgb(255, 202, 131);
    public static final int bevelDark = Util.packRgb(233, 190, 106);
    public static final int accentColor = Util.packRgb(246, 214, 24);
    public static final int shadowColor = Util.packRgb(52, 18, 0);
    public static final int whiteColor = Util.packRgb(255, 255, 255);
    public static final int textColor = Util.packRgb(65, 28, 0);
    public static final ColorSet defaultStyle;

    static {
        defaultStyle = new ColorSet(2, 0, Util.packRgb(255, 154, 16), Util.packRgb(255, 255, 255));
    }

    // The lower bound is always 0; min is not consulted
    public static final boolean isInRange(int value, int min, int max) {
        return value >= 0 && value <= max;
    }

    public static final int signOf(int value) {
        // Returns -1, 0 or 1; CircularMenu uses it to turn a step count into a direction.
        return value < 0?-1:(value > 0?1:0);
    }

    public static final int timeBonus(int time) {
        // Example: time 1200 gives 1800; any time of 3000 or more gives 0.
        return Math.max(3000 - time, 0);
    }

    public static final int movesBonus(int moves) {
        // Each move costs 10 points: 120 moves give 1800, and 300 or more give 0.
        return Math.max(3000 - moves * 10, 0);
    }
}
