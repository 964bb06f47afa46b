/*
 * Keeps one daemon Timer shared through a singleton, and for each named FindIndexServers listener
 * it schedules locateServers and checkServers at their own fixed periods. Tasks are held by name,
 * so adding a listener under a name already in use cancels the old pair first. locateServers also
 * runs once on the caller's thread before anything is scheduled.
 */
package nlk.serverManager;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import nlk.indexer.FindIndexServers;

/**
 * Runs the server list listeners on a timer: each locates its servers every location
 * period and checks which answer every status period. The first location runs at once,
 * so the list is there at start.
 */
public class ServerListManager
{
	private static ServerListManager _instance = null;
	/**
	 * A daemon timer thread never keeps the JVM running on its own.
	 */
	private Timer _timer = new Timer("ServerListManager", true);
	private Hashtable _tasks = new Hashtable();

	public static synchronized ServerListManager getInstance() {
		if (_instance == null)
			_instance = new ServerListManager();
		return _instance;
	}

	public synchronized void addServerListener(String name, final FindIndexServers l,
		int locationPeriodMs, int statusPeriodMs) {
		// Removing and cancelling the old pair keeps at most one pair of tasks per name.
		TimerTask[] old = (TimerTask[])_tasks.remove(name);
		if (old != null) {
			old[0].cancel();
			old[1].cancel();
		}
		System.out.println("ServerListManager: listener " + name + " every " + locationPeriodMs + "/" + statusPeriodMs + " ms");
		l.locateServers();
		TimerTask[] tasks = new TimerTask[] {
			new TimerTask() { public void run() { l.locateServers(); } },
			new TimerTask() { public void run() { l.checkServers(); } } };
		// The first delay equals the period; with 60000 ms, for example, the first timed location
		// runs a minute after the direct call above. Timer.schedule rejects a zero or negative
		// period.
		_timer.schedule(tasks[0], locationPeriodMs, locationPeriodMs);
		_timer.schedule(tasks[1], statusPeriodMs, statusPeriodMs);
		_tasks.put(name, tasks);
	}
}
