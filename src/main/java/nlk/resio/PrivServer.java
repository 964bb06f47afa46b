/*
 * Holds one server's state as a process-wide singleton. The constructor loads the settings and the
 * ProjectManager store and then records itself; start builds the services on top of it. Folder and
 * resource calls mostly pass through to ProjectManager's static store under its class lock. Read
 * and write access goes through tokens kept in memory, locks go through one ResourceLockManager,
 * and each client's messages queue until fetched. Access rights come from walking the folder chain
 * up to the root and combining each level's own ACL info, with the default above the root.
 */
package nlk.resio;

import edu.uwf.server.ServiceServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;
import nlk.indexer.CMIndex;
import nlk.indexer.IndexChangeService;
import nlk.indexer.IndexChangedListener;

import us.ihmc.admintool.util.AdminUtil;

/**
 * The private server: its settings (server.properties in the working directory), its
 * store of folders and resources (ProjectManager), the clients' tokens and messages,
 * the lock manager, and the listeners every change is handed to. The first start on a
 * directory makes the server id and an empty root folder; later starts load them.
 * main(workingDirectory, port) starts the server.
 */
public class PrivServer
{
	/**
	 * Set at the end of the constructor, so getPrivServer returns null until the first server is
	 * built; a later construction replaces it.
	 */
	private static PrivServer _privServer;
	/**
	 * Static and set first in the constructor, so it changes even if the construction then fails.
	 */
	private static String _workingDirectory;

	private Properties _settings = new Properties();
	private ObjectId _serverId;
	private ObjectId _rootId;
	/**
	 * Tokens stay here until releaseResourceToken; nothing else removes them.
	 */
	private Hashtable _tokens = new Hashtable();	// token id -> ResourceToken
	/**
	 * Each Vector keeps the client's messages in the order they were added, until getMessages
	 * takes the whole queue.
	 */
	private Hashtable _messages = new Hashtable();	// client id -> Vector
	private Vector _listeners = new Vector();
	private ResourceLockManager _lockManager = new ResourceLockManager();

	public PrivServer(String workingDirectory) throws ResioXcp {
		_workingDirectory = workingDirectory;
		File f = new File(workingDirectory, "server.properties");
		try {
			// A missing server.properties is not an error: every setting is then unset and its
			// default applies.
			if (f.exists()) {
				FileInputStream in = new FileInputStream(f);
				_settings.load(in);
				in.close();
			}
		}
		catch (Exception e) {
			throw new ResioXcp(1, e);
		}
		// Holding ProjectManager's class lock makes the load and the first-start setup one step
		// for every other store change, since those lock the same class.
		synchronized (ProjectManager.class) {
			ProjectManager.load(workingDirectory);
			WriteManager._writeInfos = new Hashtable();
			Hashtable store = ProjectManager._store;
			// A stored root id marks a store that was already set up. Without one this is a first
			// start, so a fresh server id and an empty root folder are made and saved.
			if (store.get("root.id") == null) {
				ObjectId sid = new ObjectId();
				ObjectId rid = new ObjectId();
				store.put("server.id", sid);
				ResourceInfo root = new ResourceInfo(rid, "root", ResourceInfo.FOLDER_MIME_TYPE);
				root.setCachedServerId(sid);
				ProjectManager._infos.put(rid, root);
				// The root's entry has a null parent, which is what ends every walk up the folder
				// chain.
				ProjectManager._table.put(rid, new ResourceEntry("root", null));
				store.put("root.id", rid);
				ProjectManager.save();
				System.out.println("PrivServer: new store, server id " + sid + ", root folder " + rid);
			}
			_serverId = (ObjectId)store.get("server.id");
			_rootId = (ObjectId)store.get("root.id");
		}
		// Recorded last, so getPrivServer never hands out a server whose ids are still unset.
		_privServer = this;
	}

	/** Starts the server on the working directory and port (0: any free port). */
	public static ServiceServer start(String workingDirectory, int port) throws Exception {
		// The server is built first, so getPrivServer already returns it when the services are
		// initialized and the index is set up.
		new PrivServer(workingDirectory);
		AdminUtil._directory = new File(workingDirectory);
		ResourceService rs = new ResourceService();
		IndexChangeService ics = new IndexChangeService();
		rs.initService();
		ics.initService();
		CMIndex.init(false);
		ServiceServer ss = new ServiceServer(port);
		ss.addService(rs);
		ss.addService(ics);
		ss.start();
		return ss;
	}

