/*
 * Keeps a read position in one part file and reopens the file for every read or write, so no file
 * handle outlives a call. A read goes on from where the last read ended, while a write goes to the
 * offset given.
 */
package nlk.resio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

/**
 * A client's open access to a part of a resource, named by a token id: reads go on from
 * where the last read ended; writes go at the offset given.
 */
public class ResourceToken
{
	private ObjectId _folderId;
	private ObjectId _resourceId;
	private String _partName;
	private File _file;
	private long _position = 0;

	public ResourceToken(ObjectId folderId, ObjectId resourceId, String partName, File file) {
		_folderId = folderId;
		_resourceId = resourceId;
		_partName = partName;
		_file = file;
	}

	public String getPartName() { return _partName; }
	public ObjectId getFolderId() { return _folderId; }
	public ObjectId getResourceId() { return _resourceId; }

	public long getLength() { return _file.length(); }

	/** Up to len bytes on from the last read; len < 0 reads the rest. */
	public synchronized byte[] read(int len) throws ResioXcp {
		try {
			RandomAccessFile f = new RandomAccessFile(_file, "r");
			try {
				// Clamped at zero in case the file shrank below the position. For a 10-byte file
				// at position 6, read(8) returns 4 bytes and leaves the position at 10; the next
				// read returns an empty array.
				long left = Math.max(0, f.length() - _position);
				byte[] b = new byte[(int)((len < 0) ? left : Math.min(len, left))];
				f.seek(_position);
				f.readFully(b);
				_position += b.length;
				return b;
			}
			finally {
				f.close();
			}
		}
		catch (IOException e) {
			throw new ResioXcp(1, e);
		}
	}

	/** Writes len bytes of b at the offset of the part. */
	public synchronized void write(byte[] b, int offset, int len) throws ResioXcp {
		try {
			RandomAccessFile f = new RandomAccessFile(_file, "rw");
			try {
				// A write doesn't move the read position, and seeking past the end makes the write
				// extend the file.
				f.seek(offset);
				f.write(b, 0, len);
			}
			finally {
				f.close();
			}
		}
		catch (IOException e) {
			throw new ResioXcp(1, e);
		}
	}
}
