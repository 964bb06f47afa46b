/*
 * Keeps the query apart from the function, which goes to the superclass, plus a table of named
 * values; ThreadedQuery reads the accounts from "accountlist".
 */
package nlk.indexer;

import java.util.Hashtable;

import nlk.event.serviceRequest.ServiceRequestEvt;

/**
 * A request to the index service from another server: a function, a query and
 * named values (such as "accountlist").
 */
public class IndexServiceReqEvt extends ServiceRequestEvt
{
	private String _query;
	/**
	 * A Hashtable, so put with a null key or value throws.
	 */
	private Hashtable _values = new Hashtable();

	public IndexServiceReqEvt(String function, String query) {
		super(function);
		_query = query;
	}

	public String getQueryStr() { return _query; }

	public Object get(String key) { return _values.get(key); }

	public void put(String key, Object value) { _values.put(key, value); }
}
