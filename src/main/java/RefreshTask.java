/*
 * Timer task that calls touch on its TimeoutWatcher each time it runs.
 */
import java.util.TimerTask;

class RefreshTask extends TimerTask {

	RefreshTask(TimeoutWatcher watcher) {
		this.watcher = watcher;
	}

	public final synchronized void run() {
		watcher.touch();
	}

	private TimeoutWatcher watcher;
}
