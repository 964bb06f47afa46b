/*
 * Checks that the server's local index follows the store: resources written, moved, renamed or
 * deleted appear in or leave IndexChangeService query results. Helpers write a one-part text
 * resource, create folders with an optional ACL, and query with an account list. The index changes
 * after the call returns, so await polls until the expected count. Other tests cover the event and
 * raw-socket query paths, ACL filtering, showStats, and restoring lost entries.
 */
package nlk.indexer;

import static org.junit.Assert.*;

import edu.uwf.server.ServiceServer;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import nlk.TestServer;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.resio.ServiceRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The index, kept current by the resource events, through the started server. */
public class IndexTest
{
	TestServer _ts;
	ObjectId _root;

	@Before public void start() throws Exception {
		_ts = new TestServer("", "admin=pw\nbob=bpw\n");
		_root = (ObjectId)_ts.call(null, null, "getRootFolderId");
	}

	@After public void stop() throws Exception { _ts._server.close(); }

	ObjectId write(ObjectId folder, String name, String text) throws Exception {
		// A null id lets WriteManager assign one, which the done call returns in the ResourceInfo.
		Object wt = _ts.call("admin", "pw", "BeginWritingResource", "folder.id", folder, "resource.info", new ResourceInfo(null, name, "text/plain"));
		_ts.call("admin", "pw", "writePart", "write.token", wt, "part.name", "cmap", "mime.typeStr", "text/plain", "data", text);
		return ((ResourceInfo)_ts.call("admin", "pw", "doneWritingResource", "write.token", wt)).getResourceId();
	}

	ObjectId folder(ObjectId parent, String name, ProjectAclInfo acl) throws Exception {
		ResourceInfo ri = new ResourceInfo(new ObjectId(), name, ResourceInfo.FOLDER_MIME_TYPE);
		Object[] kv = { "folder.id", parent, "resource.info", ri, "project.acl.info", acl };
		// With no ACL only the first two pairs are sent, since a null value cannot go into the
		// request's Hashtable.
		return ((ResourceInfo)_ts.call("admin", "pw", "createFolder", (acl == null) ? Arrays.copyOf(kv, 4) : kv)).getResourceId();
	}

	Vector query(String q, Vector accounts) throws Exception {
		// The account list is a Vector of [id, password] Vectors. Null sends an empty one, which
		// still finds resources in the root but not in a folder that grants read to named accounts
		// only.
		return (Vector)_ts.call(null, null, (ObjectId)null, "IndexChangeService", "query", "query", q, "accountlist", (accounts == null) ? new Vector() : accounts);
	}

	/** Waits, at most 10 s, for the query to have n hits. */
	Vector await(String q, Vector accounts, int n) throws Exception {
		Vector hits = query(q, accounts);
		// Up to 100 more tries, 100 ms apart. If the count never reaches n, the assertion fails
		// with the last count.
		for (int i = 0; i < 100 && hits.size() != n; i++, hits = query(q, accounts))
			Thread.sleep(100);
		assertEquals(n, hits.size());
		return hits;
	}

	IndexServiceReqRepEvt event(String function, String q) throws Exception {
		// The event path puts an IndexServiceReqEvt in the ServiceRequest and gets back an
		// IndexServiceReqRepEvt with _hits or _exception set.
		ServiceRequest sr = new ServiceRequest("IndexChangeService", new IndexServiceReqEvt(function, q));
		return (IndexServiceReqRepEvt)ServiceServer.request("localhost", _ts._server.getPort(), "IndexChangeService", sr);
	}

	@Test public void writtenResourceIsFoundThenGoneWhenDeleted() throws Exception {
		ObjectId rid = write(_root, "notes.txt", "The quick Zebra jumps");
		// Matching ignores case: "zebra" finds text written as "Zebra".
		assertEquals(rid, ((ResourceSearchResult)await("zebra", null, 1).get(0)).getResourceId());
		assertEquals(1, event("QueryLocalIndexServerReq", "zeb*")._hits.size());
		// QueryLocalIndexServerReq2 answers hits as strings that carry rid="<id>". An unknown
		// function name comes back with _exception set instead of throwing.
		assertTrue(((String)event("QueryLocalIndexServerReq2", "jumps")._hits.get(0)).contains("rid=\"" + rid + "\""));
		assertNotNull(event("NoSuchQuery", "zebra")._exception);
		// A raw connection to the same service: writing a plain String query gets a Vector of hits
		// back.
		Socket s = ServiceServer.connect("localhost", _ts._server.getPort(), "IndexChangeService", true);
		ObjectInputStream in = new ObjectInputStream(s.getInputStream());
		ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
		out.writeObject("quick");
		out.flush();
		assertEquals(1, ((Vector)in.readObject()).size());
		s.close();
		_ts.call("admin", "pw", "deleteResourceFromFolder", "folder.id", _root, "resource.id", rid);
		await("zebra", null, 0);
	}

