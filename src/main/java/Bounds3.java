/**
 * Holds start time, duration, blink time, blink interval and an active flag; the copy constructor
 * and copyFrom copy all five fields.
 */
class Bounds3 {
    public int startTime;
    public int duration;
    public int blinkTime;
    public int blinkInterval;
    public boolean active;

    public Bounds3() {
    }

    public Bounds3(Bounds3 other) {
        this.copyFrom(other);
    }

    public final void copyFrom(Bounds3 other) {
        this.startTime = other.startTime;
        this.duration = other.duration;
        this.blinkTime = other.blinkTime;
        this.blinkInterval = other.blinkInterval;
        this.active = other.active;
    }
}
