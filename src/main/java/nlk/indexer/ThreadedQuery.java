/*
 * One thread per connection takes a single request, runs it through CMQuery's local search and
 * answers with one object before closing the socket. Any failure is logged, and the socket is
 * closed with no reply.
 */
package nlk.indexer;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * Serves a raw connection to the index change service: reads a query (a String, or an
 * IndexServiceReqEvt whose "accountlist" gives the accounts), writes back the Vector of
 * hits (ResourceSearchResults) and closes the connection.
 */
public class ThreadedQuery extends Thread
{
	private Socket _socket;

	public ThreadedQuery(Socket socket, int number) {
		super("ThreadedQuery-" + number);
		_socket = socket;
	}

	public void run() {
		try {
			// Writing and flushing the stream header before reading keeps both ends from blocking
			// in the ObjectInputStream constructor, which waits for the peer's header.
			ObjectOutputStream out = new ObjectOutputStream(_socket.getOutputStream());
			out.flush();
			Object request = new ObjectInputStream(_socket.getInputStream()).readObject();
			String query;
			Vector accounts = null;
			if (request instanceof IndexServiceReqEvt) {
				query = ((IndexServiceReqEvt)request).getQueryStr();
				// A missing account list stays null, which CMQuery treats as no accounts.
				accounts = (Vector)((IndexServiceReqEvt)request).get("accountlist");
			} else {
				// Any other type fails the cast, and the client gets no reply.
				query = (String)request;
			}
			System.out.println(getName() + ": query '" + query + "'");
			Vector hits;
			try {
				CMQuery.init();
				// At most 200 hits, searched in name and contents.
				hits = CMQuery.submitWildcardLocal(query, null, 200, accounts, false);
			}
			finally {
				CMQuery.close();
			}
			out.writeObject(hits);
			out.flush();
		}
		catch (Exception e) {
			System.out.println(getName() + ": " + e);
		}
		finally {
			try {
				_socket.close();
			}
			catch (Exception e) {
			}
		}
	}
}
