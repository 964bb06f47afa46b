/*
 * Keeps a Lucene index of the stored resources, one document per resource or folder, plus access
 * to the index-server client. init opens or rebuilds the index under the class lock. indexResource
 * and deleteResource change the index and commit at once, reading their data from PrivServer and
 * ProjectManager. Readers for lookups and dumps come from the open writer, so they see its latest
 * state. The shared writer is null until init succeeds, and every method that needs it throws
 * IOException until then.
 */
package nlk.indexer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import nlk.IndexServer.ISRHClient;
import nlk.IndexServer.IndexServerFeed;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

/**
 * The Lucene index of the stored resources, in <working directory>/index: a document a
 * resource or folder, with fields "rid", "pid" (its folder), "sid" (the server), "name"
 * and "contents" (the text of its main part). Every change is committed at once.
 */
public class CMIndex
{
	public static Date _lastUpdate = null;
	public static String _indexFileName = null;
	public static IndexServerFeed _isf = null;

	private static FSDirectory _directory = null;
	private static IndexWriter _writer = null;

	/**
	 * Opens the index, building it from the store when it is missing or reset is true,
	 * then tells the index change service that indexing is finished.
	 */
	public static void init(boolean reset) {
		// The class lock is the same one the static synchronized methods take, so no index change
		// runs while the writer is being replaced.
		synchronized (CMIndex.class) {
			System.out.println("CMIndex::init: reset is " + reset);
			try {
				// The old writer is closed first, because Lucene's write lock lets only one
				// IndexWriter hold a directory at a time.
				if (_writer != null)
					_writer.close();
				_writer = null;
				_indexFileName = PrivServer.getWorkingDirectory() + File.separator + "index";
				_directory = FSDirectory.open(Paths.get(_indexFileName));
				// The index is rebuilt when a reset is asked for or when the directory holds no
				// index yet.
				boolean build = reset || !DirectoryReader.indexExists(_directory);
				IndexWriterConfig config = new IndexWriterConfig(new StandardAnalyzer());
				// CREATE discards any existing content, while CREATE_OR_APPEND keeps it.
				config.setOpenMode(build ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
				_writer = new IndexWriter(_directory, config);
				if (build) {
					Vector all = getLocalResources(null);
					System.out.println("CMIndex::init: indexing " + all.size() + " resources");
					for (int i = 0; i < all.size(); i++) {
						ResourceInfo ri = (ResourceInfo)all.elementAt(i);
						// Each document uses the folder that getLocalResources recorded for the
						// resource.
						_writer.addDocument(makeDocument(ri.getCachedProjectId(), ri));
					}
					_writer.commit();
					writeTime(new Date());
				} else {
					// For an existing index, the directory's modification time stands for the last
					// update.
					writeTime(new Date(new File(_indexFileName).lastModified()));
				}
			}
			catch (IOException ioe) {
				System.out.println("CMIndex::init: could not open the index: " + ioe);
				ioe.printStackTrace();
			}
		}
		// Runs outside the lock, and also after a failed open, so the change service is told even
		// when the index is not usable.
		if (IndexChangeService.getIndexChangeService() != null)
			IndexChangeService.getIndexChangeService().indexerFinished();
	}

	public static String getIndexFileName() {
		return _indexFileName;
	}

	public static void writeTime(Date date) {
		_lastUpdate = date;
	}

	/**
	 * Adds or updates the document of the resource as the store holds it now (its folder
	 * there, else the given one); false when the resource is gone.
	 */
	public static synchronized boolean indexResource(ObjectId folderId, ObjectId rid) throws IOException {
		ResourceInfo ri;
		// The parent the store reports now wins over the given folder, so a moved resource is
		// indexed under its new folder.
		if (ProjectManager.getParentIdNoXcp(rid) != null)
			folderId = ProjectManager.getParentIdNoXcp(rid);
		try {
			ri = PrivServer.getPrivServer().getResourceInfo(folderId, rid);
		}
		catch (ResioXcp rx) {
			// The index is left unchanged for a resource the store can no longer describe.
			System.out.println("CMIndex::indexResource: " + rid + " is not stored: " + rx.getMessage());
			return false;
		}
		// updateDocument deletes every document whose "rid" term equals this id and adds the new
		// one, so a resource has at most one document.
		writer().updateDocument(new Term("rid", rid.toString()), makeDocument(folderId, ri));
		_writer.commit();
		return true;
	}

	/** Removes the document of the resource and, for a folder, those of all it held. */
	public static synchronized void deleteResource(ObjectId rid) throws IOException {
		Vector ids = new Vector();
		ids.add(rid.toString());
		// A reader opened from the writer also sees changes that are not yet committed.
		DirectoryReader reader = DirectoryReader.open(writer());
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			StoredFields fields = searcher.storedFields();
			// ids grows inside the loop, giving a breadth-first walk. Deleting folder F, which
			// holds folder G, which holds resource r, visits F and finds G, then visits G and
			// finds r, so F, G and r are all removed.
			for (int i = 0; i < ids.size(); i++) {
				ScoreDoc[] docs = searcher.search(new TermQuery(new Term("pid", (String)ids.elementAt(i))), Integer.MAX_VALUE).scoreDocs;
				for (int j = 0; j < docs.length; j++)
					ids.add(fields.document(docs[j].doc).get("rid"));
			}
		}
		finally {
			reader.close();
		}
		// Deletion starts only after the walk is complete and the reader is closed.
		for (int i = 0; i < ids.size(); i++)
			_writer.deleteDocuments(new Term("rid", (String)ids.elementAt(i)));
		_writer.commit();
		// The count includes the given id itself, whether or not it had a document.
		System.out.println("CMIndex::deleteResource: removed " + ids.size() + " documents for " + rid);
	}

