/**
 * Holds origin and end points, step size, a direction byte and duration.
 */
class TileData {
    short originX;
    short originY;
    short endX;
    short endY;
    short stepSize;
    byte direction;
    int duration;

}
