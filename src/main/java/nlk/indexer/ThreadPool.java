/*
 * Takes jobs through execute and reports a one-line status from getStats.
 */
package nlk.indexer;

/**
 * A pool of threads that runs jobs.
 */
public interface ThreadPool
{
	public void execute(Runnable job);

	public String getStats();
}