	@Test public void renamedMovedAndDeletedFolderFollowTheStore() throws Exception {
		ObjectId rid = write(folder(_root, "trip", null), "plan.txt", "lighthouse");
		// Moving with overwrite FALSE and then renaming must leave one hit named "itinerary" whose
		// folder is now the root.
		_ts.call("admin", "pw", "moveResource", "src.resource.id", rid, "dst.folder.id", _root, "overwrite", Boolean.FALSE);
		_ts.call("admin", "pw", "setResourceInfo", "resource.id", rid, "resource.info", new ResourceInfo(rid, "itinerary", "text/plain"));
		assertEquals(_root, ((ResourceSearchResult)await("itinerary", null, 1).get(0)).getFolderId());
		ObjectId sub = folder(_root, "sub", null);
		write(folder(sub, "deep", null), "x.txt", "lighthouse keeper");
		await("keeper", null, 1);
		// Deleting the folder sub drops the resource two levels below it ("keeper") but keeps the
		// one moved to the root ("lighthouse").
		_ts.call("admin", "pw", "deleteResourceFromFolder", "folder.id", _root, "resource.id", sub);
		await("keeper", null, 0);
		await("lighthouse", null, 1);
	}

	@Test public void hitsOnlyWhereTheAccountsMayRead() throws Exception {
		ProjectAclInfo acl = new ProjectAclInfo();
		acl.addPermission("read", "bob");
		acl.addPermission("administrator", "admin");
		write(folder(_root, "private", acl), "diary.txt", "secret walrus");
		// With the reader's pair the hit shows; with no accounts the same query finds nothing.
		Vector bob = new Vector();
		bob.add(new Vector(Arrays.asList("bob", "bpw")));
		await("walrus", bob, 1);
		assertEquals(0, query("walrus", null).size());
	}

	@Test public void showStatsReportsTheLocalIndexWithNoFeed() throws Exception {
		write(_root, "a.txt", "heron");
		write(_root, "b.txt", "heron egret");
		await("heron", null, 2);
		String stats = (String)_ts.call(null, null, (ObjectId)null, "IndexChangeService", "showStats");
		// The statistics text includes the document count, here " 2 documents", with no index
		// server configured.
		assertTrue(stats, stats.contains(" 2 documents"));
	}

	@Test public void verifyAndDumpTableRestoreWhatWasLostResetRebuildsRestartReopens() throws Exception {
		ObjectId rid = write(_root, "a.txt", "pelican");
		await("pelican", null, 1);
		// CMIndex.deleteResource removes only the index entry and leaves the stored resource.
		// verifyIndex answers "Started", finds the entry missing and adds it back, so
		// numNotInIndex reports 1. dumpTable restores it the same way.
		CMIndex.deleteResource(rid);
		assertEquals("Started", _ts.call(null, null, (ObjectId)null, "IndexChangeService", "verifyIndex"));
		await("pelican", null, 1);
		assertEquals(1, IndexChangeService.getIndexChangeService().numNotInIndex());
		CMIndex.deleteResource(rid);
		_ts.call(null, null, (ObjectId)null, "IndexChangeService", "dumpTable");
		await("pelican", null, 1);
		CMIndex.deleteResource(rid);
		_ts.call(null, null, (ObjectId)null, "IndexChangeService", "resetIndex");
		// No await: once resetIndex has returned, the rebuilt index must already hold the hit, and
		// after the restart the reopened index still holds it.
		assertEquals(1, query("pelican", null).size());
		_ts.restart();
		assertEquals(1, query("pelican", null).size());
	}
}
