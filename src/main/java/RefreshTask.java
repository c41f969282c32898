import java.util.TimerTask;

class RefreshTask extends TimerTask {

	RefreshTask(TimeoutWatcher watcher) {
		loop = watcher;
	}

	public final synchronized void run() {
		loop.touch();
	}

	private TimeoutWatcher loop;
}
