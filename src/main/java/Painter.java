/*
 * Contract for drawing into bounds at an offset and tracking opaque areas.
 */
import javax.microedition.lcdui.Graphics;

interface Painter {
    void paint(Graphics graphics, Rect2 bounds, int x, int y);

    void addOpaqueArea(Object content, Rect2 bounds, int flags);

    void clearOpaqueAreas();
}
