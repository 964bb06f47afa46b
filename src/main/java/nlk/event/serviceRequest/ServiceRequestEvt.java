/*
 * Carries only the name of the function requested from another server's service.
 */
package nlk.event.serviceRequest;

import java.io.Serializable;

/**
 * A request that one server sends another's service, by function name.
 */
public class ServiceRequestEvt implements Serializable
{
	private String _serviceFunction;

	public ServiceRequestEvt(String serviceFunction) {
		_serviceFunction = serviceFunction;
	}

	public String getServiceFunction() { return _serviceFunction; }
}
