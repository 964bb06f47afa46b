/*
 * Names one pending write in WriteManager by a fresh ObjectId. equals and hashCode use only that
 * id, so a deserialized copy matches the Hashtable key it was made for.
 */
package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * What a writer names its write by (beginWriting/Replacing, writePart, done...). The
 * client sends back a copy, so tokens compare by value.
 */
public class WriteToken implements Serializable
{
	private ObjectId _id = new ObjectId();

	public boolean equals(Object o) {
		return (o instanceof WriteToken) && ((WriteToken)o)._id.equals(_id);
	}

	public int hashCode() { return _id.hashCode(); }

	public String toString() { return "WriteToken " + _id; }
}