	/** A reader of the index as it is now. */
	static synchronized DirectoryReader openReader() throws IOException {
		return DirectoryReader.open(writer());
	}

	private static IndexWriter writer() throws IOException {
		if (_writer == null)
			throw new IOException("The index is not open");
		return _writer;
	}

	private static Document makeDocument(ObjectId folderId, ResourceInfo ri) {
		Document doc = new Document();
		// rid, pid and sid are StringFields, indexed as single untokenized terms, which is what
		// lets Term lookups on "rid" and "pid" match exact ids.
		doc.add(new StringField("rid", ri.getResourceId().toString(), Field.Store.YES));
		doc.add(new StringField("pid", String.valueOf(folderId), Field.Store.YES));
		doc.add(new StringField("sid", PrivServer.getPrivServer().getServerIdStr(), Field.Store.YES));
		// The name and contents are split by StandardAnalyzer into searchable words; every field
		// is stored so it can be read back.
		doc.add(new TextField("name", String.valueOf(ri.getResourceName()), Field.Store.YES));
		doc.add(new TextField("contents", readContents(folderId, ri), Field.Store.YES));
		return doc;
	}

	/** The text of the resource's main part ("cmap", else the part it has); "" for a folder. */
	private static String readContents(ObjectId folderId, ResourceInfo ri) {
		if (ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
			return "";
		PrivServer ps = PrivServer.getPrivServer();
		try {
			Hashtable parts = ps.getResourceParts(ri.getResourceId());
			if (parts == null || parts.isEmpty())
				return "";
			// When there is no "cmap" part, the part used is the first key the Hashtable
			// enumerates, in whatever order Hashtable gives.
			String part = parts.containsKey("cmap") ? "cmap" : (String)parts.keys().nextElement();
			ResourceReader rr = ps.getResourceReader(folderId, ri.getResourceId(), part);
			try {
				byte[] b = ps.readResourceBytes(rr.getTokenId());
				// The bytes are decoded as UTF-8; a missing body gives "".
				return (b == null) ? "" : new String(b, StandardCharsets.UTF_8);
			}
			finally {
				// The token is released even when reading fails.
				ps.releaseResourceToken(rr.getTokenId());
			}
		}
		catch (ResioXcp rx) {
			System.out.println("CMIndex::readContents: no text for " + ri + ": " + rx.getMessage());
			// Any store error leaves the resource indexed with empty contents instead of failing
			// the caller.
			return "";
		}
	}

	/** The ResourceInfos of the resources and folders held in the folder (the root when null), at any depth. */
	public static Vector getLocalResources(ObjectId folderId) {
		PrivServer ps = PrivServer.getPrivServer();
		Vector result = new Vector();
		Vector folders = new Vector();
		folders.add((folderId == null) ? ps.getRootFolderId() : folderId);
		try {
			// folders grows while it is walked, so each folder found is listed in turn after those
			// found before it.
			for (int i = 0; i < folders.size(); i++) {
				ObjectId fid = (ObjectId)folders.elementAt(i);
				Vector toc = ps.getFolderTOC(fid);
				for (int j = 0; j < toc.size(); j++) {
					// The TOC entry is cloned, so setting the cached ids changes only the copy.
					ResourceInfo ri = (ResourceInfo)((ResourceInfo)toc.elementAt(j)).clone();
					ri.setCachedServerId(ps.getServerId());
					ri.setCachedProjectId(fid);
					result.add(ri);
					if (ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
						folders.add(ri.getResourceId());
				}
			}
		}
		catch (ResioXcp | CloneNotSupportedException e) {
			// An error ends the walk, and whatever was gathered so far is returned.
			System.out.println("CMIndex::getLocalResources: " + e);
		}
		return result;
	}

	/** The stored values of the field, a document after another; ResioXcp 1 when the index can't be read. */
	public static Vector getFieldEntries(String field) throws ResioXcp {
		try {
			Vector values = new Vector();
			Vector docs = allDocuments();
			// Document.get gives null for a document without the field, so the result keeps one
			// entry per live document, in document order.
			for (int i = 0; i < docs.size(); i++)
				values.add(((Document)docs.elementAt(i)).get(field));
			return values;
		}
		catch (IOException ioe) {
			throw new ResioXcp(1, ioe);
		}
	}

	public static void dumpIndex() {
		try {
			Vector docs = allDocuments();
			for (int i = 0; i < docs.size(); i++) {
				Document d = (Document)docs.elementAt(i);
				System.out.println("rid " + d.get("rid") + " pid " + d.get("pid") + " sid " + d.get("sid") + " name " + d.get("name"));
			}
			System.out.println("CMIndex::dumpIndex: " + docs.size() + " documents");
		}
		catch (IOException ioe) {
			System.out.println("CMIndex::dumpIndex: " + ioe);
		}
	}

	private static Vector allDocuments() throws IOException {
		Vector docs = new Vector();
		DirectoryReader reader = openReader();
		try {
			Bits live = MultiBits.getLiveDocs(reader);
			StoredFields fields = reader.storedFields();
			for (int i = 0; i < reader.maxDoc(); i++) {
				// A null live set means nothing is deleted; otherwise, deleted slots below maxDoc
				// are skipped.
				if (live == null || live.get(i))
					docs.add(fields.document(i));
			}
		}
		finally {
			reader.close();
		}
		return docs;
	}

	public static ISRHClient getISForServer() {
		return FindIndexServers.getInstance().getClient();
	}

	public static ISRHClient getISClient() {
		// The feed's current client is preferred; without a feed, the client getISForServer gives
		// is used.
		return (_isf != null) ? _isf.getISClient() : getISForServer();
	}
}
