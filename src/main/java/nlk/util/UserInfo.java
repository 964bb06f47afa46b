/*
 * Names a user by id alone. equals and hashCode both go through String.valueOf, so a null id
 * compares and hashes without a NullPointerException, and RulesTest can build a fresh UserInfo to
 * ask for notifications.
 */
package nlk.util;

import java.io.Serializable;

/**
 * A user that rules notify, known by the user id; compares by value.
 */
public class UserInfo implements Serializable
{
	private String _userId;

	public UserInfo(String userId) {
		_userId = userId;
	}

	public String getUserId() { return _userId; }

	public boolean equals(Object o) {
		return (o instanceof UserInfo) && String.valueOf(_userId).equals(String.valueOf(((UserInfo)o)._userId));
	}

	public int hashCode() {
		return String.valueOf(_userId).hashCode();
	}

	public String toString() {
		return "user " + _userId;
	}
}
