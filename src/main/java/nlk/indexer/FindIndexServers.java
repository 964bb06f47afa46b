/*
 * Keeps two lists of index server addresses: every configured one, rebuilt from the settings by
 * locateServers, and those that answered the last probe, rebuilt by checkServers. Both lists are
 * replaced whole under the instance lock, and checkServers probes a copy outside that lock.
 * getClient hands out a client for the first server that still answers and drops dead ones as it
 * goes.
 */
package nlk.indexer;

import java.util.StringTokenizer;
import java.util.Vector;

import nlk.IndexServer.ISRHClient;
import nlk.resio.PrivServer;

/**
 * Finds the index servers this server may feed: their addresses come from the setting
 * "indexservers" (a comma list of host:port) and those that answer are kept.
 * ServerListManager runs locateServers and checkServers at their periods.
 */
public class FindIndexServers
{
	private static FindIndexServers _instance = null;
	private Vector _configured = new Vector();
	private Vector _servers = new Vector();

	public static synchronized FindIndexServers getInstance() {
		if (_instance == null)
			_instance = new FindIndexServers();
		return _instance;
	}

	/** Reads the addresses from the settings, then checks which answer. */
	public void locateServers() {
		Vector configured = new Vector();
		PrivServer ps = PrivServer.getPrivServer();
		String setting = ps == null ? null : ps.getSetting("indexservers");
		if (setting != null) {
			// Commas and spaces both separate, so "h1:9000, h2:9001" gives two addresses.
			StringTokenizer st = new StringTokenizer(setting, ", ");
			while (st.hasMoreTokens())
				configured.add(st.nextToken());
		}
		synchronized (this) {
			_configured = configured;
		}
		checkServers();
	}

	/** Keeps the configured index servers that answer. */
	public void checkServers() {
		Vector up = new Vector();
		Vector configured;
		synchronized (this) {
			// Copying under the lock lets the slow probes below run without holding it.
			configured = new Vector(_configured);
		}
		for (int i = 0; i < configured.size(); i++) {
			if (answers((String)configured.get(i)))
				up.add(configured.get(i));
		}
		System.out.println("FindIndexServers: " + up.size() + " of " + configured + " answer: " + up);
		synchronized (this) {
			_servers = up;
		}
	}

	/** A client for the first kept index server that still answers, else the first configured; null when none is set. */
	public synchronized ISRHClient getClient() {
		while (_servers.size() > 0) {
			String address = (String)_servers.get(0);
			if (answers(address))
				return client(address);
			System.out.println("FindIndexServers: " + address + " does not answer any more");
			_servers.remove(0);
		}
		// Falls back to the first configured address even though it may not answer.
		return _configured.size() > 0 ? client((String)_configured.get(0)) : null;
	}

	private static ISRHClient client(String address) {
		// Splits at the last colon: "h1:9000" gives host "h1" and port 9000.
		int colon = address.lastIndexOf(':');
		return new ISRHClient(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
	}

	private static boolean answers(String address) {
		try {
			ISRHClient c = client(address);
			// Any failure, including a malformed address or port, counts as not answering.
			c.init();
			return c.connected();
		}
		catch (Exception e) {
			return false;
		}
	}
}
