import javax.microedition.lcdui.Graphics;

interface Painter {
    void paint(Graphics graphics, Rect bounds, int x, int y);

    void draw(Object owner, Rect bounds, int flags);

    void release();
}
