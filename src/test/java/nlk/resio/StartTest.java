/*
 * Starts a TestServer with no settings and records the root folder id and the PrivServer's server
 * id. It checks that an unknown function, an unknown service and a bare ServiceRequestEvt are each
 * answered with an exception while serving goes on. It then restarts and expects both ids
 * unchanged.
 */
package nlk.resio;

import static org.junit.Assert.*;

import edu.uwf.server.ServiceServer;
import edu.uwf.server.exception.ServiceXcp;
import nlk.TestServer;
import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.resio.ResioXcp;
import org.junit.Test;

/** The start: the root folder and server id made once and kept, errors answered and serving going on. */
public class StartTest
{
	@Test public void rootKeptAcrossRestart() throws Exception {
		TestServer ts = new TestServer(null, null);
		ObjectId root = (ObjectId)ts.call(null, null, "getRootFolderId");
		ObjectId sid = PrivServer.getPrivServer().getServerId();
		assertEquals(49, ((ResioXcp)ts.call(null, null, "noSuchFunction")).getCode());
		// This overload names the service; an unknown one must be answered with some Exception
		// rather than a result.
		assertTrue(ts.call(null, null, (ObjectId)null, "NoSuchService", "getRootFolderId") instanceof Exception);
		ServiceRequestRepEvt rep = (ServiceRequestRepEvt)ServiceServer.request("localhost", ts._server.getPort(), "Resource",
			new ServiceRequest("Resource", new ServiceRequestEvt("anything")));
		// A raw request for a ServiceRequestEvt is answered with a reply whose _exception holds
		// the ServiceXcp.
		assertTrue(rep._exception instanceof ServiceXcp);
		ts.restart();
		assertEquals(root, ts.call(null, null, "getRootFolderId"));
		assertEquals(sid, PrivServer.getPrivServer().getServerId());
		ts._server.close();
	}
}
