/**
 * Base for components owned by a ScreenManager: keeps the owner, an id, a transition state
 * starting at 0 and a stopwatch with timeoutMillis at -1, and supplies empty hooks for keys,
 * pointer, ticks, messages, painting and transitions that subclasses override.
 */
abstract class BaseComponent {

	ScreenManager manager;	

	int transitionState = 0;

	int componentId;
	Stopwatch timeoutClock;

	int timeoutMillis;
	
	BaseComponent(int id, ScreenManager owner) {
		
		componentId = id;
		
		transitionState = 0;
		manager = owner;
		
		timeoutClock = new Stopwatch();
		timeoutMillis = -1;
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
	void onTransitionEnd() { }
	void complete() { }

}
