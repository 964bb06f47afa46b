/*
 * Wraps an e-mail address trimmed of surrounding blanks; a null address stays null, and toString
 * returns it.
 */
package nlk.base;

import java.io.Serializable;

/**
 * The account manager of a folder, named by the e-mail address a client sends.
 */
public class AccountManagerInfo implements Serializable
{
	private String _email;

	public AccountManagerInfo(String email) {
		_email = (email == null) ? null : email.trim();
	}

	public String getEmail() { return _email; }

	public String toString() { return _email; }
}
