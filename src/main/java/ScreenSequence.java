/**
 * Runs two timed actions one after the other as a single action. run starts first; perform
 * advances the current action and, when it stops running, starts second with the same game and
 * screen. After second ends, current becomes null, so isRunning returns false and getRemainingWait
 * returns 0.
 */
class ScreenSequence extends TimedAction {
    private TimedAction current = null;
    private TimedAction first;
    private TimedAction second;
    private AGR game;
    private BaseComponent screen;
    
    ScreenSequence(TimedAction first, TimedAction second) {
        this.first = first;
        this.second = second;
    }
    
    final void run(AGR game, BaseComponent screen) {
        this.game = game;
        this.screen = screen;
        first.run(game, screen);
        current = first;
    }
    
    final void perform() {
        if (current != null) {
            current.perform();
            if (!current.isRunning()) {
                if (current == first) {
                    current = second;
                    second.run(game, screen);
                } else {
                    current = null;
                }
            }
        }
    }
    
    final boolean isRunning() {
        if (current != null) {
            return true;
        }
        return false;
    }
    
    final int getRemainingWait() {
        if (current != null) {
            return current.getRemainingWait();
        }
        return 0;
    }
}
