abstract class TimedAction {
    protected long nextReady = 0L;
    private long cooldownMillis = 45L;

    abstract void run(AGR midlet, BaseComponent component);

    abstract void perform();

    abstract boolean isReady();

    int getRemainingWait() {
        long now;
        if((now = System.currentTimeMillis()) < this.nextReady) {
            return 0;
        } else {
            long diff;
            return (diff = now - this.nextReady) < this.cooldownMillis?(int)(this.cooldownMillis - diff):0;
        }
    }

    static void resetPlayer(BaseComponent component) {
        AGR.getInstance().repaint();
        component.reset();
        component.internalComponentFlags = 3;
    }

    final int tryPerform(BaseComponent component) {
        if(this.isReady()) {
            this.perform();
        } else {
            AGR.getInstance().repaint();
            component.reset();
            component.internalComponentFlags = 3;
        }

        return this.getRemainingWait();
    }
}
