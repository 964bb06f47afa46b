/*
 * Maps resource ids to their ResourceEntry. It is serialized inside ProjectManager's store, and
 * only classes of this package can change it.
 */
package nlk.resio;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.base.ObjectId;

/**
 * The resource table of the store: resource id -> ResourceEntry, for every folder and
 * resource the server holds, the root folder included.
 */
public class ResourceTable implements Serializable
{
	private Hashtable _entries = new Hashtable();

	public Enumeration getKeys() { return _entries.keys(); }

	/** The ResourceEntry of the id, or null. */
	public Object get(ObjectId rid) { return (rid == null) ? null : _entries.get(rid); }

	void put(ObjectId rid, ResourceEntry re) { _entries.put(rid, re); }

	void remove(ObjectId rid) { _entries.remove(rid); }
}
