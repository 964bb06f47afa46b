/*
 * Loads the rules and notification queues from one serialized file at construction. It writes both
 * back after every change to the rules and whenever notifications are handed out. applyRules adds
 * to the queues without writing, so notifications queued since the last write live only in memory.
 * Every method that changes state synchronizes on the instance.
 */
package nlk.indexer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.util.UserInfo;

/**
 * The rules of a server and the notifications queued for their users, kept in the rules
 * file. A notification is a Hashtable: "rule", "rid" (what the rule is on), "condition",
 * "justification", "server" and "date".
 */
public class RuleSet
{
	private String _file;
	private Vector _rules = new Vector();
	private Hashtable _notifications = new Hashtable();	// UserInfo -> Vector of notifications
	private String _serverName = null;

	public RuleSet(String file) {
		_file = file;
		// A missing file starts an empty set.
		if (new File(file).exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				try {
					// Read in the same order writeRules writes: rules, then notifications.
					_rules = (Vector)in.readObject();
					_notifications = (Hashtable)in.readObject();
				}
				finally {
					in.close();
				}
			}
			catch (Exception e) {
				// On failure whatever was read is kept: if the rules came back but the
				// notifications didn't, the rules stay with an empty table.
				System.out.println("RuleSet: could not read " + file + ": " + e);
			}
		}
		System.out.println("RuleSet: " + _rules.size() + " rules from " + file);
	}

	public synchronized void addRule(Rule rule) {
		// Rule.equals decides what is a duplicate; the file is rewritten either way.
		if (!_rules.contains(rule))
			_rules.add(rule);
		writeRules();
	}

	public synchronized void removeRule(Rule rule) {
		_rules.remove(rule);
		writeRules();
	}

	public synchronized void clearRules() {
		_rules.clear();
		writeRules();
	}

	public synchronized void showRules() {
		System.out.println("RuleSet: " + _rules.size() + " rules");
		for (int i = 0; i < _rules.size(); i++)
			System.out.println("  " + _rules.elementAt(i));
	}

	public void setServerName(String name) {
		_serverName = name;
	}

	/** Queues a notification for the user of each rule on rid and condition; true when any matched. */
	public synchronized boolean applyRules(ObjectId rid, String condition, RuleJustification j) {
		boolean matched = false;
		for (int i = 0; i < _rules.size(); i++) {
			Rule rule = (Rule)_rules.elementAt(i);
			if (rule.matches(rid, condition)) {
				Hashtable n = new Hashtable();
				n.put("rule", rule);
				n.put("rid", rid);
				n.put("condition", condition);
				// Justification and server are left out when absent, since Hashtable refuses null
				// values.
				if (j != null)
					n.put("justification", j);
				if (_serverName != null)
					n.put("server", _serverName);
				n.put("date", new Date());
				// Queues are keyed by UserInfo, so one user's notifications from all their rules
				// collect in one Vector, oldest first.
				Vector queue = (Vector)_notifications.get(rule.getUserInfo());
				if (queue == null)
					_notifications.put(rule.getUserInfo(), queue = new Vector());
				queue.add(n);
				System.out.println("RuleSet: " + rule + " fired: " + j);
				matched = true;
			}
		}
		return matched;
	}

	/** The user's queued notifications, given once. */
	public synchronized Vector getNotifications(UserInfo user) {
		// Removing hands the queue over whole, so a second call returns an empty Vector.
		Vector queue = (Vector)_notifications.remove(user);
		if (queue == null)
			return new Vector();
		// Written only when something was removed, so the file no longer holds the delivered
		// notifications.
		writeRules();
		return queue;
	}

	public synchronized void writeRules() {
		try {
			// Opening truncates the file before the writes; a failure is only logged, and memory
			// stays as it was.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_file));
			try {
				out.writeObject(_rules);
				out.writeObject(_notifications);
			}
			finally {
				out.close();
			}
		}
		catch (Exception e) {
			System.out.println("RuleSet: could not write " + _file + ": " + e);
		}
	}
}
