/*
 * Describes one stored resource or folder. The cached server and folder ids are filled in by
 * whoever lists it, as CMIndex.getLocalResources does. MIMEType reduces a type string to its major
 * part, which is how folders are told apart from other resources.
 */
package nlk.base;

import java.io.Serializable;

/**
 * What the server knows of a resource or folder: its id, name, MIME type and the
 * server and folder (project) it was last seen in.
 */
public class ResourceInfo implements Serializable, Cloneable
{
	/** The MIME type of a folder; its major type is "x-nlk-project". */
	public static final String FOLDER_MIME_TYPE = "x-nlk-project/folder";

	private ObjectId _resourceId;
	private String _resourceName;
	private MIMEType _mimeType;
	private ObjectId _cachedServerId;
	private ObjectId _cachedProjectId;

	public ResourceInfo(ObjectId resourceId, String resourceName, String mimeType) {
		_resourceId = resourceId;
		_resourceName = resourceName;
		_mimeType = new MIMEType(mimeType);
	}

	public ObjectId getResourceId() { return _resourceId; }
	public void setResourceId(ObjectId resourceId) { _resourceId = resourceId; }
	public String getResourceName() { return _resourceName; }
	public void setResourceName(String resourceName) { _resourceName = resourceName; }
	public MIMEType getResourceMIMETypeRef() { return _mimeType; }
	public ObjectId getCachedServerId() { return _cachedServerId; }
	public void setCachedServerId(ObjectId serverId) { _cachedServerId = serverId; }
	public ObjectId getCachedProjectId() { return _cachedProjectId; }
	public void setCachedProjectId(ObjectId projectId) { _cachedProjectId = projectId; }

	public Object clone() throws CloneNotSupportedException {
		// Makes a shallow copy: the copy shares the id objects and the MIMEType with this one, and
		// its setters replace references without touching the original.
		return super.clone();
	}

	public String toString() {
		return _resourceName + " (" + _resourceId + ", " + _mimeType + ")";
	}

	/** A MIME type such as "text/plain": major type "text". */
	public static class MIMEType implements Serializable
	{
		private String _type;

		public MIMEType(String type) {
			// A null type is stored as "application/octet-stream", so getMajorType never sees
			// null.
			_type = (type == null) ? "application/octet-stream" : type;
		}

		public String getMajorType() {
			int i = _type.indexOf('/');
			// Returns the text before the first '/': "x-nlk-project/folder" gives "x-nlk-project",
			// and a type with no '/' is returned whole.
			return (i < 0) ? _type : _type.substring(0, i);
		}

		public String toString() { return _type; }
	}
}
