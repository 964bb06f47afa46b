package nlk.acl.directory;

import java.io.Serializable;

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
		if (_pattern == null)
			return true;
		String[] parts = _pattern.toLowerCase().split("\\*", -1);
		String n = name.toLowerCase();
		if (!n.startsWith(parts[0]))
			return false;
		int at = parts[0].length();
		for (int i = 1; i < parts.length; i++) {
			boolean last = (i == parts.length - 1);
			int found = last ? n.length() - parts[i].length() : n.indexOf(parts[i], at);
			if (found < at || (last && !n.endsWith(parts[i])))
				return false;
			at = found + parts[i].length();
		}
		return parts.length > 1 || at == n.length();
	}

	public String toString() { return _pattern; }
}
