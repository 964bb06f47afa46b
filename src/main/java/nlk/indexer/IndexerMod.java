/*
 * Holds one eagerly built instance and the listeners added to it, in the order they were added.
 */
package nlk.indexer;

import java.util.Vector;

/**
 * The local indexer: the listeners that keep this server's own index current. A server
 * that feeds a remote index server registers none.
 */
public class IndexerMod
{
	private static IndexerMod _indexerMod = new IndexerMod();
	private Vector _listeners = new Vector();

	public static IndexerMod getIndexerMod() {
		return _indexerMod;
	}

	public void addListener(IndexChangedListener l) {
		System.out.println("IndexerMod::addListener: " + l);
		// A plain Vector add, so the same listener can be added twice.
		_listeners.add(l);
	}
}
