/*
 * Signals refused or missing credentials; Authentication throws it and NewCmapACLManager treats it
 * as a failed pair.
 */
package nlk.acl.directory;

/**
 * Thrown when an account id and password do not authenticate (or are missing).
 */
public class AccessDeniedXcp extends Exception
{
	public AccessDeniedXcp() {
		super("access denied");
	}

	public AccessDeniedXcp(String msg) {
		super(msg);
	}
}
