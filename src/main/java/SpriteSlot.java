class SpriteSlot {
    Rect2 sprite;
    int x;
    int y;
    short width;
    short height;
}
