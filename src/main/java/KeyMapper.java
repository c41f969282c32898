import javax.microedition.lcdui.Canvas;

/**
 * Turns MIDP key codes into the action codes the screens handle:
 * 1-4 up/down/left/right, 5 select, 8/9 left/right soft key, 11 back/clear,
 * 48-57 digits, 42 '*', 35 '#'; 0 means the key is ignored.
 */
class KeyMapper {
    boolean mirrored;   // soft keys swapped: the left soft key code stands for the right one

    KeyMapper() {
        this.mirrored = false;
    }

    final int keyPressed(int keyCode) {
        return this.map(keyCode);
    }

    final int keyReleased(int keyCode) {
        return this.map(keyCode);
    }

    private int map(int keyCode) {
        // Digits, '*' and '#' pass through, because their MIDP codes already are the action codes.
        if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
            return keyCode;
        }

        switch (keyCode) {
            // The soft key and clear codes are matched before game actions, so they never become
            // one.
            case -6:
                return this.mirrored ? 9 : 8;
            case -7:
                return this.mirrored ? 8 : 9;
            case -8:
                return 11;
            default:
                break;
        }

        int gameAction;
        try {
            // MIDP throws IllegalArgumentException for a code that is no valid key. Such keys are
            // ignored.
            gameAction = AGR.getInstance().canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }

        switch (gameAction) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.FIRE:
                return 5;
            default:
                return 0;
        }
    }
}
