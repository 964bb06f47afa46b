/*
 * Keeps the whole store in static maps that alias the entries of one Hashtable, so serializing
 * that Hashtable saves everything at once. Each change writes the file right away, so the file
 * follows memory step by step. Resource data sits beside it as one file per part, in one directory
 * per resource, with both names URL-encoded. Folders form a tree through the table's parent ids,
 * and the root's parent is null.
 */
package nlk.resio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * The store of the private server, all static: the resource table (each resource's name
 * and parent), the resource infos, each resource's parts (name -> MIME type) and the
 * folders' own ACL infos, saved together in <workdir>/store/store.ser after each change;
 * the parts' data in files <workdir>/store/data/<rid>/<part>. PrivServer loads it when it
 * starts. Changes hold the class's lock.
 */
public class ProjectManager
{
	static File _dir;
	static Hashtable _store;
	static ResourceTable _table;
	static Hashtable _infos;	// rid -> ResourceInfo
	static Hashtable _parts;	// rid -> Hashtable part name -> MIME type
	static Hashtable _acls;		// folder id -> ProjectAclInfo

	/** Reads the store of the working directory, or starts an empty one. */
	static synchronized void load(String workingDirectory) throws ResioXcp {
		_dir = new File(workingDirectory, "store");
		File f = new File(_dir, "store.ser");
		_store = new Hashtable();
		try {
			if (f.exists()) {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
				_store = (Hashtable)in.readObject();
				in.close();
			}
		}
		catch (Exception e) {
			throw new ResioXcp(1, e);
		}
		// A new or empty store gets its four maps here. The static fields below then point at the
		// maps inside _store, and those are what save writes.
		if (_store.get("table") == null) {
			_store.put("table", new ResourceTable());
			_store.put("infos", new Hashtable());
			_store.put("parts", new Hashtable());
			_store.put("acls", new Hashtable());
		}
		_table = (ResourceTable)_store.get("table");
		_infos = (Hashtable)_store.get("infos");
		_parts = (Hashtable)_store.get("parts");
		_acls = (Hashtable)_store.get("acls");
		System.out.println("ProjectManager: store " + f + " holds " + _infos.size() + " resources");
	}