	/** args: workingDirectory port */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.out.println("usage: PrivServer workingDirectory port");
			// Exit status 2 marks wrong arguments; a non-numeric port makes Integer.parseInt
			// throw.
			System.exit(2);
		}
		start(args[0], Integer.parseInt(args[1])).join();
	}

	public static PrivServer getPrivServer() { return _privServer; }
	public static String getWorkingDirectory() { return _workingDirectory; }
	/**
	 * Null until a server has been constructed.
	 */
	public static Properties getAppSettings() { return (_privServer == null) ? null : _privServer._settings; }
	public String getSetting(String key) { return _settings.getProperty(key); }

	public ObjectId getServerId() { return _serverId; }
	public String getServerIdStr() { return _serverId.toString(); }
	/**
	 * Only a "remote" setting equal to "true", in any letter case, counts; an unset or any other
	 * value is false.
	 */
	public boolean isRemote() { return "true".equalsIgnoreCase(getSetting("remote")); }

	public String getServerName() {
		String name = getSetting("server.name");
		try {
			// The "server.name" setting wins; otherwise the local host name is used, and
			// "localhost" if that lookup fails.
			return (name != null) ? name : InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
			return "localhost";
		}
	}

	public ObjectId getRootFolderId() { return _rootId; }
	public ResourceInfo getRootResourceInfo() throws ResioXcp { return ProjectManager.getInfo(_rootId); }
	public ResourceTable getResourceTable() { return ProjectManager.getResourceTable(); }

	public Vector getRootFolderTOC() throws ResioXcp { return getFolderTOC(_rootId); }
	public Vector getFolderTOC(ObjectId folderId) throws ResioXcp { return ProjectManager.getChildren(folderId); }

	public ResourceInfo createFolder(ObjectId parentId, ResourceInfo ri, ProjectAclInfo acl) throws ResioXcp {
		synchronized (ProjectManager.class) {
			ProjectManager.addResourceInfoToFolder(parentId, ri);
			// Without its own ACL info the folder takes all its rights from above (see
			// getProjectAclInfo). The ACL info is stored under the id addResourceInfoToFolder has
			// just made when ri had none, then saved again.
			if (acl != null) {
				ProjectManager._acls.put(ri.getResourceId(), acl);
				ProjectManager.save();
			}
		}
		return ri;
	}

	public void renameFolder(ObjectId folderId, String name) throws ResioXcp {
		synchronized (ProjectManager.class) {
			// The name lives both in the info and in the table entry, so both change. The parent
			// is looked up again so the folder stays where it is. addResourceEntry's save also
			// writes the renamed info, since that info object sits in the store.
			ProjectManager.getInfo(folderId).setResourceName(name);
			ProjectManager.addResourceEntry(folderId, name, ProjectManager.getParentId(folderId));
		}
	}

	public void deleteFolder(ObjectId folderId) throws ResioXcp {
		ProjectManager.deleteResource(folderId);
	}

	public void deleteResourceFromFolder(ObjectId folderId, ObjectId rid) throws ResioXcp {
		ProjectManager.deleteResource(rid);
	}

	public ResourceInfo getResourceInfo(ObjectId folderId, ObjectId rid) throws ResioXcp {
		return ProjectManager.getInfo(rid);
	}

	public void setResourceInfo(ObjectId folderId, ObjectId rid, ResourceInfo ri) throws ResioXcp {
		synchronized (ProjectManager.class) {
			// The stored info is replaced under the same id and stays in its current parent
			// folder; an unknown rid gives ResioXcp 39.
			ri.setResourceId(rid);
			ProjectManager.addResourceInfoToFolder(ProjectManager.getParentId(rid), ri);
		}
	}

	/** The id of another resource of the same name in the folder, or null. */
	public ObjectId findConflictingResourceId(ObjectId folderId, ResourceInfo ri) throws ResioXcp {
		Vector v = getFolderTOC(folderId);
		for (int i = 0; i < v.size(); i++) {
			ResourceInfo r = (ResourceInfo)v.elementAt(i);
			// Names compare exactly, letter case included, and the resource's own entry never
			// counts. Saving a resource again under its own name therefore finds no conflict. The
			// first match wins.
			if (r.getResourceName().equals(ri.getResourceName()) && !r.getResourceId().equals(ri.getResourceId()))
				return r.getResourceId();
		}
		return null;
	}

	/**
	 * Copies (a new id and its own copy of the data, a folder with all it holds) or moves
	 * (same id) the resource into the folder as ri. A conflicting dstRid fails unless
	 * overwrite; then it goes, and when it had data the result takes its id (a replace).
	 */
	public ResourceInfo copyOrMoveResource(ObjectId srcRid, ObjectId dstFolderId, ResourceInfo ri, ObjectId dstRid,
		boolean overwrite, boolean copy) throws ResioXcp {
		synchronized (ProjectManager.class) {
			ResourceInfo src = ProjectManager.getInfo(srcRid);
			if (!ProjectManager.isFolder(ProjectManager.getInfo(dstFolderId)))
				throw new ResioXcp(39, "Not a folder: " + dstFolderId);
			// Walks up from the destination to the root. Meeting the source means the destination
			// lies inside it, as when moving folder A into A/B/C.
			for (ObjectId id = dstFolderId; id != null; id = ProjectManager.getParentId(id))
				if (id.equals(srcRid))
					throw new ResioXcp(1, "A folder can't go inside itself");
			// A move keeps the id, so only the table entry is rewritten and everything inside a
			// moved folder comes along untouched.
			ObjectId newId = copy ? new ObjectId() : srcRid;
			if (dstRid != null) {
				if (!overwrite)
					throw new ResioXcp(1, ri.getResourceName() + " exists in " + dstFolderId);
				// The replaced resource's id is taken only when it had data files; otherwise the
				// result keeps newId.
				if (ProjectManager.resourceFileExists(dstRid))
					newId = dstRid;
				ProjectManager.deleteResource(dstRid);
			}
			ri.setResourceId(newId);
			// True only for a plain move; a move that replaces another resource takes the copy
			// path below and then deletes the source.
			if (newId.equals(srcRid)) {
				ProjectManager.addResourceInfoToFolder(dstFolderId, ri);
				return ri;
			}
			// The source's children are listed before anything is added; the recursive calls add
			// only under newId, never to the source.
			Vector children = ProjectManager.isFolder(src) ? ProjectManager.getChildren(srcRid) : new Vector();
			ProjectManager.copyData(srcRid, newId);
			ProjectManager.addResourceInfoToFolder(dstFolderId, ri);
			for (int i = 0; i < children.size(); i++) {
				ResourceInfo c = (ResourceInfo)children.elementAt(i);
				// Each child gets a clone of its info, because the call sets the new id on the
				// info it is given and the source's stored info must keep its own. In a move each
				// child keeps its id and is re-parented under newId, so the deletion of the source
				// below no longer reaches it.
				copyOrMoveResource(c.getResourceId(), newId, copy(c), null, false, copy);
			}
			if (!copy)
				ProjectManager.deleteResource(srcRid);
			System.out.println("PrivServer: " + (copy ? "copied " : "moved ") + srcRid + " to " + newId);
			return ri;
		}
	}

	private static ResourceInfo copy(ResourceInfo ri) throws ResioXcp {
		try {
			// A failed clone is wrapped as ResioXcp 1.
			return (ResourceInfo)ri.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new ResioXcp(1, e);
		}
	}

	/** The infos from the folder (the root when null or not above it) down to the resource. */
	public Vector getResourceInfoPathToResource(ObjectId folderId, ObjectId rid) throws ResioXcp {
		Vector v = new Vector();
		// Walks up from the resource and puts each info in front, so the list runs from the top
		// down. With root R holding F, and F holding X: folder F gives [F, X], and a null folder
		// gives [R, F, X].
		for (ObjectId id = rid; id != null; id = ProjectManager.getParentId(id)) {
			v.insertElementAt(ProjectManager.getInfo(id), 0);
			if (id.equals(folderId))
				break;
		}
		return v;
	}

	public Hashtable getResourceParts(ObjectId rid) throws ResioXcp {
		// Called only for its ResioXcp 39 on an unknown id; without it an unknown resource would
		// yield an empty table.
		ProjectManager.getInfo(rid);
		return ProjectManager.getParts(rid);
	}

	/** A token to read or write the part (no name: the main part). */
	public ResourceReader getResourceReader(ObjectId folderId, ObjectId rid, String partName) throws ResioXcp {
		File f = ProjectManager.partFile(rid, partName);
		// The file must already exist, so a token never creates a new part.
		if (!f.exists())
			throw new ResioXcp(39, "No part " + partName + " of " + rid);
		ObjectId tokenId = new ObjectId();
		_tokens.put(tokenId, new ResourceToken(folderId, rid, partName, f));
		// The reported length is the file's at this moment; later writes through the token can
		// change it.
		return new ResourceReader(tokenId, f.length());
	}

	public ResourceToken getResourceToken(ObjectId tokenId) {
		return (tokenId == null) ? null : (ResourceToken)_tokens.get(tokenId);
	}

	private ResourceToken token(ObjectId tokenId) throws ResioXcp {
		ResourceToken t = getResourceToken(tokenId);
		if (t == null)
			throw new ResioXcp(39, "No such token: " + tokenId);
		return t;
	}

	public byte[] readResourceBytes(ObjectId tokenId, int len) throws ResioXcp { return token(tokenId).read(len); }
	public byte[] readResourceBytes(ObjectId tokenId) throws ResioXcp { return token(tokenId).read(-1); }
	public long getResourceLength(ObjectId tokenId) throws ResioXcp { return token(tokenId).getLength(); }

	public void writeResourceBytes(ObjectId tokenId, byte[] b, int off, int len) throws ResioXcp {
		token(tokenId).write(b, off, len);
	}

	public void releaseResourceToken(ObjectId tokenId) throws ResioXcp {
		// An unknown token throws ResioXcp 39 before anything is removed.
		token(tokenId);
		_tokens.remove(tokenId);
	}

	public ProjectAclInfo getOwnProjectAclInfo(ObjectId folderId) {
		return (folderId == null) ? null : (ProjectAclInfo)ProjectManager._acls.get(folderId);
	}

	/** The folder's own combined with what it takes from above; the root's above is the default. */
	public ProjectAclInfo getProjectAclInfo(ObjectId folderId) throws ResioXcp {
		ProjectAclInfo info = getOwnProjectAclInfo(folderId);
		// Recurses to the root: each level combines its own info with its parent's result, and
		// above the root stands the default. A folder without its own info passes on what is above
		// unchanged, and a null id yields the default.
		ObjectId parentId = (folderId == null) ? null : ProjectManager.getParentId(folderId);
		ProjectAclInfo above = (parentId == null) ? getDefaultProjectAclInfo(folderId) : getProjectAclInfo(parentId);
		return (info == null) ? above : info.combine(above);
	}

	public void setProjectAclInfo(ObjectId folderId, ProjectAclInfo info, int clientVersion) throws ResioXcp {
		synchronized (ProjectManager.class) {
			ProjectManager.getInfo(folderId);
			// getInfo first rejects an unknown folder with ResioXcp 39. A clone is stored, so
			// later changes to the caller's object don't reach the store. Its permission keys are
			// then brought up to date for the client's version.
			info = (ProjectAclInfo)info.clone();
			info.upgradePermissionsKeys(clientVersion);
			ProjectManager._acls.put(folderId, info);
			ProjectManager.save();
		}
	}

	public ProjectAclInfo getDefaultProjectAclInfo(ObjectId folderId) { return ProjectAclInfo.createDefault(); }

	public ProjectACL getProjectACL(ObjectId folderId) throws ResioXcp { return new ProjectACL(getProjectAclInfo(folderId)); }

	public EffectivePermissions getEffectivePermissions(ObjectId folderId, ProjectAclInfo info) throws ResioXcp {
		ObjectId parentId = ProjectManager.getParentId(folderId);
		// The given info stands in for the folder's own and is combined with what the parent
		// passes down, so the result shows the effect of an edit before it is stored.
		return effective(info, (parentId == null) ? getDefaultProjectAclInfo(folderId) : getProjectAclInfo(parentId));
	}

	public EffectivePermissions getEffectivePermissionsForNewFolder(ObjectId folderId, ProjectAclInfo info) throws ResioXcp {
		// The folder given is the new folder's parent and supplies everything above it.
		return effective(info, getProjectAclInfo(folderId));
	}

	private EffectivePermissions effective(ProjectAclInfo info, ProjectAclInfo above) {
		// With no info given, the result is built from a clone of what is above.
		return new EffectivePermissions((info == null) ? (ProjectAclInfo)above.clone() : info.combine(above));
	}

	public ResourceLockManager getResourceLockManager() { return _lockManager; }
	public void unlockResource(LockToken lt) throws ResioXcp { _lockManager.releaseLock(lt); }
	public void transferResourceLock(LockToken lt, ObjectId newClientId) throws ResioXcp { _lockManager.transferLock(lt, newClientId); }

	/**
	 * Synchronized with getMessages, so a message can't be added to a queue that is being taken
	 * away at the same moment.
	 */
	public synchronized void addMessage(ObjectId clientId, Serializable msg) {
		Vector v = (Vector)_messages.get(clientId);
		if (v == null)
			_messages.put(clientId, v = new Vector());
		v.addElement(msg);
	}

	/** The client's messages, each given once. */
	public synchronized Vector getMessages(ObjectId clientId) {
		// Removing the queue makes each message come out only once. A client with nothing queued,
		// or a null id, gets an empty Vector.
		Vector v = (clientId == null) ? null : (Vector)_messages.remove(clientId);
		return (v == null) ? new Vector() : v;
	}

	public void addListener(IndexChangedListener l) { _listeners.addElement(l); }

	/**
	 * Event kinds for notify; READ falls to its default branch.
	 */
	private static final int ADDED = 0, DELETED = 1, MODIFIED = 2, REPLACED = 3, INFO_CHANGED = 4, READ = 5;

	/** Hands the event to every listener, each in turn. */
	private void notify(int kind, ObjectId folderId, ObjectId rid, Hashtable h) {
		System.out.println("PrivServer: event " + kind + " on " + rid + " in " + folderId);
		for (int i = 0; i < _listeners.size(); i++) {
			IndexChangedListener l = (IndexChangedListener)_listeners.elementAt(i);
			// A listener that throws is logged and skipped, so it can't keep the later listeners
			// from getting the event.
			try {
				switch (kind) {
				case ADDED: l.resourceAdded(_serverId, folderId, rid, h); break;
				case DELETED: l.resourceDeleted(_serverId, folderId, rid, h); break;
				case MODIFIED: l.resourceModified(_serverId, folderId, rid, h); break;
				case REPLACED: l.resourceReplaced(_serverId, folderId, rid, h); break;
				case INFO_CHANGED: l.resourceInfoChanged(_serverId, folderId, rid, h); break;
				default: l.resourceRead(_serverId, folderId, rid, h);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void notifyServiceResourceAdded(ObjectId folderId, ObjectId rid, Hashtable h) { notify(ADDED, folderId, rid, h); }
	public void notifyServiceResourceDeleted(ObjectId folderId, ObjectId rid, Hashtable h) { notify(DELETED, folderId, rid, h); }
	public void notifyServiceResourceDeleted(ObjectId folderId, ObjectId rid, boolean isFolder, Hashtable h) {
		notify(DELETED, folderId, rid, h);
	}
	public void notifyServiceResourceModified(ObjectId folderId, ObjectId rid, Hashtable h) { notify(MODIFIED, folderId, rid, h); }
	public void notifyServiceResourceReplaced(ObjectId folderId, ObjectId rid, Hashtable h) { notify(REPLACED, folderId, rid, h); }
	public void notifyServiceResourceInfoChanged(ObjectId folderId, ObjectId rid, Hashtable h) { notify(INFO_CHANGED, folderId, rid, h); }
	public void notifyServiceResourceRead(ObjectId folderId, ObjectId rid, Hashtable h) { notify(READ, folderId, rid, h); }

	public void notifyServiceResourceMoved(ObjectId srcFolderId, ObjectId dstFolderId, ObjectId rid, Hashtable h) {
		System.out.println("PrivServer: event moved " + rid + " from " + srcFolderId + " to " + dstFolderId);
		// The same fan-out as notify, kept separate because a move carries two folders.
		for (int i = 0; i < _listeners.size(); i++) {
			try {
				((IndexChangedListener)_listeners.elementAt(i)).resourceMoved(_serverId, srcFolderId, dstFolderId, rid, h);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
