/*
 * Runs a daemon loop that keeps an index server in step with this server's Lucene index. Each
 * round first asks the index server for the date of the last index it holds. Then, if the changed
 * flag is set, it reads every live document from the index directory and sends them all in one
 * request. The flag, the stop request and the client are shared with other threads under this
 * object's lock, and a wait on that lock paces the rounds. Nothing is sent until a caller sets the
 * flag or the index server reports holding no index.
 */
package nlk.IndexServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import nlk.indexer.CMIndex;
import nlk.indexer.IndexChangeService;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

/**
 * Feeds this server's index to an index server: sends all its documents when the index
 * has changed, at most once a period (minutes), and asks the index server each period
 * for the date of the last index it got, so an older one is sent again.
 */
public class IndexServerFeed extends Thread
{
	private String _hostname;
	private String _indexFileName;
	private String _serverId;
	private ISRHClient _isc;
	private long _periodMs;
	private IndexChangeService _ics;
	/**
	 * Set by other threads and by a failed send; read and cleared once per round.
	 */
	private boolean _indexChanged = false;
	private boolean _stop = false;
	private Date _lastUpdate = null;

	public IndexServerFeed(String hostname, String indexFileName, String serverId,
		ISRHClient isc, int timeoutMinutes, IndexChangeService ics) {
		super("IndexServerFeed-" + hostname);
		setDaemon(true);
		_hostname = hostname;
		_indexFileName = indexFileName;
		_serverId = serverId;
		_isc = isc;
		// Converts minutes to milliseconds with a floor of one second: 5 gives 300000 ms, while 0
		// or a negative value gives 1000 ms.
		_periodMs = Math.max(timeoutMinutes * 60000L, 1000);
		_ics = ics;
	}

	public synchronized void setIndexChanged(boolean changed) {
		_indexChanged = changed;
	}

	public synchronized ISRHClient getISClient() {
		return _isc;
	}

	public synchronized void setISClient(ISRHClient isc) {
		_isc = isc;
	}

	public synchronized void stopISF() {
		System.out.println("IndexServerFeed::stopISF: stopping the feed of " + _hostname);
		_stop = true;
		// Wakes the wait in run, so the loop sees _stop without sitting out the rest of the
		// period.
		notifyAll();
	}

	/** When the index was last sent, null before the first send. */
	public Date getLastUpdateTime() {
		return _lastUpdate;
	}

	public void run() {
		System.out.println("IndexServerFeed::run: feeding " + _indexFileName + " every " + _periodMs + " ms");
		while (true) {
			synchronized (this) {
				if (_stop)
					break;
			}
			checkDate();
			boolean changed;
			synchronized (this) {
				// The flag is read and cleared in one locked step, so a change reported while send
				// runs stays set for the next round.
				changed = _indexChanged;
				_indexChanged = false;
			}
			if (changed)
				send();
			synchronized (this) {
				try {
					if (!_stop)
						wait(_periodMs);
				}
				catch (InterruptedException ie) {
					// An interrupt ends the loop the same way a stop request does.
					_stop = true;
				}
			}
		}
		System.out.println("IndexServerFeed::run: stopped");
	}

	private void checkDate() {
		ISRHClient isc = getISClient();
		// No check is made before the first successful send of this feed, since only send sets
		// _lastUpdate.
		if (isc == null || _lastUpdate == null)
			return;
		try {
			Date isDate = isc.getIndexDate(_serverId);
			// A null date means the index server holds nothing for this server, so the whole index
			// is sent in the next round.
			if (isDate == null)
				setIndexChanged(true);
			else if (CMIndex._lastUpdate != null)
				_ics.handleSendIndex(isDate);
		}
		catch (IOException ioe) {
			System.out.println("IndexServerFeed::checkDate: " + ioe);
		}
	}

	private void send() {
		ISRHClient isc = getISClient();
		try {
			if (isc == null)
				throw new IOException("no index server");
			Vector docs = readIndex();
			isc.sendIndex(_serverId, docs);
			_lastUpdate = new Date();
			System.out.println("IndexServerFeed::send: sent " + docs.size() + " documents to " + isc._isHost);
		}
		catch (IOException ioe) {
			System.out.println("IndexServerFeed::send: " + ioe + ", will try again");
			// The flag is set again so that the next round retries the full send.
			setIndexChanged(true);
		}
	}

	private Vector readIndex() throws IOException {
		Vector docs = new Vector();
		// Opens its own reader on the directory, so it sees only what has been committed.
		try (FSDirectory dir = FSDirectory.open(Paths.get(_indexFileName));
			DirectoryReader reader = DirectoryReader.open(dir)) {
			Bits live = MultiBits.getLiveDocs(reader);
			StoredFields fields = reader.storedFields();
			for (int i = 0; i < reader.maxDoc(); i++) {
				// A null live-docs set means the index has no deletions.
				if (live != null && !live.get(i))
					continue;
				Document d = fields.document(i);
				Hashtable h = new Hashtable();
				for (IndexableField f : d.getFields()) {
					// Only fields with a stored string value go into the table; a repeated field
					// name keeps its last value.
					if (f.stringValue() != null)
						h.put(f.name(), f.stringValue());
				}
				docs.add(h);
			}
		}
		return docs;
	}
}
