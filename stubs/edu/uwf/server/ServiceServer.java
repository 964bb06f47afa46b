package edu.uwf.server;

import edu.uwf.io.CommHelper;
import edu.uwf.server.exception.ServiceXcp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Stand-in for the service framework's server: serves services over TCP, one request
 * per connection. The client writes the service name (writeUTF) and whether it wants a
 * raw connection (writeBoolean). A raw connection is handed to the service's
 * handleRequest; else the client writes one serialized request and reads back the
 * serialized result of the service's requestToService.
 */
public class ServiceServer extends Thread
{
	private ServerSocket _serverSocket;
	private Hashtable _services = new Hashtable();

	public ServiceServer(int port) throws IOException {
		super("ServiceServer");
		_serverSocket = new ServerSocket(port);
	}

	public void addService(Service service) {
		_services.put(service.getServiceName(), service);
	}

	public int getPort() {
		return _serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		_serverSocket.close();
	}

	public void run() {
		System.out.println("ServiceServer: serving on port " + getPort());
		while (!_serverSocket.isClosed()) {
			try {
				final Socket s = _serverSocket.accept();
				new Thread("ServiceServer-connection") {
					public void run() { serve(s); }
				}.start();
			}
			catch (IOException ioe) {
				if (!_serverSocket.isClosed())
					ioe.printStackTrace();
			}
		}
	}

	private void serve(Socket s) {
		boolean raw = false;
		try {
			DataInputStream din = new DataInputStream(s.getInputStream());
			String name = din.readUTF();
			raw = din.readBoolean();
			Service service = (Service)_services.get(name);
			boolean local = s.getInetAddress().isLoopbackAddress();
			if (raw && service != null) {
				service.handleRequest(new CommHelper(s), local);
				return;
			}
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			Serializable result;
			if (raw) {
				result = new ServiceXcp(1, "No such service: " + name);
			} else {
				Object request = new ObjectInputStream(s.getInputStream()).readObject();
				result = (service == null) ? new ServiceXcp(1, "No such service: " + name)
					: service.requestToService((Serializable)request, local);
			}
			out.writeObject(result);
			out.flush();
		}
		catch (Exception e) {
			System.out.println("ServiceServer: " + e);
		}
		finally {
			if (!raw) {
				try { s.close(); } catch (IOException ioe) {}
			}
		}
	}

	/** Sends one request to the named service and returns its result. */
	public static Serializable request(String host, int port, String service, Serializable request)
		throws IOException, ClassNotFoundException {
		Socket s = connect(host, port, service, false);
		try {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeObject(request);
			out.flush();
			return (Serializable)new ObjectInputStream(s.getInputStream()).readObject();
		}
		finally {
			s.close();
		}
	}

	/** Opens a connection to the named service; a raw one is the service's to serve. */
	public static Socket connect(String host, int port, String service, boolean raw) throws IOException {
		Socket s = new Socket(host, port);
		DataOutputStream dout = new DataOutputStream(s.getOutputStream());
		dout.writeUTF(service);
		dout.writeBoolean(raw);
		dout.flush();
		return s;
	}
}
