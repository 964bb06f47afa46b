/*
 * Runs a write in steps that share the static _writeInfos table. A begin method makes a WriteToken
 * and registers a WriteInfo under it. writePart turns each part into bytes in that WriteInfo, and
 * a done method hands all parts to ProjectManager.writeParts and then drops the token. A token not
 * in the table, whether null, unknown or already done, makes writePart and done throw ResioXcp
 * code 39.
 */
package nlk.resio;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Writes a resource in parts: begin (a new write, or a replacement that keeps the
 * replaced resource's id), the parts, then done, which stores the parts as data files and
 * the info in the folder. Writes under way are kept in _writeInfos until done.
 */
public class WriteManager
{
	public static Hashtable _writeInfos = new Hashtable();	// WriteToken -> WriteInfo

	/** Writes the resource (new, or stored already) into the folder. */
	public static WriteToken beginWritingResource(ObjectId folderId, ResourceInfo ri) throws ResioXcp {
		// The result is unused; the call comes before any token exists, so anything it throws ends
		// the write with nothing registered.
		ProjectManager.getInfo(folderId);
		// The new id is set on the caller's own ResourceInfo, so the caller sees it. An id already
		// present is kept.
		if (ri.getResourceId() == null)
			ri.setResourceId(new ObjectId());
		return begin(new WriteInfo(folderId, ri));
	}

	/** Writes the resource over the one of preservedId, which keeps its id and folder. */
	public static WriteToken beginReplacingResource(ResourceInfo ri, ObjectId preservedId) throws ResioXcp {
		// With no preservedId the info's own id stays. Either way the folder is that id's parent
		// as ProjectManager.getParentId gives it.
		if (preservedId != null)
			ri.setResourceId(preservedId);
		return begin(new WriteInfo(ProjectManager.getParentId(ri.getResourceId()), ri));
	}

	private static WriteToken begin(WriteInfo wi) {
		WriteToken wt = new WriteToken();
		_writeInfos.put(wt, wi);
		System.out.println("WriteManager: " + wt + " writes " + wi.getResourceId() + " in " + wi.getFolderId());
		return wt;
	}

	/** Keeps the part until done: bytes as they are, a String as UTF-8, else serialized. */
	public static void writePart(WriteToken wt, String partName, String mime, Object data) throws ResioXcp {
		byte[] b;
		try {
			if (data instanceof byte[])
				b = (byte[])data;
			else if (data instanceof String)
				b = ((String)data).getBytes(StandardCharsets.UTF_8);
			else {
				// Any other object goes through Java serialization. A failure there, like any
				// failure in this block, becomes ResioXcp code 1 carrying the cause.
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bout);
				out.writeObject(data);
				out.close();
				b = bout.toByteArray();
			}
		}
		catch (Exception e) {
			throw new ResioXcp(1, e);
		}
		// The bytes are made before the token is looked up. A null part name is stored as "cmap"
		// and a null MIME type as application/octet-stream. Writing the same part name again
		// replaces the earlier part.
		getWriteInfo(wt).getParts().put((partName == null) ? "cmap" : partName,
			new Object[] { (mime == null) ? "application/octet-stream" : mime, b });
	}

	public static ResourceInfo doneWritingResource(WriteToken wt, Hashtable partsToDelete) throws ResioXcp {
		return done(wt, partsToDelete);
	}

	public static ResourceInfo doneReplacingResource(WriteToken wt, Hashtable partsToDelete) throws ResioXcp {
		return done(wt, partsToDelete);
	}

	private static ResourceInfo done(WriteToken wt, Hashtable partsToDelete) throws ResioXcp {
		WriteInfo wi = getWriteInfo(wt);
		// The token is removed only after writeParts returns. If writeParts throws, the WriteInfo
		// stays, and done can be called again with the same token.
		ProjectManager.writeParts(wi.getFolderId(), wi.getResourceInfo(), wi.getParts(), partsToDelete);
		_writeInfos.remove(wt);
		System.out.println("WriteManager: " + wt + " done");
		return wi.getResourceInfo();
	}

	private static WriteInfo getWriteInfo(WriteToken wt) throws ResioXcp {
		// Hashtable lookup uses WriteToken.equals, so a copy sent back by the client finds the
		// entry made for the original.
		WriteInfo wi = (wt == null) ? null : (WriteInfo)_writeInfos.get(wt);
		if (wi == null)
			throw new ResioXcp(39, "No such write: " + wt);
		return wi;
	}
}
