/*
 * Pairs a token id with a part length; CMIndex passes the token to readResourceBytes and then to
 * releaseResourceToken.
 */
package nlk.base;

import java.io.Serializable;

/**
 * What a client reads a resource part through: the id of the server's token and the
 * length of the part.
 */
public class ResourceReader implements Serializable
{
	private ObjectId _tokenId;
	private long _length;

	public ResourceReader(ObjectId tokenId, long length) {
		_tokenId = tokenId;
		_length = length;
	}

	public ObjectId getTokenId() { return _tokenId; }
	public long getLength() { return _length; }
}
