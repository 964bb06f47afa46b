/*
 * Turns a free-text query into a Lucene query and runs it against a reader opened for each call.
 * Only hits whose folder passes the access check for the given accounts are kept. buildQuery feeds
 * submitWildcardLocal, while findDocuments instead fetches every document holding one exact term.
 * The only state shared between calls is the static analyzer, and init must find CMIndex's index
 * file name set before a search.
 */
package nlk.indexer;

import java.io.IOException;
import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * Searches of the local index. A query is words that must all match, in the given field
 * or else in "name" or "contents"; a word with '*' or '?' is a wildcard. Hits are only
 * those in folders that the given accounts may "read". Each search reads the index as it
 * is at that moment.
 */
public class CMQuery
{
	/**
	 * Splits and lowercases the plain words in buildQuery; wildcard words never pass through it.
	 */
	private static Analyzer _analyzer = new StandardAnalyzer();

	/** Checks that there is an index to search. */
	public static void init() throws IOException {
		if (CMIndex._indexFileName == null)
			throw new IOException("CMQuery: the index is not open");
	}

	/** Searches hold nothing open between them, so there is nothing to release. */
	public static void close() {
	}

	/**
	 * At most max hits of the query that the accounts (a Vector of Vector(id, password))
	 * may read: ResourceSearchResults, or XML strings when xml is true.
	 */
	public static Vector submitWildcardLocal(String query, String field, int max, Vector accounts, boolean xml)
		throws IOException {
		Vector hits = new Vector();
		// A reader opened per call, so each search sees the index as it is now; the finally below
		// closes it even when the search or a stored field fails.
		DirectoryReader reader = CMIndex.openReader();
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			StoredFields fields = searcher.storedFields();
			// max caps the hits before the access check, so fewer may come back: with max 200 and
			// 30 of those in unreadable folders, 170 are returned.
			ScoreDoc[] docs = searcher.search(buildQuery(query, field), max).scoreDocs;
			for (int i = 0; i < docs.length; i++) {
				Document d = fields.document(docs[i].doc);
				ObjectId pid = new ObjectId(d.get("pid"));
				try {
					// A ResioXcp from the check drops this hit and moves on; null accounts are
					// passed as an empty Vector.
					NewCmapACLManager.checkPermission((accounts == null) ? new Vector() : accounts, "read", pid);
				}
				catch (ResioXcp rx) {
					continue;
				}
				if (xml) {
					// Every attribute goes through esc, so quotes or angle brackets in a name
					// can't break the element.
					hits.add("<hit sid=\"" + esc(d.get("sid")) + "\" pid=\"" + esc(d.get("pid")) + "\" rid=\""
						+ esc(d.get("rid")) + "\" name=\"" + esc(d.get("name")) + "\"/>");
				} else {
					hits.add(new ResourceSearchResult(new ObjectId(d.get("sid")), pid, new ObjectId(d.get("rid")), d.get("name")));
				}
			}
			System.out.println("CMQuery::submitWildcardLocal: " + hits.size() + " of " + docs.length + " hits readable for '" + query + "'");
		}
		finally {
			reader.close();
		}
		return hits;
	}

	/** The documents holding the term, or null when there are none. */
	public static Vector findDocuments(Term term) {
		Vector found = new Vector();
		try {
			DirectoryReader reader = CMIndex.openReader();
			try {
				IndexSearcher searcher = new IndexSearcher(reader);
				// Integer.MAX_VALUE asks for every matching document, not just a top few.
				ScoreDoc[] docs = searcher.search(new TermQuery(term), Integer.MAX_VALUE).scoreDocs;
				for (int i = 0; i < docs.length; i++)
					found.add(searcher.storedFields().document(docs[i].doc));
			}
			finally {
				reader.close();
			}
		}
		catch (IOException ioe) {
			System.out.println("CMQuery::findDocuments: " + ioe);
		}
		// Callers get null both when nothing matches and when the index couldn't be read.
		return found.isEmpty() ? null : found;
	}

	/** Each word must match the field, or "name" or "contents"; one with '*' or '?' is a wildcard. */
	public static Query buildQuery(String query, String field) throws IOException {
		String[] fields = (field == null) ? new String[] { "name", "contents" } : new String[] { field };
		BooleanQuery.Builder all = new BooleanQuery.Builder();
		// Trimming first stops leading blanks from giving an empty first word. An all-blank query
		// gives one empty word, which the analyzer turns into no terms, so the query has no
		// clauses and matches nothing.
		String[] words = query.trim().split("\\s+");
		for (int i = 0; i < words.length; i++) {
			boolean wild = words[i].indexOf('*') >= 0 || words[i].indexOf('?') >= 0;
			Vector terms = new Vector();
			if (wild) {
				// Wildcard words are only lowercased, so "Rep*" becomes "rep*" and keeps any
				// punctuation.
				terms.add(words[i].toLowerCase());
			} else {
				// One word can give several tokens; "foo-bar" gives "foo" and "bar", and each
				// becomes its own required clause.
				TokenStream ts = _analyzer.tokenStream("contents", words[i]);
				CharTermAttribute att = ts.addAttribute(CharTermAttribute.class);
				// reset, then end and close, is the order the TokenStream contract demands; a
				// stream left open makes the next tokenStream call on the shared analyzer fail.
				ts.reset();
				while (ts.incrementToken())
					terms.add(att.toString());
				ts.end();
				ts.close();
			}
			for (int j = 0; j < terms.size(); j++) {
				// Within a term any field may match, and across terms all must: "cat dog" with no
				// field gives (name:cat OR contents:cat) AND (name:dog OR contents:dog).
				BooleanQuery.Builder any = new BooleanQuery.Builder();
				for (int k = 0; k < fields.length; k++) {
					Term t = new Term(fields[k], (String)terms.elementAt(j));
					any.add(wild ? new WildcardQuery(t) : new TermQuery(t), BooleanClause.Occur.SHOULD);
				}
				all.add(any.build(), BooleanClause.Occur.MUST);
			}
		}
		return all.build();
	}

	private static String esc(String s) {
		// A missing field prints as "null"; "&" is replaced first so the entities added after it
		// aren't escaped again.
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
