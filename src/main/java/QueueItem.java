/**
 * Plain holder of a layer rectangle, an index and short flags.
 */
class QueueItem {
    Rect2 layer;
    int index;
    short flags;
}
