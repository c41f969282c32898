/**
 * Two contents painted in one LayerNode (flag 0x4000000): first fills the whole
 * area (a frame), second the area inset by the node's padding and border width (the centre).
 */
class DualContent {
    Object first;
    int firstFlags;
    Object second;
    int secondFlags;

    /**
     * Keeps both contents and their flags as given, without copying or checking them.
     */
    DualContent(Object first, int firstFlags, Object second, int secondFlags) {
        this.first = first;
        this.firstFlags = firstFlags;
        this.second = second;
        this.secondFlags = secondFlags;
    }
}
