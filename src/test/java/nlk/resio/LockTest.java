/*
 * Tests edit locks through a TestServer whose lock time-out is 2 s, with accounts admin and ann,
 * on a fresh server for each test. Every call goes to the Resource service with a client id, _a or
 * _b, so that two clients of the same user can be told apart. Results and failures alike come back
 * as return values, so the tests cast them to LockToken or to the expected exception.
 */
package nlk.resio;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import nlk.TestServer;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResourceAlreadyLockedXcp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Edit locks and client messages, through the started server (lock time-out 2 s). */
public class LockTest
{
	TestServer _ts;
	/**
	 * The two client ids the tests act as; the same user "admin" uses both.
	 */
	ObjectId _a = new ObjectId(), _b = new ObjectId();

	@Before public void start() throws Exception { _ts = new TestServer("lock.timeout=2\n", "admin=pw\nann=pw\n"); }
	@After public void stop() throws Exception { _ts._server.close(); }

	/**
	 * Every account has the password "pw".
	 */
	Serializable call(String user, ObjectId client, String f, Object... kv) throws Exception {
		return _ts.call(user, "pw", client, "Resource", f, kv);
	}

	/**
	 * Creates a uniquely named text resource in the root folder and takes its lock for the client
	 * in one call, returning the lock token.
	 */
	LockToken create(ObjectId client) throws Exception {
		ResourceInfo ri = new ResourceInfo(new ObjectId(), "r" + new ObjectId(), "text/plain");
		return (LockToken)call("admin", client, "CreateResourceAndGetLock", "folder.id", call("admin", client, "getRootFolderId"),
			"resource.info", ri, "lock.info", new LockInfo());
	}

	/**
	 * Returns either a LockToken or the exception object the server answers with, so callers cast
	 * the result to the case they expect.
	 */
	Serializable lock(String user, ObjectId client, ObjectId rid) throws Exception {
		return call(user, client, "GetResourceLock", "resource.id", rid, "lock.info", new LockInfo());
	}

	/**
	 * The timing relies on the 2 s time-out. _a polls at about 1.2 s, and at 2.4 s the test
	 * expects _a still to hold the lock, so _b is refused. After 2.5 s more with no poll from _a,
	 * _b gets the lock, and _a's next poll holds a message naming the resource and _b.
	 */
	@Test public void lockMovesToNewcomerOnceHolderGoesQuiet() throws Exception {
		ObjectId rid = create(_a).getResourceId();
		Thread.sleep(1200);
		call("admin", _a, "PollForMessages");
		Thread.sleep(1200);
		ResourceAlreadyLockedXcp x = (ResourceAlreadyLockedXcp)lock("admin", _b, rid);
		assertEquals(_a, x.getLockInfo().getClientId());
		Thread.sleep(2500);
		assertEquals(_b, ((LockToken)lock("admin", _b, rid)).getLockInfo().getClientId());
		Hashtable msg = (Hashtable)((Vector)call("admin", _a, "PollForMessages")).elementAt(0);
		assertEquals(rid, msg.get("resource.id"));
		assertEquals(_b, msg.get("new.client.id"));
	}

	/**
	 * After the transfer to _b, _a's old token is refused with ResourceAlreadyLockedXcp. _b takes
	 * the token from its message and releases it, after which _a can lock the resource again.
	 */
	@Test public void transferThenOnlyTheNewHolderReleases() throws Exception {
		LockToken lt = create(_a);
		assertEquals(Boolean.TRUE, call("admin", _a, "TransferResourceLock", "lock.token", lt, "new.client.id", _b));
		assertTrue(call("admin", _a, "ReleaseResourceLock", "lock.token", lt) instanceof ResourceAlreadyLockedXcp);
		Hashtable msg = (Hashtable)((Vector)call("admin", _b, "PollForMessages")).elementAt(0);
		assertEquals(Boolean.TRUE, call("admin", _b, "ReleaseResourceLock", "lock.token", msg.get("lock.token")));
		assertEquals(_a, ((LockToken)lock("admin", _a, lt.getResourceId())).getLockInfo().getClientId());
	}

	/**
	 * Admin releases its creation lock first, so ann's requests meet only the ACL. With just
	 * annotate, ann's plain lock request is refused with code 55, while asking with lock.type
	 * ANY_LOCK yields a restricted lock.
	 */
	@Test public void annotatorGetsRestrictedLockOnlyWithAnyLock() throws Exception {
		ProjectAclInfo info = new ProjectAclInfo();
		info.addPermission("annotate", "ann");
		info.addPermission("administrator", "admin");
		call("admin", _a, "setProjectAclInfo", "folder.id", call("admin", _a, "getRootFolderId"), "project.acl.info", info);
		LockToken lt = create(_a);
		call("admin", _a, "ReleaseResourceLock", "lock.token", lt);
		assertEquals(55, ((ResioXcp)lock("ann", _b, lt.getResourceId())).getCode());
		LockToken r = (LockToken)call("ann", _b, "GetResourceLock", "resource.id", lt.getResourceId(),
			"lock.info", new LockInfo(), "lock.type", "ANY_LOCK");
		assertTrue(r.isRestricted());
	}
}
