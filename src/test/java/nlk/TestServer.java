/*
 * Starts the server on a fresh temporary directory holding server.properties and
 * accounts.properties, and talks to it as a client does. call builds a Hashtable param with
 * "function.name" and the given pairs, wraps it in a ServiceRequest with user, password and client
 * id, and sends it with ServiceServer.request. restart closes the server and starts a new one on
 * the same directory, so anything stored there is seen again.
 */
package nlk;

import edu.uwf.server.ServiceServer;

import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.resio.PrivServer;
import nlk.resio.ServiceRequest;

/** Starts the server on a working directory and sends it requests over TCP, as a client does. */
public class TestServer
{
	public File _dir;
	public ServiceServer _server;

	/** A new working directory holding the given settings and accounts ("id=password" lines). */
	public TestServer(String settings, String accounts) throws Exception {
		_dir = Files.createTempDirectory("nlk").toFile();
		write("server.properties", settings);
		write("accounts.properties", accounts);
		start();
	}

	public void write(String name, String text) throws Exception {
		FileWriter w = new FileWriter(new File(_dir, name));
		// Null text writes an empty file.
		w.write(text == null ? "" : text);
		w.close();
	}

	public void start() throws Exception {
		// Every request reads the port from _server, so a restart that gets a new port needs no
		// other change.
		_server = PrivServer.start(_dir.getPath(), 0);
	}

	public void restart() throws Exception {
		_server.close();
		start();
	}

	/** Sends the function with key/value pairs to service "Resource" as the given user. */
	public Serializable call(String user, String password, String function, Object... keysValues) throws Exception {
		return call(user, password, null, "Resource", function, keysValues);
	}

	public Serializable call(String user, String password, ObjectId clientId, String service,
		String function, Object... keysValues) throws Exception {
		Hashtable h = new Hashtable();
		h.put("function.name", function);
		// Keys and values alternate. An odd count throws on the last key, and a null value throws
		// from Hashtable.put, which is why IndexTest drops a null ACL pair before calling.
		for (int i = 0; i < keysValues.length; i += 2)
			h.put(keysValues[i], keysValues[i + 1]);
		ServiceRequest sr = new ServiceRequest(service, h);
		// With no user, neither user.id nor password is set. A user with a null password sets only
		// user.id, because ServiceRequest.put drops nulls.
		if (user != null) {
			sr.put("user.id", user);
			sr.put("password", password);
		}
		if (clientId != null)
			sr.put("client.id", clientId);
		return ServiceServer.request("localhost", _server.getPort(), service, sr);
	}
}
