package edu.uwf.io;

import java.net.Socket;

/**
 * Stand-in for the service framework's connection helper: the socket of a raw
 * connection that the framework hands to a service.
 */
public class CommHelper
{
	private Socket _socket;

	public CommHelper(Socket socket) {
		_socket = socket;
	}

	public Socket getSocket() { return _socket; }
}
