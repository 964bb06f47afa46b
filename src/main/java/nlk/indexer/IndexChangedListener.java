/*
 * Each event handler queues index work, and most also raise rule conditions at once on the
 * caller's thread, so rules may fire before the index shows the change. Index jobs go into one
 * queue that pool tasks drain in order, one job at a time. A job marks the index changed through
 * IndexChangeService only when it succeeds. Reads change nothing, and info changes reindex without
 * raising a condition.
 */
package nlk.indexer;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;

/**
 * Hears PrivServer's resource events: keeps the index current (the index work runs on the
 * thread pool, in the order the events came) and raises the rule conditions "added",
 * "modified", "replaced", "deleted" and "moved" on the resource and its folder.
 */
public class IndexChangedListener
{
	private IndexChangeService _ics;
	private ThreadPool _pool;
	/**
	 * FIFO of index jobs, filled by submit and emptied by runJobs.
	 */
	private Vector _jobs = new Vector();

	public IndexChangedListener(IndexChangeService ics, ThreadPool pool) {
		_ics = ics;
		// A null pool falls back to IndexChangeService's shared pool.
		_pool = (pool == null) ? IndexChangeService._pool : pool;
	}

	public void resourceAdded(ObjectId serverId, ObjectId folderId, ObjectId rid, Hashtable h) {
		reindex(folderId, rid);
		raise("added", rid, folderId, null);
	}

	public void resourceModified(ObjectId serverId, ObjectId folderId, ObjectId rid, Hashtable h) {
		reindex(folderId, rid);
		raise("modified", rid, folderId, null);
	}

	public void resourceReplaced(ObjectId serverId, ObjectId folderId, ObjectId rid, Hashtable h) {
		reindex(folderId, rid);
		raise("replaced", rid, folderId, null);
	}

	/** A rename or another change of the resource's information. */
	public void resourceInfoChanged(ObjectId serverId, ObjectId folderId, ObjectId rid, Hashtable h) {
		reindex(folderId, rid);
	}

	public void resourceRead(ObjectId serverId, ObjectId folderId, ObjectId rid, Hashtable h) {
	}

	public void resourceMoved(ObjectId serverId, ObjectId srcFolderId, ObjectId dstFolderId, ObjectId rid, Hashtable h) {
		// The moved resource is indexed under its new folder, and both folders get the "moved"
		// condition.
		reindex(dstFolderId, rid);
		raise("moved", rid, srcFolderId, dstFolderId);
	}

	/** A deleted folder takes the documents of all it held with it. */
	public void resourceDeleted(final ObjectId serverId, final ObjectId folderId, final ObjectId rid, Hashtable h) {
		submit(new Runnable() {
			public void run() {
				try {
					CMIndex.deleteResource(rid);
					// Reached only when the removal didn't throw.
					_ics.setIndexChanged();
				}
				catch (Exception e) {
					System.out.println("IndexChangedListener: could not remove " + rid + ": " + e);
				}
			}
		});
		raise("deleted", rid, folderId, null);
	}

	private void reindex(final ObjectId folderId, final ObjectId rid) {
		submit(new Runnable() {
			public void run() {
				try {
					// Only a true result from indexResource marks the index changed.
					if (CMIndex.indexResource(folderId, rid))
						_ics.setIndexChanged();
				}
				catch (Exception e) {
					System.out.println("IndexChangedListener: could not index " + rid + ": " + e);
				}
			}
		});
	}

	private void raise(String condition, ObjectId rid, ObjectId folderId, ObjectId otherFolderId) {
		// Without a rule set no condition is raised at all.
		if (_ics.getRuleSet() == null)
			return;
		RuleJustification j = new RuleJustification(rid, condition + " " + rid + " in folder " + folderId);
		// Raises on the resource and on each non-null folder, so a move raises "moved" three times
		// and an add raises "added" twice.
		ObjectId[] ids = { rid, folderId, otherFolderId };
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != null)
				_ics.handleCondition(ids[i], condition, j);
		}
	}

	/** Queues the job; the pool runs the queued jobs one at a time, first come first done. */
	private void submit(Runnable job) {
		_jobs.add(job);
		// Every submit schedules one drain task. Since runJobs is synchronized, the first task to
		// run empties the queue and later ones find it empty: three quick events give three tasks,
		// and whichever runs first does all three jobs in order.
		_pool.execute(new Runnable() {
			public void run() {
				runJobs();
			}
		});
	}

	private synchronized void runJobs() {
		while (!_jobs.isEmpty())
			((Runnable)_jobs.remove(0)).run();
	}
}
