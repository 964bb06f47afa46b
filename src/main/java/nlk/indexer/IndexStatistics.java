/*
 * gatherStatistics opens the directory and a reader just long enough to fill the fields. report
 * prints whatever the last gather left, or zeros before any gather.
 */
package nlk.indexer;

import java.nio.file.Paths;
import java.util.Vector;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.store.FSDirectory;

/**
 * Statistics of the index in a directory: documents, deleted ones, segments, fields and size.
 */
public class IndexStatistics
{
	private String _indexFileName;
	private int _numDocs;
	private int _numDeleted;
	private int _numSegments;
	private long _size;
	private Vector _fields = new Vector();

	public IndexStatistics(String indexFileName) {
		_indexFileName = indexFileName;
	}

	public void gatherStatistics() throws IndexCorruptEvt {
		// Try-with-resources closes the reader and then the directory, also on failure.
		try (FSDirectory dir = FSDirectory.open(Paths.get(_indexFileName));
			DirectoryReader reader = DirectoryReader.open(dir)) {
			_numDocs = reader.numDocs();
			_numDeleted = reader.numDeletedDocs();
			// Each leaf reader is one segment.
			_numSegments = reader.leaves().size();
			_fields.clear();
			// Merged over all segments, so each field name appears once.
			for (FieldInfo fi : FieldInfos.getMergedFieldInfos(reader))
				_fields.add(fi.name);
			_size = 0;
			// Counts every file the directory lists.
			for (String file : dir.listAll())
				_size += dir.fileLength(file);
		}
		catch (Exception e) {
			// Any failure becomes IndexCorruptEvt; counts set before the failure are kept.
			throw new IndexCorruptEvt(_indexFileName, e);
		}
	}

	public String report() {
		return "Index " + _indexFileName + ": " + _numDocs + " documents, " + _numDeleted + " deleted, "
			+ _numSegments + " segments, " + _size + " bytes, fields " + _fields;
	}
}
