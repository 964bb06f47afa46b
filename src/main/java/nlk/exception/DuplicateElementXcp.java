/*
 * A plain exception that carries only its message.
 */
package nlk.exception;

/**
 * Thrown when an element that must be unique is added a second time.
 */
public class DuplicateElementXcp extends Exception
{
	public DuplicateElementXcp(String msg) {
		super(msg);
	}
}