	static synchronized void save() throws ResioXcp {
		try {
			_dir.mkdirs();
			// The store is written in full to store.tmp and only then moved over store.ser, so a
			// write that fails leaves the previous store.ser as it was.
			File tmp = new File(_dir, "store.tmp");
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
			out.writeObject(_store);
			out.close();
			Files.move(tmp.toPath(), new File(_dir, "store.ser").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception e) {
			throw new ResioXcp(1, e);
		}
	}

	/** The parent folder's id, null for the root; ResioXcp 39 for an unknown id. */
	public static ObjectId getParentId(ObjectId rid) throws ResioXcp {
		ResourceEntry re = (ResourceEntry)_table.get(rid);
		if (re == null)
			throw new ResioXcp(39, "No such resource: " + rid);
		return re.getParentId();
	}

	public static ObjectId getParentIdNoXcp(ObjectId rid) {
		ResourceEntry re = (ResourceEntry)_table.get(rid);
		return (re == null) ? null : re.getParentId();
	}

	/** Whether the resource has data files. */
	public static boolean resourceFileExists(ObjectId rid) {
		// list returns null when the directory is missing, which counts as no data.
		String[] files = dataDir(rid).list();
		return files != null && files.length > 0;
	}

	public static ResourceTable getResourceTable() { return _table; }

	/** Stores the info as held by the folder (its id made when missing) and its entry. */
	public static synchronized void addResourceInfoToFolder(ObjectId folderId, ResourceInfo ri) throws ResioXcp {
		// An unknown folder gives ResioXcp 39. An existing id is overwritten, which is also how
		// resources are renamed and moved to another folder.
		getInfo(folderId);
		if (ri.getResourceId() == null)
			ri.setResourceId(new ObjectId());
		ri.setCachedServerId((ObjectId)_store.get("server.id"));
		ri.setCachedProjectId(folderId);
		_infos.put(ri.getResourceId(), ri);
		_table.put(ri.getResourceId(), new ResourceEntry(ri.getResourceName(), folderId));
		save();
	}

	public static synchronized void deleteResourceEntry(ObjectId rid) throws ResioXcp {
		_table.remove(rid);
		save();
	}

	public static synchronized void addResourceEntry(ObjectId rid, String name, ObjectId parentId) throws ResioXcp {
		_table.put(rid, new ResourceEntry(name, parentId));
		save();
	}

	/** The stored info; ResioXcp 39 when there is none. */
	static ResourceInfo getInfo(ObjectId rid) throws ResioXcp {
		ResourceInfo ri = (rid == null) ? null : (ResourceInfo)_infos.get(rid);
		if (ri == null)
			throw new ResioXcp(39, "No such resource: " + rid);
		return ri;
	}

	static boolean isFolder(ResourceInfo ri) {
		return ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project");
	}

	/** The infos the folder holds. */
	static synchronized Vector getChildren(ObjectId folderId) throws ResioXcp {
		getInfo(folderId);
		Vector v = new Vector();
		// Scans the whole table, so the cost grows with the size of the store, not of the folder.
		// Entries without an info are skipped.
		for (Enumeration e = _table.getKeys(); e.hasMoreElements(); ) {
			ObjectId rid = (ObjectId)e.nextElement();
			if (folderId.equals(getParentIdNoXcp(rid)) && _infos.get(rid) != null)
				v.addElement(_infos.get(rid));
		}
		return v;
	}

	/** Removes the resource, and all a folder holds, with their data. */
	static synchronized void deleteResource(ObjectId rid) throws ResioXcp {
		// Depth first: children go before their folder, and each deletion saves the store.
		if (isFolder(getInfo(rid))) {
			Vector v = getChildren(rid);
			for (int i = 0; i < v.size(); i++)
				deleteResource(((ResourceInfo)v.elementAt(i)).getResourceId());
		}
		File[] files = dataDir(rid).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
		dataDir(rid).delete();
		_infos.remove(rid);
		_parts.remove(rid);
		// The ACL info goes too, so a resource later stored under the same id starts without one.
		_acls.remove(rid);
		_table.remove(rid);
		save();
		System.out.println("ProjectManager: deleted " + rid);
	}

	/** The part names and MIME types of the resource. */
	static Hashtable getParts(ObjectId rid) {
		Hashtable h = (Hashtable)_parts.get(rid);
		// Returns a clone, so callers may change the table; writeParts edits its copy and stores
		// it only at the end.
		return (h == null) ? new Hashtable() : (Hashtable)h.clone();
	}

	/** Drops the parts named (keys), writes the given ones (name -> { MIME type, bytes }), stores the info. */
	static synchronized void writeParts(ObjectId folderId, ResourceInfo ri, Hashtable parts, Hashtable partsToDelete)
		throws ResioXcp {
		ObjectId rid = ri.getResourceId();
		Hashtable own = getParts(rid);
		// Deletions run before writes, so a name in both tables ends up written. parts must not be
		// null.
		for (Enumeration e = (partsToDelete == null) ? null : partsToDelete.keys(); e != null && e.hasMoreElements(); ) {
			String part = (String)e.nextElement();
			partFile(rid, part).delete();
			own.remove(part);
		}
		try {
			for (Enumeration e = parts.keys(); e.hasMoreElements(); ) {
				String part = (String)e.nextElement();
				Object[] p = (Object[])parts.get(part);
				dataDir(rid).mkdirs();
				Files.write(partFile(rid, part).toPath(), (byte[])p[1]);
				own.put(part, p[0]);
			}
		}
		catch (Exception ex) {
			throw new ResioXcp(1, ex);
		}
		// The part table and the info are stored only after every file has been written, because a
		// failed write throws before this.
		_parts.put(rid, own);
		addResourceInfoToFolder(folderId, ri);
	}

	/** Gives the resource a copy of the other's data files and parts. */
	static synchronized void copyData(ObjectId srcRid, ObjectId dstRid) throws ResioXcp {
		File[] files = dataDir(srcRid).listFiles();
		try {
			for (int i = 0; files != null && i < files.length; i++) {
				dataDir(dstRid).mkdirs();
				Files.copy(files[i].toPath(), new File(dataDir(dstRid), files[i].getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch (Exception ex) {
			throw new ResioXcp(1, ex);
		}
		// Not saved here; in copyOrMoveResource the addResourceInfoToFolder call that follows does
		// the saving.
		_parts.put(dstRid, getParts(srcRid));
	}

	static File dataDir(ObjectId rid) {
		// URL-encoding makes the id a single directory name; a '/' in it, for example, becomes
		// "%2F".
		return new File(new File(_dir, "data"), URLEncoder.encode(String.valueOf(rid), java.nio.charset.StandardCharsets.UTF_8));
	}

	/** The part's data file; no part name is the main part, "cmap". */
	static File partFile(ObjectId rid, String part) {
		// The part name is URL-encoded in the same way, so any name maps to one file inside the
		// resource's directory.
		if (part == null || part.length() == 0)
			part = "cmap";
		return new File(dataDir(rid), URLEncoder.encode(part, java.nio.charset.StandardCharsets.UTF_8));
	}
}
