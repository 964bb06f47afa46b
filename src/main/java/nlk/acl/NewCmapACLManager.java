/*
 * Checks a folder permission against the folder's ProjectAclInfo as PrivServer returns it. The
 * (id, password) pairs are tried in order; the first whose id holds the permission and whose
 * password authenticates yields a UserPrincipal for that id. If no pair passes, the anonymous
 * principal is returned when the permission is open to anyone; otherwise ResioXcp 55 is thrown.
 */
package nlk.acl;

import com.sun.security.auth.UserPrincipal;

import java.security.Principal;
import java.util.Vector;

import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.DirectoryXcp;
import nlk.base.Authentication;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;

/**
 * Decides whether a request may act on a folder. The rules are those of the folder's
 * effective ProjectAclInfo (its own combined with what it takes from above, the default at the top).
 * A request brings (account id, password) pairs; the first that authenticates, against
 * the server's accounts file or the info's own accounts, and holds the permission gives
 * the Principal. When the permission is granted to anyone ("*"), a request with no
 * such pair passes as the anonymous principal.
 */
public class NewCmapACLManager
{
	public static final String ANONYMOUS = "anonymous";

	public static Principal checkPermission(Vector accountsPasswords, String permission, ObjectId folderId) throws ResioXcp {
		ProjectAclInfo info = PrivServer.getPrivServer().getProjectAclInfo(folderId);
		for (int i = 0; accountsPasswords != null && i < accountsPasswords.size(); i++) {
			Vector pair = (Vector)accountsPasswords.elementAt(i);
			String id = (String)pair.elementAt(0);
			String pwd = (String)pair.elementAt(1);
			// holds is tested first, so no password check is made for an account that could not
			// pass anyway; holding administrator counts as holding any permission.
			if (info.holds(id, permission) && authenticates(info, id, pwd)) {
				System.out.println("NewCmapACLManager: " + id + " holds " + permission + " on " + folderId);
				return new UserPrincipal(id);
			}
		}
		if (info.holds(null, permission))
			return new UserPrincipal(ANONYMOUS);
		System.out.println("NewCmapACLManager: " + permission + " denied on " + folderId);
		throw new ResioXcp(55, new AccessDeniedXcp(permission + " on folder " + folderId));
	}

	public static Principal checkAdministrator(Vector accountsPasswords, ObjectId folderId) throws ResioXcp {
		return checkPermission(accountsPasswords, ProjectAclInfo.ADMINISTRATOR, folderId);
	}

	private static boolean authenticates(ProjectAclInfo info, String id, String pwd) throws ResioXcp {
		// A folder's own account passes on an exact, non-empty password match; the length test
		// means a password emptied by cleansePasswords never matches.
		if (pwd != null && pwd.length() > 0 && pwd.equals(info.getAccountPassword(id)))
			return true;
		try {
			Authentication.authenticateUser(id, pwd);
			return true;
		}
		catch (AccessDeniedXcp ax) {
			// A refused pair only moves the loop on to the next pair.
			return false;
		}
		catch (DirectoryXcp dx) {
			// An accounts file that can't be read ends the whole check with ResioXcp 56 instead of
			// skipping the pair.
			throw new ResioXcp(56, dx);
		}
	}
}
