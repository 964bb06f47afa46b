/*
 * Holds one pending write for WriteManager: the target folder, the ResourceInfo, and the parts
 * table that writePart fills and done passes to ProjectManager.writeParts.
 */
package nlk.resio;

import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/**
 * A write under way: the folder, the resource's info and the parts written so far
 * (part name -> { MIME type, bytes }), held until the write is done.
 */
public class WriteInfo
{
	private ObjectId _folderId;
	private ResourceInfo _resourceInfo;
	/**
	 * Returned as is by getParts, so WriteManager adds parts straight into this table.
	 */
	private Hashtable _parts = new Hashtable();

	public WriteInfo(ObjectId folderId, ResourceInfo ri) {
		_folderId = folderId;
		_resourceInfo = ri;
	}

	/**
	 * Read through the ResourceInfo on each call, so it follows any id set on the info after
	 * construction.
	 */
	public ObjectId getResourceId() { return _resourceInfo.getResourceId(); }
	public ObjectId getFolderId() { return _folderId; }
	public ResourceInfo getResourceInfo() { return _resourceInfo; }
	public Hashtable getParts() { return _parts; }
}
