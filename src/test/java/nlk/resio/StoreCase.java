/*
 * Base of the store tests. Each test starts a TestServer with accounts admin and bob, both with
 * password pw, adds itself as a listener of the PrivServer and keeps the root folder id. The
 * helpers call the server as admin and wrap the write and read steps. Every listener callback
 * records "event id" in _events, which saw searches; failures come back as returned exception
 * objects, which code unwraps.
 */
package nlk.resio;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import nlk.TestServer;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;
import nlk.indexer.IndexChangedListener;
import org.junit.After;
import org.junit.Before;

/** The store tests' started server (accounts admin, bob), their calls, and the events it hands its listeners (this). */
public abstract class StoreCase extends IndexChangedListener
{
	TestServer _ts;
	ObjectId _root;
	/**
	 * Holds entries such as "added <id>". The list is not cleared by restart, so events seen
	 * before a restart still count.
	 */
	Vector _events = new Vector();

	public StoreCase() { super(null, null); }

	@Before public void start() throws Exception {
		_ts = new TestServer("", "admin=pw\nbob=pw\n");
		// The listener is added before the first call, so events from a test's first operation are
		// recorded.
		PrivServer.getPrivServer().addListener(this);
		_root = (ObjectId)call("getRootFolderId");
	}

	@After public void stop() throws Exception { _ts._server.close(); }

	void restart() throws Exception {
		_ts.restart();
		// Adds this listener again to the PrivServer current after the restart, so the later saw
		// checks still see new events.
		PrivServer.getPrivServer().addListener(this);
	}

	Serializable call(String f, Object... kv) throws Exception { return _ts.call("admin", "pw", f, kv); }

	/**
	 * Throws ClassCastException when the answer is not a ResioXcp, so a test that expects an error
	 * fails if the call succeeded.
	 */
	int code(Serializable r) { return ((ResioXcp)r).getCode(); }

	/**
	 * An exact string match of the event name, a space and the id's toString.
	 */
	boolean saw(String event, ObjectId rid) { return _events.contains(event + " " + rid); }

	ResourceInfo folder(ObjectId parent, String name) throws Exception {
		return (ResourceInfo)call("createFolder", "folder.id", parent,
			"resource.info", new ResourceInfo(new ObjectId(), name, ResourceInfo.FOLDER_MIME_TYPE));
	}

	/** Writes the parts (name, text, ...) of the resource into the folder, dropping those of drop. */
	ResourceInfo write(ObjectId folder, ResourceInfo ri, Hashtable drop, String... parts) throws Exception {
		// The three calls must run in this order on one WriteToken. parts alternates name and
		// text, every part is sent as text/plain, and an odd count throws
		// ArrayIndexOutOfBoundsException at parts[i + 1].
		WriteToken wt = (WriteToken)call("BeginWritingResource", "folder.id", folder, "resource.info", ri);
		for (int i = 0; i < parts.length; i += 2)
			call("writePart", "write.token", wt, "part.name", parts[i], "mime.typeStr", "text/plain", "data", parts[i + 1]);
		return (ResourceInfo)call("doneWritingResource", "write.token", wt, "parts.to.delete", drop);
	}

	ObjectId reader(ObjectId rid, String part) throws Exception {
		// Opens a reader on one part and keeps only its token id, which read and
		// writeResourceBytes take as token.id.
		return ((ResourceReader)call("GetResourceReader", "resource.id", rid, "part.name", part)).getTokenId();
	}

	/**
	 * Passes kv unchanged and decodes the bytes with the platform's default charset.
	 */
	String read(Object... kv) throws Exception { return new String((byte[])call("readResourceBytes", kv)); }

	public void resourceAdded(ObjectId s, ObjectId f, ObjectId r, Hashtable h) { _events.add("added " + r); }
	public void resourceModified(ObjectId s, ObjectId f, ObjectId r, Hashtable h) { _events.add("modified " + r); }
	public void resourceReplaced(ObjectId s, ObjectId f, ObjectId r, Hashtable h) { _events.add("replaced " + r); }
	public void resourceInfoChanged(ObjectId s, ObjectId f, ObjectId r, Hashtable h) { _events.add("info " + r); }
	public void resourceRead(ObjectId s, ObjectId f, ObjectId r, Hashtable h) { _events.add("read " + r); }
	public void resourceDeleted(ObjectId s, ObjectId f, ObjectId r, Hashtable h) { _events.add("deleted " + r); }
	/**
	 * Only r, the moved resource, is recorded.
	 */
	public void resourceMoved(ObjectId s, ObjectId f, ObjectId d, ObjectId r, Hashtable h) { _events.add("moved " + r); }
}
