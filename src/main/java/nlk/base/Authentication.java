/*
 * Checks user ids and passwords against a properties file in the working directory. The file is
 * reloaded on each call, so edits take effect at once. The lookup methods first sign the caller
 * in, then answer from the same file. onlyModeSupported reads the modes setting from the app
 * settings.
 */
package nlk.base;

import com.sun.security.auth.UserPrincipal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.DirectoryXcp;
import nlk.acl.directory.PrincipalNotFoundXcp;
import nlk.acl.directory.SearchFilter;
import nlk.resio.PrivServer;

/**
 * Signs users in against the server's accounts file, <workdir>/accounts.properties
 * (lines "id=password"), read at each call; it is also the only directory of principals.
 * The setting "authentication.modes" (comma separated, default "local") names the modes
 * the server turns on; an LDAP sign-in service is not part of this server.
 */
public class Authentication
{
	public static final String AUTHENTICATION_LOCAL = "local";
	public static final String AUTHENTICATION_LDAP = "ldap";

	/** Whether the given mode is the only one the settings turn on. */
	public static boolean onlyModeSupported(String mode) {
		Properties settings = PrivServer.getAppSettings();
		String modes = (settings == null) ? null : settings.getProperty("authentication.modes");
		// A missing setting counts as "local" only.
		if (modes == null)
			modes = AUTHENTICATION_LOCAL;
		String[] m = modes.split(",");
		// True only when exactly one mode is listed and it equals the given one, compared trimmed
		// and ignoring case: " LOCAL " passes for local, while "local,ldap" does not.
		return m.length == 1 && m[0].trim().equalsIgnoreCase(mode);
	}

	public static Principal authenticateUser(String userId, String password) throws AccessDeniedXcp, DirectoryXcp {
		if (userId == null || password == null)
			throw new AccessDeniedXcp("no account or password given");
		String stored = readAccounts().getProperty(userId);
		// Passwords are compared exactly as stored; an id absent from the file is refused just
		// like a wrong password.
		if (stored == null || !stored.equals(password)) {
			System.out.println("Authentication: " + userId + " not authenticated");
			throw new AccessDeniedXcp(userId);
		}
		return new UserPrincipal(userId);
	}

	/** The principal of the given name, looked up by a user who signs in with userId/password. */
	public static Principal getPrincipal(String name, String userId, String password)
		throws AccessDeniedXcp, DirectoryXcp, PrincipalNotFoundXcp {
		// The caller's own sign-in comes first, so an unauthenticated caller gets AccessDeniedXcp
		// even for a name that exists.
		authenticateUser(userId, password);
		if (name == null || readAccounts().getProperty(name) == null)
			throw new PrincipalNotFoundXcp(name);
		return new UserPrincipal(name);
	}

	/** The principals whose names match the filter (all when it is null), sorted by name. */
	public static Enumeration getPrincipals(SearchFilter filter, String userId, String password)
		throws AccessDeniedXcp, DirectoryXcp {
		authenticateUser(userId, password);
		Vector names = new Vector(readAccounts().stringPropertyNames());
		// Names sort in natural String order, so upper-case names come before lower-case ones.
		Collections.sort(names);
		Vector found = new Vector();
		for (int i = 0; i < names.size(); i++) {
			String n = (String)names.elementAt(i);
			if (filter == null || filter.matches(n))
				found.addElement(new UserPrincipal(n));
		}
		return found.elements();
	}

	private static Properties readAccounts() throws DirectoryXcp {
		Properties p = new Properties();
		File f = new File(PrivServer.getWorkingDirectory(), "accounts.properties");
		if (!f.exists())
			return p;
		try (FileInputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		catch (IOException ioe) {
			throw new DirectoryXcp("can't read " + f, ioe);
		}
		return p;
	}
}
