/*
 * The message names the missing principal, or reads "principal not found: null" for a null name.
 */
package nlk.acl.directory;

/**
 * Thrown when a principal looked up by name is not in the directory.
 */
public class PrincipalNotFoundXcp extends Exception
{
	public PrincipalNotFoundXcp(String name) {
		super("principal not found: " + name);
	}
}
