/*
 * Keeps at most one lock per resource id and a last-poll time per client, all under the instance's
 * monitor. createLock refuses any second lock on a resource. Release and transfer work only with a
 * token equal to the current one and do nothing when there is no lock. A transfer changes the
 * holder inside the existing token and queues a message to both the old and the new client.
 */
package nlk.resio;

import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResourceAlreadyLockedXcp;

/**
 * The edit locks of the server's resources (one a resource) and the last time each client
 * polled. A client that has not polled within the lock time-out (setting "lock.timeout",
 * in seconds, default 120) has timed out and may lose its locks to a newcomer. Getting or
 * receiving a lock counts as a poll. When a lock moves, both clients are told through
 * PrivServer's messages (a Hashtable: "message.type" = "lock.transferred", "resource.id",
 * "new.client.id", "lock.token" for the new holder).
 */
public class ResourceLockManager
{
	public static final int DEFAULT_LOCK_TIMEOUT = 120;

	private Hashtable _locks = new Hashtable();	// resource id -> LockToken
	private Hashtable _pollTimes = new Hashtable();	// client id -> Long (ms)

	public synchronized LockToken getLock(ObjectId serverId, ObjectId resourceId) {
		return (LockToken)_locks.get(resourceId);
	}

	public synchronized LockToken createLock(ObjectId serverId, ObjectId resourceId, LockInfo lockInfo) throws DuplicateElementXcp {
		// Any existing lock blocks, whatever its holder's time-out; callers check time-outs
		// through timedOut.
		if (_locks.get(resourceId) != null)
			throw new DuplicateElementXcp("lock on " + resourceId);
		LockToken lt = new LockToken(serverId, resourceId, lockInfo);
		_locks.put(resourceId, lt);
		updatePollTime(lockInfo.getClientId());
		System.out.println("ResourceLockManager: created " + lt);
		return lt;
	}

	public synchronized void updatePollTime(ObjectId clientId) {
		// A null client id is never recorded, so timedOut always treats it as timed out.
		if (clientId != null)
			_pollTimes.put(clientId, Long.valueOf(System.currentTimeMillis()));
	}

	/** Whether the client has not polled within the lock time-out (or never has). */
	public synchronized boolean timedOut(ObjectId clientId) {
		Long last = (clientId == null) ? null : (Long)_pollTimes.get(clientId);
		// With the default of 120 s the limit is 120000 ms: a client last seen 121 s ago has timed
		// out, one seen 119 s ago has not.
		return last == null || System.currentTimeMillis() - last.longValue() > getTimeoutSeconds() * 1000L;
	}

	/** Moves the lock the token stands for to the new client; only its holder's token may. */
	public synchronized void transferLock(LockToken lt, ObjectId newClientId) throws ResourceAlreadyLockedXcp {
		LockToken current = (LockToken)_locks.get(lt.getResourceId());
		if (current == null)
			return;
		if (!current.equals(lt))
			throw new ResourceAlreadyLockedXcp(lt.getResourceId().toString(), current.getLockInfo());
		ObjectId oldClientId = current.getLockInfo().getClientId();
		// The holder changes inside the stored token, so that same token stays valid and is handed
		// to the new holder.
		current.getLockInfo().setClientId(newClientId);
		updatePollTime(newClientId);
		System.out.println("ResourceLockManager: lock on " + lt.getResourceId() + " moved from " + oldClientId + " to " + newClientId);
		// The old holder is told without the token, the new one with it.
		tell(oldClientId, current, false);
		tell(newClientId, current, true);
	}

	/** Ends the lock; a token that no longer matches the lock (it has moved) is refused. */
	public synchronized void releaseLock(LockToken lt) throws ResioXcp {
		LockToken current = (LockToken)_locks.get(lt.getResourceId());
		if (current == null)
			return;
		if (!current.equals(lt))
			throw new ResourceAlreadyLockedXcp(lt.getResourceId().toString(), current.getLockInfo());
		_locks.remove(lt.getResourceId());
		System.out.println("ResourceLockManager: released " + lt);
	}

	private void tell(ObjectId clientId, LockToken current, boolean newHolder) {
		if (clientId == null)
			return;
		Hashtable msg = new Hashtable();
		msg.put("message.type", "lock.transferred");
		msg.put("resource.id", current.getResourceId());
		if (current.getLockInfo().getClientId() != null)
			msg.put("new.client.id", current.getLockInfo().getClientId());
		if (newHolder)
			msg.put("lock.token", current);
		PrivServer.getPrivServer().addMessage(clientId, msg);
	}

	private int getTimeoutSeconds() {
		String s = PrivServer.getPrivServer().getSetting("lock.timeout");
		// Read on every check, so a changed setting takes effect at once; a non-numeric value
		// makes Integer.parseInt throw.
		return (s == null) ? DEFAULT_LOCK_TIMEOUT : Integer.parseInt(s.trim());
	}
}
