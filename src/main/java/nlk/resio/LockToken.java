/*
 * Each token takes a new id when it is built, so equality means the same lock or a serialized copy
 * of it, further tied to the current holder.
 */
package nlk.resio;

import java.io.Serializable;
import java.util.Objects;

import nlk.base.ObjectId;

/**
 * An edit lock on a resource, as handed to the client that holds it. Two tokens are equal
 * when they are the same lock held by the same client, so a client's copy stops matching
 * once the lock has moved to another client. A restricted lock (asked for as ANY_LOCK by
 * a client that may only annotate) allows annotating only.
 */
public class LockToken implements Serializable
{
	/**
	 * Fresh for each construction; server, resource and restriction take no part in equality.
	 */
	private ObjectId _tokenId = new ObjectId();
	private ObjectId _serverId;
	private ObjectId _resourceId;
	private LockInfo _lockInfo;
	private boolean _restricted;

	public LockToken(ObjectId serverId, ObjectId resourceId, LockInfo lockInfo) {
		_serverId = serverId;
		_resourceId = resourceId;
		_lockInfo = lockInfo;
	}

	public ObjectId getServerId() { return _serverId; }
	public ObjectId getResourceId() { return _resourceId; }
	public LockInfo getLockInfo() { return _lockInfo; }
	/**
	 * One-way: nothing here clears the flag.
	 */
	public void setRestricted() { _restricted = true; }
	public boolean isRestricted() { return _restricted; }

	/**
	 * A token without LockInfo has a null holder and still equals copies of itself that also lack
	 * one.
	 */
	private ObjectId holder() { return _lockInfo == null ? null : _lockInfo.getClientId(); }

	public boolean equals(Object o) {
		return (o instanceof LockToken) && ((LockToken)o)._tokenId.equals(_tokenId)
			&& Objects.equals(((LockToken)o).holder(), holder());
	}

	/**
	 * Uses only the token id, so a token whose holder changes keeps its hash while it stops
	 * equalling older copies.
	 */
	public int hashCode() { return _tokenId.hashCode(); }

	public String toString() {
		return "LockToken " + _tokenId + " on " + _resourceId + " by " + holder() + (_restricted ? " (restricted)" : "");
	}
}
