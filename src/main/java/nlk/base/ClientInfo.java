/*
 * Carries the client's self-description as given; toString returns it unchanged, null included.
 */
package nlk.base;

import java.io.Serializable;

/**
 * What a client says of itself in a request's "client.info".
 */
public class ClientInfo implements Serializable
{
	private String _info;

	public ClientInfo(String info) {
		_info = info;
	}

	public String toString() { return _info; }
}
