/*
 * Holds a name pattern and tests principal names against it.
 */
package nlk.acl.directory;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * What a client sends to list principals: a name pattern where '*' stands for any
 * characters (null or "*" matches every name). Matching ignores case.
 */
public class SearchFilter implements Serializable
{
	private String _pattern;

	public SearchFilter(String pattern) {
		_pattern = pattern;
	}

	public boolean matches(String name) {
		// The pattern is quoted as a literal and each '*' closes the quote for ".*". For example,
		// "jo*" becomes \Qjo\E.*\Q\E, which matches "John" once both sides are lowercased; the
		// whole name must match.
		return _pattern == null || name.toLowerCase().matches(
			Pattern.quote(_pattern.toLowerCase()).replace("*", "\\E.*\\Q"));
	}

	public String toString() { return _pattern; }
}
