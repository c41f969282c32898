/**
 * Base for a stepped action with a 45 ms cooldown: tryPerform runs one step while isRunning holds,
 * otherwise repaints, calls onTransitionEnd and sets transitionState to 3, and then returns the
 * wait still due.
 */
abstract class TimedAction {
    protected long lastStepTime = 0L;
    private long cooldownMillis = 45L;

    abstract void run(AGR midlet, BaseComponent component);

    abstract void perform();

    abstract boolean isRunning();

    int getRemainingWait() {
        long now;
        if((now = System.currentTimeMillis()) < this.lastStepTime) {
            return 0;
        } else {
            long diff;
            // Example: lastStepTime 1000 and now 1030 give 15; a clock behind lastStepTime gives
            // 0.
            return (diff = now - this.lastStepTime) < this.cooldownMillis?(int)(this.cooldownMillis - diff):0;
        }
    }

    static void finishTransition(BaseComponent component) {
        AGR.getInstance().repaint();
        component.onTransitionEnd();
        component.transitionState = 3;
    }

    final int tryPerform(BaseComponent component) {
        if(this.isRunning()) {
            this.perform();
        } else {
            AGR.getInstance().repaint();
            component.onTransitionEnd();
            component.transitionState = 3;
        }

        return this.getRemainingWait();
    }
}
