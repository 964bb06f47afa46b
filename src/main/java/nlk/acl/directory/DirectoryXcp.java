/*
 * Wraps the IOException raised while loading the accounts file.
 */
package nlk.acl.directory;

/**
 * Thrown when the directory of accounts (the server's accounts file) can't be read.
 */
public class DirectoryXcp extends Exception
{
	public DirectoryXcp(String msg, Throwable cause) {
		super(msg, cause);
	}
}
