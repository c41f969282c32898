// Timed visibility of an actor (Actor.blink): a limited life that blinks
// at its end; xOffset/width = since when and how long, yOffset/height = the
// blink phase start and period, advance = blinking time before the end,
// padding = blink period, flags 0x01 active, 0x02 on the frame clock.
class FrameInfo {
    int xOffset;
    short width;
    int yOffset;
    short height;
    short advance;
    short padding;
    byte flags;
}
