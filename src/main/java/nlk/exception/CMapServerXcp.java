/*
 * Keeps a numeric code beside the message, which is not prefixed with the code.
 */
package nlk.exception;

/**
 * A server error with a code.
 */
public class CMapServerXcp extends Exception
{
	private int _code;

	public CMapServerXcp(int code, String msg) {
		super(msg);
		_code = code;
	}

	public int getCode() { return _code; }
}
