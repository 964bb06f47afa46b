/*
 * Tests, run as admin on the server that StoreCase starts, that folders and resources keep their
 * names and parents across a restart. They also check that copy, move and delete give the right
 * ids and listener events, and that an unknown id or an account without access comes back as a
 * coded error. Each test builds its tree under _root with folder and write, then checks it through
 * the same call helper.
 */
package nlk.resio;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import org.junit.Test;

/** Folders and resource infos in the store: kept across a restart, copied, moved, replaced, deleted. */
public class FolderStoreTest extends StoreCase
{
	/**
	 * Renaming A must give an info event for A. B must still know A as its parent after the
	 * restart, and A2 heads the root TOC because it is root's only child.
	 */
	@Test public void foldersKeptAcrossRestart() throws Exception {
		ResourceInfo a = folder(_root, "A"), b = folder(a.getResourceId(), "B");
		call("renameFolder", "folder.id", a.getResourceId(), "folder.name", "A2");
		assertTrue(saw("added", b.getResourceId()) && saw("info", a.getResourceId()));
		restart();
		Vector toc = (Vector)call("getRootFolderTOC");
		assertEquals("A2", ((ResourceInfo)toc.get(0)).getResourceName());
		// The path runs from the given folder down to the resource, root first, so the tree
		// root/A2/B reads "[root, A2, B]".
		Vector path = (Vector)call("getResourceInfoPathToResource", "folder.id", _root, "resource.id", b.getResourceId());
		assertEquals("[root, A2, B]", names(path));
		assertEquals("root", ((ResourceInfo)call("getResourceInfo", "resource.id", _root)).getResourceName());
		assertEquals(a.getResourceId(), ProjectManager.getParentId(b.getResourceId()));
	}

	/**
	 * Collects the names in order and returns Vector.toString, e.g. "[root, A2, B]", so that a
	 * whole path can be compared as one string.
	 */
	String names(Vector infos) {
		Vector v = new Vector();
		for (int i = 0; i < infos.size(); i++)
			v.add(((ResourceInfo)infos.get(i)).getResourceName());
		return v.toString();
	}

	/**
	 * A fresh ObjectId was never stored, so getParentId throws ResioXcp with code 39 and
	 * getParentIdNoXcp gives null instead. A service call returns the same error as its result
	 * rather than throwing it. bob, given no permission in this test, gets code 55 for
	 * createFolder.
	 */
	@Test public void unknownIdAndRefusedAccount() throws Exception {
		ObjectId x = new ObjectId();
		try {
			ProjectManager.getParentId(x);
			fail();
		}
		catch (ResioXcp e) {
			assertEquals(39, e.getCode());
		}
		assertNull(ProjectManager.getParentIdNoXcp(x));
		assertEquals(39, code(call("getResourceInfo", "resource.id", x)));
		assertEquals(55, code(_ts.call("bob", "pw", "createFolder", "folder.id", _root,
			"resource.info", new ResourceInfo(x, "F", ResourceInfo.FOLDER_MIME_TYPE))));
	}

	/**
	 * Passes r itself as dst.resource.info, so the copy keeps r's name; the answer is the info of
	 * the resource that results.
	 */
	ResourceInfo copy(ResourceInfo r, ObjectId to, boolean overwrite) throws Exception {
		return (ResourceInfo)call("copyResource", "src.resource.id", r.getResourceId(), "dst.folder.id", to,
			"dst.resource.info", r, "overwrite", overwrite);
	}

	@Test public void copyMoveAndConflicts() throws Exception {
		ObjectId a = folder(_root, "A").getResourceId(), b = folder(_root, "B").getResourceId();
		ResourceInfo r = write(a, new ResourceInfo(new ObjectId(), "r", "text/plain"), new Hashtable(), "cmap", "one");
		// The first copy gets a new id, distinct from r's.
		ObjectId c = copy(r, b, false).getResourceId();
		assertNotEquals(r.getResourceId(), c);
		assertTrue(saw("added", c));
		// Rewriting r with "two" leaves the copy reading "one", so the copy's data is its own.
		write(a, r, new Hashtable(), "cmap", "two");
		assertEquals("one", read("token.id", reader(c, "cmap")));
		// While B holds the copy named r, copying without overwrite returns code 1. With
		// overwrite, the copy keeps its id c, gets a replaced event and takes r's new data.
		assertEquals(1, code(call("copyResource", "src.resource.id", r.getResourceId(), "dst.folder.id", b,
			"dst.resource.info", r, "overwrite", false)));
		assertEquals(c, copy(r, b, true).getResourceId());
		assertTrue(saw("replaced", c));
		assertEquals("two", read("token.id", reader(c, "cmap")));
		// Moving r onto B with overwrite lands on c, so the result carries c's id, while r's id
		// gets a deleted event and has no parent afterwards.
		ResourceInfo m = (ResourceInfo)call("moveResource", "src.resource.id", r.getResourceId(), "dst.folder.id", b, "overwrite", true);
		assertEquals(c, m.getResourceId());
		assertTrue(saw("deleted", r.getResourceId()) && ProjectManager.getParentIdNoXcp(r.getResourceId()) == null);
		// Moving folder A into B gives a moved event for A, and B then lists two entries, the copy
		// and A.
		call("moveResource", "src.resource.id", a, "dst.folder.id", b, "overwrite", false);
		assertTrue(saw("moved", a));
		assertEquals(2, ((Vector)call("getFolderTOC", "folder.id", b)).size());
		// Deleting B removes what is under it as well: A loses its parent and c's file no longer
		// exists.
		call("deleteResourceFromFolder", "folder.id", _root, "resource.id", b);
		assertTrue(saw("deleted", b));
		assertNull(ProjectManager.getParentIdNoXcp(a));
		assertFalse(ProjectManager.resourceFileExists(c));
	}
}
