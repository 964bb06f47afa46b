/*
 * Tests feeding the index to IndexServerStandIn servers, each started on a temporary directory.
 * remote writes settings with remote=true and the servers as a comma-separated indexservers list,
 * and ics sends IndexChangeService functions with no user. The tests cover delivery of a written
 * resource, turning the feed off, choosing the first answering server, a damaged local index, and
 * the admin tool's version and GUI requests.
 */
package nlk.IndexServer;

import static org.junit.Assert.*;

import edu.uwf.server.ServiceServer;
import indexserver.IndexServerStandIn;
import java.io.*;
import java.nio.file.Files;
import java.util.Vector;
import java.util.jar.*;
import nlk.TestServer;
import nlk.base.*;
import nlk.indexer.*;
import nlk.resio.PrivServer;
import org.junit.Test;
import us.ihmc.admintool.common.AdminServiceRequest;

/** The feed to a stand-in index server and the admin tool's requests. */
public class IndexServerFeedTest
{
	static IndexServerStandIn standIn() throws Exception {
		IndexServerStandIn is = new IndexServerStandIn(0, Files.createTempDirectory("is").toFile());
		is.start();
		return is;
	}

	static TestServer remote(String more, IndexServerStandIn... iss) throws Exception {
		String list = "";
		// Each server adds "localhost:port,". Two servers on 5000 and 5001, for example, give
		// "localhost:5000,localhost:5001,".
		for (IndexServerStandIn is : iss)
			list += "localhost:" + is.getPort() + ",";
		return new TestServer("remote=true\nindexservers=" + list + "\n" + more, "admin=pw\n");
	}

	static Serializable ics(TestServer ts, String function) throws Exception {
		return ts.call(null, null, (ObjectId)null, "IndexChangeService", function);
	}

	@Test public void writtenResourceReachesIndexServer() throws Exception {
		TestServer ts = remote("", standIn());
		ObjectId root = (ObjectId)ts.call("admin", "pw", "getRootFolderId");
		ResourceInfo ri = new ResourceInfo(new ObjectId(), "zebra notes", "text/plain");
		Object wt = ts.call("admin", "pw", "BeginWritingResource", "folder.id", root, "resource.info", ri);
		ts.call("admin", "pw", "writePart", "write.token", wt, "part.name", "cmap", "mime.typeStr", "text/plain",
			"data", "striped horse".getBytes());
		ts.call("admin", "pw", "doneWritingResource", "write.token", wt);
		// The current feed thread is kept before resetIndex, so the test can check that the reset
		// ends it: that thread must have stopped within 5 s of the join.
		IndexServerFeed old = CMIndex._isf;
		ics(ts, "resetIndex");
		Vector hits = new Vector();
		// Polls up to 50 times, 200 ms apart, about 10 s, because the index server receives the
		// document after the write returns. The prefix query "zebr*" must match "zebra notes".
		for (int i = 0; i < 50 && hits.isEmpty(); i++, Thread.sleep(200))
			hits = IndexChangeService.getIndexChangeService().queryIndexServer("zebr*");
		assertEquals(ri.getResourceId(), ((ResourceSearchResult)hits.get(0)).getResourceId());
		old.join(5000);
		assertFalse(old.isAlive());
		// The first showStats answer is only the failure message; the second is the one tested.
		assertTrue((String)ics(ts, "showStats"), ((String)ics(ts, "showStats")).contains(" documents"));
		assertNotNull(CMIndex._isf.getLastUpdateTime());
	}

	@Test public void noFeedWhenSendIsFalse() throws Exception {
		IndexServerStandIn is = standIn();
		remote("sendtoindexserver=false", is);
		// With sendtoindexserver=false no feed object is made. Half a second later the index
		// server still holds no index date for this server's id.
		assertNull(CMIndex._isf);
		Thread.sleep(500);
		assertNull(new ISRHClient("localhost", is.getPort()).getIndexDate(PrivServer.getPrivServer().getServerIdStr()));
	}

	@Test public void feedUsesAnsweringServerAndResetISMovesOn() throws Exception {
		IndexServerStandIn dead = standIn(), a = standIn(), b = standIn();
		// The first server is closed before the server starts, so the feed skips it and takes the
		// second. After the second closes, resetIS moves on to the third.
		dead.close();
		TestServer ts = remote("", dead, a, b);
		assertEquals("localhost:" + a.getPort(), CMIndex.getISClient()._isHost);
		a.close();
		ics(ts, "resetIS");
		assertEquals("localhost:" + b.getPort(), CMIndex.getISClient()._isHost);
	}

	@Test public void unreadableIndexIsReportedCorrupted() throws Exception {
		TestServer ts = remote("", standIn());
		// Emptying the index directory makes showStats answer a text starting "Error::" instead of
		// statistics.
		for (File f : new File(CMIndex.getIndexFileName()).listFiles())
			f.delete();
		assertTrue(((String)ics(ts, "showStats")).startsWith("Error::"));
	}

	@Test public void adminToolGetsVersionAndGuiOrTheError() throws Exception {
		TestServer ts = new TestServer("", "");
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "4.2");
		File jar = new File(ts._dir, "icsgui.jar");
		// A jar holding only a manifest. getVersion answers its Implementation-Version, and getGui
		// answers a Vector whose element 1 holds the jar's bytes, so the lengths must match. Once
		// the jar is deleted, the IOException comes back as the value instead of being thrown.
		new JarOutputStream(new FileOutputStream(jar), m).close();
		assertEquals("4.2", admin(ts, "getVersion"));
		assertEquals(jar.length(), ((byte[])((Vector)admin(ts, "getGui")).get(1)).length);
		jar.delete();
		assertTrue(admin(ts, "getGui") instanceof IOException);
	}

	static Serializable admin(TestServer ts, String function) throws Exception {
		// Admin requests go as an AdminServiceRequest rather than a ServiceRequest, on the same
		// port and service name.
		return ServiceServer.request("localhost", ts._server.getPort(), "IndexChangeService", new AdminServiceRequest(function));
	}
}
