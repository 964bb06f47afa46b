/*
 * Names a resource by its server, folder and resource ids, and converts to and from a
 * comma-separated string.
 */
package nlk.base;

import java.io.Serializable;

/**
 * Where a resource stands: its server, folder and own id.
 */
public class ResourceReference implements Serializable
{
	private ObjectId _serverId;
	private ObjectId _folderId;
	private ObjectId _resourceId;

	public ResourceReference(ObjectId serverId, ObjectId folderId, ObjectId resourceId) {
		_serverId = serverId;
		_folderId = folderId;
		_resourceId = resourceId;
	}

	public ObjectId getServerId() { return _serverId; }
	public ObjectId getFolderId() { return _folderId; }
	public ObjectId getResourceId() { return _resourceId; }

	/** "serverId,folderId,resourceId", an empty place for a missing id. */
	public String toString() {
		return str(_serverId) + "," + str(_folderId) + "," + str(_resourceId);
	}

	static ResourceReference parse(String s) {
		if (s == null || s.length() == 0)
			return null;
		String[] p = s.split(",", -1);
		// Three places are expected: "s1,,r1" gives a null folder id, and an empty or null string
		// gives no reference at all.
		return new ResourceReference(id(p[0]), id(p[1]), id(p[2]));
	}

	private static String str(ObjectId id) { return (id == null) ? "" : id.toString(); }
	/**
	 * An empty place maps to null, the reverse of str.
	 */
	private static ObjectId id(String s) { return (s.length() == 0) ? null : new ObjectId(s); }
}
