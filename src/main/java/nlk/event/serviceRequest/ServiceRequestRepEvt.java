/*
 * A reply whose _exception stays null when the request succeeded.
 */
package nlk.event.serviceRequest;

import java.io.Serializable;

/**
 * The reply to a ServiceRequestEvt; _exception is set when the request failed.
 */
public class ServiceRequestRepEvt implements Serializable
{
	public Exception _exception = null;
}
