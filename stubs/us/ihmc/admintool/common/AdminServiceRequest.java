package us.ihmc.admintool.common;

import java.io.Serializable;

/**
 * Stand-in for the admin tool's AdminServiceRequest, written from its callers only:
 * a request from the admin tool naming the function it wants of a service.
 */
public class AdminServiceRequest implements Serializable
{
	private String _function;

	public AdminServiceRequest(String function) {
		_function = function;
	}

	public String getServiceFunction() {
		return _function;
	}
}
