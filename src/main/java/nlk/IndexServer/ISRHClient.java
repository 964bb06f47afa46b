/*
 * Talks to an index server over a new socket for each call. Each public method builds a Hashtable
 * whose "function" key names the operation and adds its arguments. It then passes the table to
 * request(Hashtable), which sends it serialized and returns the single answer cast to the type the
 * operation expects. An answer that is itself an Exception reaches the caller as an IOException
 * with that exception as cause. No connection is kept between calls; the only state is the target
 * address and a flag that a successful ping sets.
 */
package nlk.IndexServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A client of an index server. One request per connection: a serialized Hashtable
 * ("function" = ping, index, date or query, with its keys) goes out, one serialized
 * answer comes back; an exception answered is thrown as an IOException.
 */
public class ISRHClient
{
	/**
	 * Holds "host:port", used to name the server in error messages and logs.
	 */
	public String _isHost;
	private String _host;
	private int _port;
	private boolean _connected = false;

	public ISRHClient(String host, int port) {
		_host = host;
		_port = port;
		_isHost = host + ":" + port;
	}

	/** Asks the index server whether it answers. */
	public void init() throws IOException {
		// Cleared first so that a failed ping, which throws out of the next line, leaves the
		// client marked as not connected.
		_connected = false;
		request(request("ping"));
		_connected = true;
	}

	public boolean connected() {
		return _connected;
	}

	/** The SearchResults of the query over all the indexes the index server keeps. */
	public Vector query(String query) throws IOException {
		Hashtable h = request("query");
		h.put("query", query);
		return (Vector)request(h);
	}

	/** Sends a server's index (its documents, each a Hashtable field -> value); returns the date it was taken. */
	public Date sendIndex(String serverId, Vector docs) throws IOException {
		Hashtable h = request("index");
		h.put("sid", serverId);
		h.put("docs", docs);
		return (Date)request(h);
	}

	/** The date of the last index the index server got from that server, null when none. */
	public Date getIndexDate(String serverId) throws IOException {
		Hashtable h = request("date");
		h.put("sid", serverId);
		return (Date)request(h);
	}

	private Hashtable request(String function) {
		Hashtable h = new Hashtable();
		h.put("function", function);
		return h;
	}

	private Object request(Hashtable h) throws IOException {
		Socket s = new Socket();
		try {
			// The connect gives up after 2 seconds; after that, each read waits at most 60
			// seconds.
			s.connect(new InetSocketAddress(_host, _port), 2000);
			s.setSoTimeout(60000);
			// The output stream is created and flushed before the input stream is opened, because
			// an ObjectInputStream constructor blocks until it has read the peer's stream header.
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeObject(h);
			out.flush();
			Object answer = new ObjectInputStream(s.getInputStream()).readObject();
			if (answer instanceof Exception)
				throw new IOException("Index server " + _isHost + ": " + answer, (Exception)answer);
			return answer;
		}
		catch (ClassNotFoundException cnfe) {
			throw new IOException(cnfe);
		}
		finally {
			s.close();
		}
	}
}
