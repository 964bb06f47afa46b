/*
 * Carries one client call to a named service: the service's param plus a per-client Hashtable that
 * put fills and get reads. The developer client version starts at 3, and a caller may set a lower
 * one, as AclTest does with 2.
 */
package nlk.resio;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A client's request to a service: the service's name, its param (for ResourceService a
 * Hashtable holding "function.name"), and the client's own values ("client.id",
 * "user.id", "password", "accounts.list", "client.info").
 */
public class ServiceRequest implements Serializable
{
	private String _serviceName;
	private Serializable _serviceParam;
	private Hashtable _values = new Hashtable();
	/**
	 * Read by the server to tell older clients apart; nothing in this class changes it except the
	 * setter.
	 */
	private int _developerClientVersion = 3;

	public ServiceRequest(String serviceName, Serializable param) {
		_serviceName = serviceName;
		_serviceParam = param;
	}

	public String getServiceName() { return _serviceName; }
	public Serializable getServiceParam() { return _serviceParam; }
	public int getDeveloperClientVersion() { return _developerClientVersion; }
	public void setDeveloperClientVersion(int version) { _developerClientVersion = version; }

	/** The value the client set; "accounts.list" is an empty Vector when unset. */
	public Object get(String key) {
		Object v = _values.get(key);
		// A new Vector is made on every call and is never stored, so a caller that adds to it
		// changes nothing in the request.
		if (v == null && key.equals("accounts.list"))
			return new Vector();
		return v;
	}

	public void put(String key, Object value) {
		// A null value removes the key instead, because a Hashtable refuses null values; get then
		// answers null for that key.
		if (value == null)
			_values.remove(key);
		else
			_values.put(key, value);
	}
}
