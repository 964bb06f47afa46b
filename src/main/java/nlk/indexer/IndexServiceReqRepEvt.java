/*
 * Carries the function it answers along with a public list of hits.
 */
package nlk.indexer;

import java.util.Vector;

import nlk.event.serviceRequest.ServiceRequestRepEvt;

/**
 * The reply to an IndexServiceReqEvt: the hits of the query, or the exception.
 */
public class IndexServiceReqRepEvt extends ServiceRequestRepEvt
{
	/**
	 * Null until the replier sets it.
	 */
	public Vector _hits = null;
	private String _function;

	public IndexServiceReqRepEvt() {
	}

	public IndexServiceReqRepEvt(String function) {
		_function = function;
	}

	public String getFunction() { return _function; }
}
