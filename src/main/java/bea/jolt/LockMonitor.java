package bea.jolt;

/**
 * The exclusive lock of a Session. The thread that holds it may take it again; each
 * getExclLock() is matched by a releaseLock().
 */
public class LockMonitor {

	private Thread l_owner = null;
	private int l_count = 0;

	public synchronized void getExclLock() {
		while (l_owner != null && l_owner != Thread.currentThread()) {
			try {
				wait();
			} catch (InterruptedException exc) {
			}
		}
		l_owner = Thread.currentThread();
		l_count++;
	}

	public synchronized void releaseLock() {
		if (--l_count == 0) {
			l_owner = null;
			notifyAll();
		}
	}
}
