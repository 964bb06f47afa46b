/*
 * Wraps an id string; two ObjectIds are equal, and hash alike, exactly when their strings are
 * equal.
 */
package nlk.base;

import java.io.Serializable;
import java.util.UUID;

/**
 * The id of a server, folder, resource or token, held as a string.
 */
public class ObjectId implements Serializable
{
	private String _id;

	/** A new unique id. */
	public ObjectId() {
		// Uses a random UUID string, so independently made ids are practically unique.
		_id = UUID.randomUUID().toString();
	}

	public ObjectId(String id) {
		if (id == null)
			throw new NullPointerException("id");
		_id = id;
	}

	public boolean equals(Object o) {
		return (o instanceof ObjectId) && ((ObjectId)o)._id.equals(_id);
	}

	public int hashCode() {
		return _id.hashCode();
	}

	public String toString() {
		return _id;
	}
}
