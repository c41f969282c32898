/**
 * Turns event pairs into a key code per poll: type 2 starts tracking a new code, type 3 for the
 * tracked code ends it, and poll returns the code once, then 0 until 250 ms have passed, then on
 * every call. States: 0 idle, 1 not yet reported, 2 waiting, 3 repeating, 4 ended but still to
 * report once.
 */
class KeyRepeater {
    private long lastTime = 0L;
    int key = 0;
    private int state = 0;

    KeyRepeater() {
        this.reset();
    }

    final void reset() {
        this.lastTime = 0L;
        this.key = 0;
        this.state = 0;
    }

    final void onEvent(int type, int code) {
        long now = System.currentTimeMillis();
        switch(type) {
            case 2:
                if(code != this.key) {
                    this.lastTime = now;
                    this.key = code;
                    this.state = 1;
                }
                break;
            case 3:
                if(code == this.key) {
                    // Ending before the first poll moves to state 4 so a short tap is still
                    // reported once.
                    if(this.state == 1) {
                        this.state = 4;
                    } else if(this.state != 4) {
                        this.state = 0;
                        this.key = 0;
                    }

                    this.lastTime = now;
                }
        }
    }

    final int poll() {
        long now = System.currentTimeMillis();
        int none = 0;
        int result;
        switch(this.state) {
            case 0:
                return none;
            case 1:
                result = this.key;
                this.lastTime = now;
                this.state = 2;
                return result;
            case 2:
                // Hold the key for 250 ms before it starts repeating
                long elapsed = now - this.lastTime;
                // A negative elapsed time, from the clock going back, also starts repeating.
                if(elapsed >= 0L && elapsed <= 250L) {
                    return none;
                } else {
                    this.state = 3;
                    result = this.key;
                    return result;
                }
            case 3:
                result = this.key;
                this.lastTime = now;
                return result;
            case 4:
                int released = this.key;
                this.state = 0;
                this.key = 0;
                this.lastTime = 0L;
                return released;
            default:
                return none;
        }
    }
}
