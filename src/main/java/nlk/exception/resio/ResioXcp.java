/*
 * Carries a numeric code and prefixes it to the message.
 */
package nlk.exception.resio;

/**
 * An error of the resource service. Codes: 1 other error, 39 no such resource,
 * 40 resource already locked, 49 function not recognized, 55 access denied,
 * 56 directory error, 57 authentication failed, 58 client too old (the message gives
 * the version needed).
 */
public class ResioXcp extends Exception
{
	private int _code;

	public ResioXcp(int code, String msg) {
		// For example, code 55 with "read on folder f1" gives the message "55: read on folder f1".
		super(code + ": " + msg);
		_code = code;
	}

	public ResioXcp(int code, Throwable cause) {
		super(code + ": " + cause, cause);
		_code = code;
	}

	public int getCode() { return _code; }

	/** The throwable itself when it is a ResioXcp, else a ResioXcp 1 that wraps it. */
	public static ResioXcp convertToResio(Throwable t) {
		if (t instanceof ResioXcp)
			return (ResioXcp)t;
		// Any other throwable becomes code 1, kept as the cause.
		return new ResioXcp(1, t);
	}
}
