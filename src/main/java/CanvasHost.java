import javax.microedition.lcdui.Graphics;

public interface CanvasHost {
	public void repaintRegion(int inX, int inY, boolean inFullRepaint) ;
	public void showNotify(); 
	public void hideNotify();
	public Graphics getGraphics();
	public Graphics getBackBuffer();
	public void setScreen(Rect2 screen);
	public int getWidth();
	public int getHeight();
	public int getGameAction(int inKeyCode);
}
