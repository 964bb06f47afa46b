/*
 * Tests writing a resource's data in named parts, reading it back after a restart, rewriting it so
 * that parts are dropped, and replacing it under a preserved id. The rest is done through tokens:
 * GetResourceReader gives a token id that readResourceBytes, writeResourceBytes and
 * getResourceLength use until releaseResourceToken. It also checks the annotate-only rule for
 * writing. Every write goes through StoreCase.write into the root folder.
 */
package nlk.resio;

import static org.junit.Assert.*;

import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import org.junit.Test;

/** Resource data written in parts, replaced, and read and written through tokens. */
public class ResourceDataTest extends StoreCase
{
	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh _r with its own id in
	 * _rid.
	 */
	ResourceInfo _r = new ResourceInfo(new ObjectId(), "r", "text/plain");
	ObjectId _rid = _r.getResourceId();

	/**
	 * "hello world" is 11 bytes. Reading 5 from the token gives "hello", and a read without len
	 * then continues from there with " world", so the token keeps its position between reads.
	 */
	@Test public void writtenPartsReadAfterRestart() throws Exception {
		write(_root, _r, new Hashtable(), "cmap", "hello world", "img", "xy");
		assertTrue(saw("added", _rid));
		restart();
		// Both written parts, cmap and img, must survive the restart.
		assertEquals(2, ((Hashtable)call("getResourceParts", "resource.id", _rid)).size());
		ResourceReader rr = (ResourceReader)call("GetResourceReader", "resource.id", _rid, "part.name", "cmap");
		assertEquals(11, rr.getLength());
		assertEquals("hello", read("token.id", rr.getTokenId(), "len", 5));
		assertEquals(" world", read("token.id", rr.getTokenId()));
		assertTrue(saw("read", _rid));
	}

	@Test public void rewriteDropsPartsAndReplaceKeepsId() throws Exception {
		write(_root, _r, new Hashtable(), "cmap", "v1", "img", "xy");
		Hashtable drop = new Hashtable();
		drop.put("img", "text/plain");
		// Writing only cmap, with img named in parts.to.delete, leaves a single part:
		// {cmap=text/plain}.
		write(_root, _r, drop, "cmap", "v2");
		assertTrue(saw("modified", _rid));
		assertEquals("{cmap=text/plain}", call("getResourceParts", "resource.id", _rid).toString());
		// The new info has a new id and the name r2, but preserved.id makes the result keep _rid.
		// The test expects a replaced event, the new data and the new name under _rid.
		WriteToken wt = (WriteToken)call("beginReplacingResource", "folder.id", _root,
			"resource.info", new ResourceInfo(new ObjectId(), "r2", "text/plain"), "preserved.id", _rid);
		call("writePart", "write.token", wt, "part.name", "cmap", "mime.typeStr", "text/plain", "data", "v3");
		ResourceInfo n = (ResourceInfo)call("doneReplacingResource", "write.token", wt, "parts.to.delete", new Hashtable());
		assertEquals(_rid, n.getResourceId());
		assertTrue(saw("replaced", _rid));
		assertEquals("v3", read("token.id", reader(_rid, "cmap")));
		assertEquals("r2", ((ResourceInfo)call("getResourceInfo", "resource.id", _rid)).getResourceName());
	}

	@Test public void tokenWritesAtOffsetAndIsReleased() throws Exception {
		write(_root, _r, new Hashtable(), "cmap", "abcdef");
		ObjectId t = reader(_rid, "cmap");
		// Writing "XYZ" at offset 4 over "abcdef" overwrites "ef" and runs past the end: "abcd" +
		// "XYZ" gives 7 bytes.
		call("writeResourceBytes", "token.id", t, "bytes", "XYZ".getBytes(), "offset", 4, "len", 3);
		assertEquals(7L, call("getResourceLength", "token.id", t));
		assertEquals("abcdXYZ", read("token.id", t));
		call("releaseResourceToken", "token.id", t);
		// Once the token is released, reading through it returns error code 39.
		assertEquals(39, code(call("readResourceBytes", "token.id", t)));
	}

	@Test public void createResourceAndGetLockAddsInfo() throws Exception {
		// Goes through the Resource service with a fresh client id. The resource lands in the root
		// as its only entry, with root as its parent.
		_ts.call("admin", "pw", new ObjectId(), "Resource", "CreateResourceAndGetLock", "folder.id", _root,
			"resource.info", _r, "lock.info", new LockInfo());
		assertEquals(_root, ProjectManager.getParentId(_rid));
		assertEquals("r", ((ResourceInfo)((java.util.Vector)call("getRootFolderTOC")).get(0)).getResourceName());
	}

	@Test public void annotatorWritesOnlyWithoutThePrincipalPart() throws Exception {
		ProjectAclInfo acl = new ProjectAclInfo();
		acl.addPermission("annotate", "bob");
		call("setProjectAclInfo", "folder.id", _root, "project.acl.info", acl);
		// bob, holding only annotate, gets code 55 when he begins writing by default, but gets a
		// WriteToken when save.principal.part is FALSE.
		assertEquals(55, code(_ts.call("bob", "pw", "BeginWritingResource", "folder.id", _root, "resource.info", _r)));
		assertTrue(_ts.call("bob", "pw", "BeginWritingResource", "folder.id", _root, "resource.info", _r,
			"save.principal.part", Boolean.FALSE) instanceof WriteToken);
	}
}
