/*
 * Pairs a call's return value with the Principal it was granted to; both fields start null and are
 * set separately. AclTest reads the Principal from the answer to getProjectACL.
 */
package nlk.resio;

import java.io.Serializable;
import java.security.Principal;

/**
 * An answer that carries, beside its value, the Principal the request was granted to.
 */
public class ServiceResponse implements Serializable
{
	private Principal _principal;
	private Object _returnValue;

	public Principal getPrincipal() { return _principal; }
	public void setPrincipal(Principal principal) { _principal = principal; }
	public Object getReturnValue() { return _returnValue; }
	public void setReturnValue(Object returnValue) { _returnValue = returnValue; }
}
