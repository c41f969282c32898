/**
 * Holds a position and short tag, length and depth values, with no behaviour.
 */
class TileInfo {
    int position;
    short tag;
    short length;
    short depth;

    TileInfo() {
    }
}
