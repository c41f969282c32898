/**
 * Holds a previous Rect2, two int times and the shorts vx, vy.
 */
class SpriteSlot {
    Rect2 previous;
    int timeX;
    int timeY;
    short vx;
    short vy;
}
