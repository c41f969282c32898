/*
 * Full-screen game canvas that turns the platform's key, pointer and visibility callbacks into
 * numbered events posted to the game loop, and pushes drawn frames to the screen. Drawing goes
 * through the graphics object that setupBuffer takes from the canvas, and flush then shows either
 * the whole buffer or one dirty rectangle.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

class GameView extends GameCanvas implements CanvasHost {
    private GameLoop controller;
    private Graphics canvasGraphics;
    private Graphics frameGraphics;

    GameView(MIDlet midlet, GameLoop controller, boolean fullScreen, int height) {
        // Passing false keeps key events flowing to keyPressed and keyReleased rather than
        // suppressing them.
        super(false);
        this.controller = controller;
        canvasGraphics = null;
        setFullScreenMode(fullScreen);
        // A positive height argument overrides the canvas height; zero or less uses the real
        // screen height.
        setupBuffer(getWidth(), height > 0 ? height : getHeight(), true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void setupBuffer(int w, int h, boolean update) {
        // The canvas graphics is kept in canvasGraphics, and frameGraphics is left null, so
        // getBackBuffer returns null after this call.
        frameGraphics = super.getGraphics();
        canvasGraphics = frameGraphics;
        frameGraphics = null;
    }

    public final synchronized void keyPressed(int keyCode) {
        // Event codes used here: 1 shown, 2 hidden, 4 key down, 5 key up, 7 pointer down, 8
        // pointer up, 9 drag.
        controller.postEvent(4, keyCode, 0);
    }

    public final synchronized void keyReleased(int keyCode) {
        controller.postEvent(5, keyCode, 0);
    }

    public final synchronized void pointerPressed(int x, int y) {
        controller.postEvent(7, x, y);
    }

    public final synchronized void pointerReleased(int x, int y) {
        controller.postEvent(8, x, y);
    }

    public final synchronized void pointerDragged(int x, int y) {
        // Drag events are posted only when the loop asks for them.
        if (controller.acceptsDrag()) {
            controller.postEvent(9, x, y);
        }
    }

    public final synchronized void showNotify() {
        controller.postEvent(1, 0, 0);
    }

    public final synchronized void hideNotify() {
        // Hiding posts the event first, then pauses and suspends sound.
        controller.postEvent(2, 0, 0);
        controller.pauseSound();
        controller.suspendSound();
    }

    public final Graphics getGraphics() {
        return canvasGraphics;
    }

    public final Graphics getBackBuffer() {
        return frameGraphics;
    }

    public final void flush(Rect2 dirtyRegion) {
        // A null region flushes the whole buffer; otherwise only that rectangle is copied to the
        // screen.
        if (dirtyRegion == null) {
            super.flushGraphics();

        } else {
            super.flushGraphics(dirtyRegion.left, dirtyRegion.top, dirtyRegion.width, dirtyRegion.height);
        }
    }
}
