abstract class BaseComponent {

	ScreenManager internalManager;	

	int internalComponentFlags = 0;

	int componentId;
	Stopwatch drawingStopwatch;

	int internalOldPivot;
	
	BaseComponent(int id, ScreenManager owner) {
		
		componentId = id;
		
		internalComponentFlags = 0;
		internalManager = owner;
		
		drawingStopwatch = new Stopwatch();
		internalOldPivot = -1;
	}
		
	void onKeyReleased(int code) {}

	void onEnter() { }

	void onBoundsChanged(Rect2 bounds) { }

	void onKeyPressed(int code) { }

	void onExit() { }
	
	void onPointer(int type, int x, int y) { }
	void onTick() { }
	void onMessage(String text) { }

	// screen API: ScreenManager, AGR, Viewport and TimedAction call these
	void onEnter(int arg) { }
	void onExit(int next) { }
	void handleEvent(int type, int code, int extra) { }
	void onPaint(Rect2 clip) { }
	void reset() { }
	void complete() { }

}
