/*
 * Abstracts a drawing surface: a graphics context, a back buffer flushed by rectangle, its size,
 * key-to-action mapping and visibility callbacks.
 */
import javax.microedition.lcdui.Graphics;

public interface CanvasHost {
	public void setupBuffer(int inWidth, int inHeight, boolean inFullRepaint) ;
	public void showNotify(); 
	public void hideNotify();
	public Graphics getGraphics();
	public Graphics getBackBuffer();
	public void flush(Rect2 area);
	public int getWidth();
	public int getHeight();
	public int getGameAction(int inKeyCode);
}
