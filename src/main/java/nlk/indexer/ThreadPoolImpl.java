/*
 * execute queues jobs and starts a thread when the queued jobs outnumber the idle threads. Each
 * thread loops on next, which blocks under the pool lock until a job arrives. The counters
 * _threads, _idle and _started change only while that lock is held.
 */
package nlk.indexer;

import java.util.Properties;
import java.util.Vector;

/**
 * A pool of at least "minThreads" and at most "maxThreads" daemon threads named after
 * "name"; jobs wait in a queue, and threads beyond the minimum end after a minute idle.
 */
public class ThreadPoolImpl implements ThreadPool
{
	private Vector _queue = new Vector();
	private String _name;
	private int _min;
	private int _max;
	private int _threads = 0;
	private int _idle = 0;
	private long _started = 0;

	public ThreadPoolImpl(Properties props) {
		_name = props.getProperty("name", "pool");
		_min = Integer.parseInt(props.getProperty("minThreads", "1"));
		// max is never below min: minThreads 4 with maxThreads 2 allows 4 threads at most.
		_max = Math.max(_min, Integer.parseInt(props.getProperty("maxThreads", "1")));
		synchronized (this) {
			while (_threads < _min)
				startThread();
		}
	}

	public synchronized void execute(Runnable job) {
		_queue.add(job);
		// With 2 idle threads and 3 queued jobs a third thread starts, unless _max threads already
		// run.
		if (_idle < _queue.size() && _threads < _max)
			startThread();
		// Wakes one waiting thread.
		notify();
	}

	public synchronized String getStats() {
		String stats = _name + ": " + _threads + " threads, " + (_threads - _idle) + " busy, "
			+ _queue.size() + " queued, " + _started + " started";
		System.out.println(stats);
		return stats;
	}

	private void startThread() {
		_threads++;
		Thread t = new Thread(_name + "-" + _threads) {
			public void run() {
				Runnable job;
				while ((job = next()) != null) {
					try {
						job.run();
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** The next job, or null when this thread should end. */
	private synchronized Runnable next() {
		// A thread counts as idle while it is inside next, whether it waits or not.
		_idle++;
		try {
			while (_queue.isEmpty()) {
				long start = System.currentTimeMillis();
				wait(60000);
				// Ends the thread only after a full minute with nothing to do and more than _min
				// threads; a wake-up whose job another thread took loops and waits again.
				if (_queue.isEmpty() && _threads > _min && System.currentTimeMillis() - start >= 60000) {
					_threads--;
					return null;
				}
			}
		}
		catch (InterruptedException ie) {
			// An interrupt ends the thread too, even below the minimum.
			_threads--;
			return null;
		}
		finally {
			_idle--;
		}
		// Counts the jobs handed out, for getStats.
		_started++;
		return (Runnable)_queue.remove(0);
	}
}
