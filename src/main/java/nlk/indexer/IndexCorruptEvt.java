/*
 * Keeps the path of the unreadable index beside the cause, whose text also goes into the message.
 */
package nlk.indexer;

/**
 * Raised when the index at a path can't be read.
 */
public class IndexCorruptEvt extends Exception
{
	private String _indexPath;

	public IndexCorruptEvt(String indexPath, Throwable cause) {
		super("The index at " + indexPath + " can't be read: " + cause, cause);
		_indexPath = indexPath;
	}

	public String getIndexPath() {
		return _indexPath;
	}
}
