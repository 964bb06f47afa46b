/*
 * Tests rules through IndexChangeService. A Rule names a server id, a folder, a condition and the
 * UserInfo to notify, and getnotifications answers that user's pending notifications and then
 * clears them. Each test starts a server with a "news" folder under the root; write adds one small
 * text resource there, which is the event "added" rules react to.
 */
package nlk.indexer;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import nlk.TestServer;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.resio.PrivServer;
import nlk.util.UserInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Rules and notifications, through the started server. */
public class RulesTest
{
	TestServer _ts;
	ObjectId _folder;
	UserInfo _bob = new UserInfo("bob");

	@Before public void start() throws Exception {
		_ts = new TestServer("", "admin=pw\n");
		ObjectId root = (ObjectId)_ts.call(null, null, "getRootFolderId");
		ResourceInfo ri = new ResourceInfo(new ObjectId(), "news", ResourceInfo.FOLDER_MIME_TYPE);
		_folder = ((ResourceInfo)_ts.call("admin", "pw", "createFolder", "folder.id", root, "resource.info", ri)).getResourceId();
	}

	@After public void stop() throws Exception { _ts._server.close(); }

	Object ics(String function, Object... kv) throws Exception {
		return _ts.call(null, null, (ObjectId)null, "IndexChangeService", function, kv);
	}

	Rule rule(String condition) {
		// Built with this server's id; the server refuses a rule carrying any other server id.
		return new Rule(PrivServer.getPrivServer().getServerId(), _folder, condition, _bob);
	}

	ObjectId write() throws Exception {
		Object wt = _ts.call("admin", "pw", "BeginWritingResource", "folder.id", _folder, "resource.info", new ResourceInfo(null, "r", "text/plain"));
		_ts.call("admin", "pw", "writePart", "write.token", wt, "part.name", "cmap", "mime.typeStr", "text/plain", "data", "x");
		return ((ResourceInfo)_ts.call("admin", "pw", "doneWritingResource", "write.token", wt)).getResourceId();
	}

	Vector notes(UserInfo u) throws Exception {
		return (Vector)ics("getnotifications", "userinfo", u);
	}

	@Test public void ruleOnFolderNotifiesItsUserOnlyWhenAResourceIsWritten() throws Exception {
		assertEquals(Boolean.TRUE, ics("addrule", "rule", rule("added")));
		ObjectId rid = write();
		// After one write, the first getnotifications answers one Hashtable whose "justification"
		// names the written resource. Asking again answers none, and another user never had any.
		Vector n = notes(_bob);
		assertEquals(1, n.size());
		assertEquals(rid, ((RuleJustification)((Hashtable)n.get(0)).get("justification")).getResourceId());
		assertEquals(0, notes(_bob).size());
		assertEquals(0, notes(new UserInfo("carol")).size());
	}

	@Test public void ruleOfAnotherServerIsRefused() throws Exception {
		Rule other = new Rule(new ObjectId(), _folder, "added", _bob);
		// addrule and removerule both answer FALSE for another server's rule, and a later write
		// notifies no one.
		assertEquals(Boolean.FALSE, ics("addrule", "rule", other));
		assertEquals(Boolean.FALSE, ics("removerule", "rule", other));
		write();
		assertEquals(0, notes(_bob).size());
	}

	@Test public void removeruleAndClearrulesStopNotifications() throws Exception {
		ics("addrule", "rule", rule("added"));
		// A rule equal in value to the one added can be removed, so the first write notifies no
		// one. showrules answers TRUE, and clearrules drops the second rule before the next write.
		assertEquals(Boolean.TRUE, ics("removerule", "rule", rule("added")));
		write();
		ics("addrule", "rule", rule("added"));
		assertEquals(Boolean.TRUE, ics("showrules"));
		assertEquals(Boolean.TRUE, ics("clearrules"));
		write();
		assertEquals(0, notes(_bob).size());
	}

	@Test public void rulesSurviveARestart() throws Exception {
		ics("addrule", "rule", rule("added"));
		// The rule outlasts a restart on the same directory and fires on the first write after it.
		_ts.restart();
		write();
		assertEquals(1, notes(_bob).size());
	}

	@Test public void handleconditionAppliesModifiedAlongThePath() throws Exception {
		ics("addrule", "rule", rule("modified"));
		ObjectId rid = write();
		// A "modified" rule ignores the write itself. handlecondition with "annotated" on the
		// resource and its folder triggers it once.
		assertEquals(0, notes(_bob).size());
		ics("handlecondition", "condition", "annotated", "rid", rid, "pid", _folder, "rj", new RuleJustification(rid, "annotated"));
		assertEquals(1, notes(_bob).size());
	}
}
