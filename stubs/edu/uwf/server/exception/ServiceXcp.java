package edu.uwf.server.exception;

/**
 * Stand-in for the service framework's service exception: an error with a code.
 */
public class ServiceXcp extends Exception
{
	private int _code;

	public ServiceXcp(int code, String msg) {
		super(msg);
		_code = code;
	}

	public int getCode() { return _code; }
}
