/*
 * Shows an off-screen image on an LCDUI canvas and forwards input and visibility changes to a
 * GameLoop as numbered events. Drawing goes into the image through getGraphics. flush asks the
 * canvas to repaint all or part of the screen, and paint only copies the image to the origin.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameCanvas2 extends Canvas implements CanvasHost {

    private GameLoop controller;
    private Image buffer;
    private Graphics screenGraphics;
    private Graphics bufferGraphics;

    GameCanvas2(MIDlet midlet, GameLoop controller, boolean fullScreen, int height) {
        this.controller = controller;
        this.buffer = null;
        this.screenGraphics = null;
        this.setFullScreenMode(fullScreen);
        // Full-screen mode is set first so that getWidth reflects it; a positive height overrides
        // the canvas height for the buffer.
        this.setupBuffer(this.getWidth(), height > 0 ? height : this.getHeight(), true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void setupBuffer(int width, int height, boolean flag) {
        // A new image is made only when none exists or the requested size differs from the current
        // one.
        if (this.buffer == null || width != this.buffer.getWidth() || height != this.buffer.getHeight()) {
            this.buffer = Image.createImage(width, height);
            this.bufferGraphics = this.buffer.getGraphics();
        }

        // Moves the new image's graphics into screenGraphics and nulls bufferGraphics, so a repeat
        // call with an unchanged size keeps the current context.
        if (this.bufferGraphics != null) {
            this.screenGraphics = this.bufferGraphics;
            this.bufferGraphics = null;
        }

    }

    public final synchronized void keyPressed(int keyCode) {
        // Event codes used here: 4 key down, 5 key up, 7 to 9 pointer press, release and drag, 1
        // shown, 2 hidden.
        this.controller.postEvent(4, keyCode, 0);
    }

    public final synchronized void keyReleased(int keyCode) {
        this.controller.postEvent(5, keyCode, 0);
    }

    public final synchronized void pointerPressed(int x, int y) {
        this.controller.postEvent(7, x, y);
    }

    public final synchronized void pointerReleased(int x, int y) {
        this.controller.postEvent(8, x, y);
    }

    public final synchronized void pointerDragged(int x, int y) {
        if (this.controller.acceptsDrag()) {
            this.controller.postEvent(9, x, y);
        }

    }

    public final synchronized void showNotify() {
        this.controller.postEvent(1, 0, 0);
    }

    public final synchronized void hideNotify() {
        this.controller.postEvent(2, 0, 0);
        this.controller.pauseSound();
        this.controller.suspendSound();
    }

    public final Graphics getGraphics() {
        return this.screenGraphics;
    }

    public final Graphics getBackBuffer() {
        return this.bufferGraphics;
    }

    public final void paint(Graphics graphics) {
        graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void flush(Rect2 area) {
        if (area == null) {
            this.repaint();
        } else {
            this.repaint(area.left, area.top, area.width, area.height);
        }

        // serviceRepaints blocks until the queued paint has run, so the frame is on screen before
        // flush returns.
        this.serviceRepaints();
    }
}
