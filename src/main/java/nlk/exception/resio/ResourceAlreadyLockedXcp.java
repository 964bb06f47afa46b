/*
 * Signals a lock conflict with code 40, so its message reads "40: " followed by the resource id;
 * it also carries the lock holder's LockInfo.
 */
package nlk.exception.resio;

import nlk.resio.LockInfo;

/**
 * Thrown to a client that asks for a lock another client holds; carries the holder's
 * LockInfo.
 */
public class ResourceAlreadyLockedXcp extends ResioXcp
{
	private LockInfo _lockInfo;

	public ResourceAlreadyLockedXcp(String resourceId, LockInfo lockInfo) {
		super(40, resourceId);
		_lockInfo = lockInfo;
	}

	public LockInfo getLockInfo() { return _lockInfo; }
}
