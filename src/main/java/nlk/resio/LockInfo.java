/*
 * Holds only the client id, which stays null until the server sets it, and prints it for logs.
 */
package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * Who holds an edit lock: the client sends one with its lock request and the server
 * sets the request's client id into it.
 */
public class LockInfo implements Serializable
{
	private ObjectId _clientId;

	public void setClientId(ObjectId clientId) { _clientId = clientId; }
	public ObjectId getClientId() { return _clientId; }

	public String toString() { return "LockInfo(client " + _clientId + ")"; }
}
