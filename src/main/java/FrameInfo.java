// Timed visibility of an actor (Actor.blink): a limited life that blinks
// at its end; start/duration = since when and how long, phaseStart/period = the
// blink phase start and period, advance = blinking time before the end,
// blinkPeriod = blink period then, flags 0x01 active, 0x02 on the frame clock.
class FrameInfo {
    int start;
    /**
     * Short fields hold at most 32767, so longer durations or periods don't fit.
     */
    short duration;
    int phaseStart;
    short period;
    short advance;
    short blinkPeriod;
    byte flags;
}
