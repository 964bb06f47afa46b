package edu.uwf.exception;

/**
 * Stand-in for the service framework's generic exception.
 */
public class GenericXcp extends Exception
{
	public GenericXcp(String msg) {
		super(msg);
	}
}
