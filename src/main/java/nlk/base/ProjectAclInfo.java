/*
 * Holds a folder's permissions, its own accounts and its account-manager address, and answers
 * whether an account holds a permission. combine layers a folder's info over the info of the
 * folder above it. The two cleanse and upgrade methods translate between the current permission
 * keys and those of clients below version 3. clone gives a copy whose permission lists and
 * accounts table are separate from the original's.
 */
package nlk.base;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import nlk.resio.PrivServer;

/**
 * The access control of a folder: for each permission the account ids that hold it
 * ("*" stands for anyone; "administrator" implies every permission), the folder's own
 * accounts (id -> password) and the e-mail address of its account manager.
 * Clients below version 3 name the permissions "read", "annotate", "write" (adding,
 * changing and deleting resources and folders) and "admin".
 */
public class ProjectAclInfo implements Serializable, Cloneable
{
	public static final String ANYONE = "*";
	public static final String READ = "read";
	public static final String ANNOTATE = "annotate";
	public static final String ADD_MODIFY_DELETE_RESOURCES = "add_modify_delete_resources";
	public static final String ADD_FOLDER = "add_folder";
	public static final String MODIFY_DELETE_FOLDER = "modify_delete_folder";
	public static final String ADMINISTRATOR = "administrator";
	public static final String OLD_WRITE = "write";
	public static final String OLD_ADMIN = "admin";

	private Hashtable _permissions = new Hashtable();	// permission -> Vector of account ids
	private Hashtable _accounts = new Hashtable();		// the folder's own accounts: id -> password
	private String _accountManagerEmail;

	/** Anyone may read; the server's administrator account (setting "administrator") may do all. */
	public static ProjectAclInfo createDefault() {
		Properties settings = PrivServer.getAppSettings();
		String admin = (settings == null) ? null : settings.getProperty("administrator");
		ProjectAclInfo info = new ProjectAclInfo();
		info.addPermission(READ, ANYONE);
		// Without an "administrator" setting, the account id "admin" gets the administrator
		// permission.
		info.addPermission(ADMINISTRATOR, admin == null ? "admin" : admin.trim());
		return info;
	}

	public void setPermission(String permission, Vector accountIds) {
		// The list is copied, so later changes to the caller's vector don't reach this info.
		_permissions.put(permission, new Vector(accountIds));
	}

	public void addPermission(String permission, String accountId) {
		Vector v = (Vector)_permissions.get(permission);
		if (v == null)
			_permissions.put(permission, v = new Vector());
		if (!v.contains(accountId))
			v.addElement(accountId);
	}

	/** The account ids holding the permission, null when it is not set. */
	public Vector getPermission(String permission) {
		// Returns the stored vector itself, so changing it changes this info.
		return (Vector)_permissions.get(permission);
	}

	/** Whether the account (null: an anonymous client) holds the permission. */
	public boolean holds(String accountId, String permission) {
		// Administrator implies every permission, and "*" in a list lets any account, or null,
		// hold it. With read = [*], holds(null, "read") is true; with add_folder = [u1],
		// holds(null, "add_folder") is false.
		return holdsExactly(accountId, permission) || holdsExactly(accountId, ADMINISTRATOR);
	}

	private boolean holdsExactly(String accountId, String permission) {
		Vector v = getPermission(permission);
		// A null account id matches only "*", never a listed id.
		return v != null && (v.contains(ANYONE) || (accountId != null && v.contains(accountId)));
	}

	public void addAccount(String accountId, String password) {
		_accounts.put(accountId, password);
	}

	/** The password of the folder's own account, null when it has none of that id. */
	public String getAccountPassword(String accountId) {
		return accountId == null ? null : (String)_accounts.get(accountId);
	}

	/**
	 * Returns the live table, so changes made through it change this info.
	 */
	public Hashtable getAccounts() { return _accounts; }

	public void setAccountManagerEmail(String email) { _accountManagerEmail = email; }
	public String getAccountManagerEmail() { return _accountManagerEmail; }

	public Object clone() {
		ProjectAclInfo c = new ProjectAclInfo();
		for (Enumeration e = _permissions.keys(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			// setPermission copies each list, so the clone's lists are its own.
			c.setPermission(key, getPermission(key));
		}
		// The table is copied, which lets cleansePasswords on a clone leave this info intact.
		c._accounts = (Hashtable)_accounts.clone();
		c._accountManagerEmail = _accountManagerEmail;
		return c;
	}

	/** Keeps the account ids of the own accounts; their passwords become empty. */
	public void cleansePasswords() {
		// Only the values change; the ids stay, so a client still sees which of the folder's own
		// accounts exist.
		for (Enumeration e = _accounts.keys(); e.hasMoreElements(); )
			_accounts.put(e.nextElement(), "");
	}

	/** Turns the keys into the ones a client of the given version understands. */
	public void cleansePermissionsKeys(int clientVersion) {
		if (clientVersion >= 3)
			return;
		// Before version 3, the resource-change permission maps back to "write" and administrator
		// to "admin". add_folder and modify_delete_folder have no old key and are dropped; read
		// and annotate pass through unchanged.
		Vector write = getPermission(ADD_MODIFY_DELETE_RESOURCES);
		Vector admin = getPermission(ADMINISTRATOR);
		_permissions.remove(ADD_MODIFY_DELETE_RESOURCES);
		_permissions.remove(ADD_FOLDER);
		_permissions.remove(MODIFY_DELETE_FOLDER);
		_permissions.remove(ADMINISTRATOR);
		if (write != null)
			_permissions.put(OLD_WRITE, write);
		if (admin != null)
			_permissions.put(OLD_ADMIN, admin);
	}

	/** Turns the keys a client of the given version sent into the server's own. */
	public void upgradePermissionsKeys(int clientVersion) {
		if (clientVersion >= 3)
			return;
		Vector write = (Vector)_permissions.remove(OLD_WRITE);
		Vector admin = (Vector)_permissions.remove(OLD_ADMIN);
		// The old "write" list becomes all three newer write-type permissions, each with its own
		// copy of the list.
		if (write != null) {
			setPermission(ADD_MODIFY_DELETE_RESOURCES, write);
			setPermission(ADD_FOLDER, write);
			setPermission(MODIFY_DELETE_FOLDER, write);
		}
		if (admin != null)
			setPermission(ADMINISTRATOR, admin);
	}

	/**
	 * What holds when this info is set below a folder whose info is the given one: its own
	 * permissions, accounts and account manager, and for what it does not set, those above.
	 */
	public ProjectAclInfo combine(ProjectAclInfo above) {
		ProjectAclInfo c = (ProjectAclInfo)clone();
		for (Enumeration e = above._permissions.keys(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			// A key this info sets, even to an empty list, wins over the folder above; only
			// missing keys are taken from above. For example, if this info sets read = [u1] and
			// the info above has read = [*] and administrator = [admin], the result has read =
			// [u1] and administrator = [admin].
			if (c.getPermission(key) == null)
				c.setPermission(key, above.getPermission(key));
		}
		for (Enumeration e = above._accounts.keys(); e.hasMoreElements(); ) {
			Object id = e.nextElement();
			// For an own account with the same id, this info's password is kept.
			if (!c._accounts.containsKey(id))
				c._accounts.put(id, above._accounts.get(id));
		}
		if (c._accountManagerEmail == null)
			c._accountManagerEmail = above._accountManagerEmail;
		return c;
	}

	public String toString() {
		return "ProjectAclInfo" + _permissions + " accounts " + _accounts.keySet() + " manager " + _accountManagerEmail;
	}
}
