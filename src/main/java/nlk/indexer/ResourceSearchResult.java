/*
 * The four parts are set once in the constructor and only read afterwards.
 */
package nlk.indexer;

import nlk.base.ObjectId;

/**
 * A hit that is a resource: where it stands and its name.
 */
public class ResourceSearchResult extends SearchResult
{
	private ObjectId _serverId;
	private ObjectId _folderId;
	private ObjectId _resourceId;
	private String _name;

	public ResourceSearchResult(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String name) {
		_serverId = serverId;
		_folderId = folderId;
		_resourceId = resourceId;
		_name = name;
	}

	public ObjectId getServerId() { return _serverId; }
	public ObjectId getFolderId() { return _folderId; }
	public ObjectId getResourceId() { return _resourceId; }
	public String getName() { return _name; }

	public String toString() {
		// Reads as "name (rid in pid on sid)", the same ids CMQuery takes from the stored fields.
		return _name + " (" + _resourceId + " in " + _folderId + " on " + _serverId + ")";
	}
}
