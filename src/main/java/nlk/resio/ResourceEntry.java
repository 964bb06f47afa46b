/*
 * An unchanging pair of name and parent id, serialized with the store; ProjectManager replaces an
 * entry whenever either value changes.
 */
package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * A line of the resource table: a resource's name and the folder that holds it (null for
 * the root folder).
 */
public class ResourceEntry implements Serializable
{
	private String _name;
	private ObjectId _parentId;

	public ResourceEntry(String name, ObjectId parentId) {
		_name = name;
		_parentId = parentId;
	}

	public String getName() { return _name; }
	public ObjectId getParentId() { return _parentId; }
}
