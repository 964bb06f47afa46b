/*
 * Built when a condition is raised, with a readable reason, and serializable so it can be stored
 * inside queued notifications.
 */
package nlk.indexer;

import java.io.Serializable;
import java.util.Date;

import nlk.base.ObjectId;

/**
 * Why rules are applied: the resource that changed, what happened to it, and when.
 */
public class RuleJustification implements Serializable
{
	private ObjectId _resourceId;
	private String _reason;
	/**
	 * Stamped at construction, which is the moment the condition was raised.
	 */
	private Date _date = new Date();

	public RuleJustification(ObjectId resourceId, String reason) {
		_resourceId = resourceId;
		_reason = reason;
	}

	public ObjectId getResourceId() { return _resourceId; }
	public String getReason() { return _reason; }
	public Date getDate() { return _date; }

	public String toString() {
		return _reason + " (" + _resourceId + ", " + _date + ")";
	}
}
