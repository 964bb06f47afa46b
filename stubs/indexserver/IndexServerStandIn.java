package indexserver;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.indexer.CMQuery;
import nlk.indexer.ResourceSearchResult;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.FSDirectory;

/**
 * Stand-in for the index server, written from its callers only (ISRHClient, IndexServerFeed).
 * A small separate program: java indexserver.IndexServerStandIn <port> <directory>.
 * It keeps the index each feed sends it, per server id, as a Lucene index under the directory,
 * and answers wildcard queries over "name" and "contents" of all of them with
 * ResourceSearchResults. One request per connection: a serialized Hashtable with "function"
 * (ping, index: "sid" "docs", date: "sid", query: "query") in, one serialized answer out
 * (an exception when the request failed).
 */
public class IndexServerStandIn extends Thread
{
	private ServerSocket _serverSocket;
	private File _directory;
	private StandardAnalyzer _analyzer = new StandardAnalyzer();

	public IndexServerStandIn(int port, File directory) throws IOException {
		super("IndexServerStandIn");
		_directory = directory;
		_directory.mkdirs();
		_serverSocket = new ServerSocket(port);
	}

	public int getPort() {
		return _serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		_serverSocket.close();
	}

	public void run() {
		System.out.println("IndexServerStandIn: serving " + _directory + " on port " + getPort());
		while (!_serverSocket.isClosed()) {
			try (Socket s = _serverSocket.accept()) {
				s.setSoTimeout(60000);
				Hashtable request = (Hashtable)new ObjectInputStream(s.getInputStream()).readObject();
				Object answer = answer(request);
				ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
				out.writeObject(answer);
				out.flush();
			}
			catch (Exception e) {
				if (!_serverSocket.isClosed())
					System.out.println("IndexServerStandIn: " + e);
			}
		}
	}

	private Object answer(Hashtable request) {
		String function = (String)request.get("function");
		String sid = (String)request.get("sid");
		System.out.println("IndexServerStandIn: " + function + (sid == null ? "" : " from " + sid));
		try {
			if ("ping".equals(function))
				return "pong";
			else if ("index".equals(function))
				return store(sid, (Vector)request.get("docs"));
			else if ("date".equals(function))
				return date(sid);
			else if ("query".equals(function))
				return query((String)request.get("query"));
			return new IOException("Unknown function " + function);
		}
		catch (Exception e) {
			return e;
		}
	}

	private File indexDir(String sid) {
		return new File(_directory, sid.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	/** Replaces the server's index with the documents sent; returns the date it was taken. */
	private Date store(String sid, Vector docs) throws IOException {
		Date now = new Date();
		IndexWriterConfig config = new IndexWriterConfig(_analyzer);
		config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		try (IndexWriter w = new IndexWriter(FSDirectory.open(indexDir(sid).toPath()), config)) {
			for (int i = 0; i < docs.size(); i++) {
				Hashtable h = (Hashtable)docs.get(i);
				Document d = new Document();
				for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
					String field = (String)e.nextElement();
					String value = (String)h.get(field);
					if (field.equals("name") || field.equals("contents"))
						d.add(new TextField(field, value, Field.Store.YES));
					else
						d.add(new StringField(field, value, Field.Store.YES));
				}
				w.addDocument(d);
			}
			w.setLiveCommitData(Map.of("date", "" + now.getTime()).entrySet());
			w.commit();
		}
		System.out.println("IndexServerStandIn: keeps " + docs.size() + " documents of " + sid);
		return now;
	}

	private Date date(String sid) throws IOException {
		File dir = indexDir(sid);
		if (!dir.isDirectory())
			return null;
		try (FSDirectory fsd = FSDirectory.open(dir.toPath()); DirectoryReader r = DirectoryReader.open(fsd)) {
			return new Date(Long.parseLong(r.getIndexCommit().getUserData().get("date")));
		}
	}

	/** As the server's own search (CMQuery), over the indexes of all servers. */
	private Vector query(String query) throws IOException {
		Query q = CMQuery.buildQuery(query, null);
		Vector hits = new Vector();
		File[] dirs = _directory.listFiles(File::isDirectory);
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			try (FSDirectory fsd = FSDirectory.open(dirs[i].toPath()); DirectoryReader r = DirectoryReader.open(fsd)) {
				IndexSearcher searcher = new IndexSearcher(r);
				for (ScoreDoc sd : searcher.search(q, 200).scoreDocs) {
					Document d = searcher.storedFields().document(sd.doc);
					hits.add(new ResourceSearchResult(new ObjectId(d.get("sid")),
						d.get("pid") == null ? null : new ObjectId(d.get("pid")),
						new ObjectId(d.get("rid")), d.get("name")));
				}
			}
		}
		System.out.println("IndexServerStandIn: " + hits.size() + " hits for " + query);
		return hits;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.out.println("usage: IndexServerStandIn <port> <directory>");
			System.exit(1);
		}
		new IndexServerStandIn(Integer.parseInt(args[0]), new File(args[1])).start();
	}
}
