/*
 * Checks accounts, folder ACLs and password mail against a started server that sends mail to a
 * GreenMail SMTP server. Each test gets a new server with two accounts, the root folder id, and a
 * new mail server, all stopped afterwards. setAcl gives the root its own ProjectAclInfo. The tests
 * then read it back, combine it with new ACLs, and call as different users, checking results and
 * the ResioXcp codes returned as values.
 */
package nlk.acl;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import edu.uwf.server.ServiceServer;

import java.io.Serializable;
import java.net.ServerSocket;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Vector;

import nlk.TestServer;
import nlk.acl.directory.SearchFilter;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.resio.EffectivePermissions;
import nlk.resio.ServiceRequest;
import nlk.resio.ServiceResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Accounts, ACL functions and password mail, through the started server and a GreenMail SMTP server. */
public class AclTest
{
	TestServer _ts;
	GreenMail _mail;
	ObjectId _root;

	@Before public void start() throws Exception {
		// A ServerSocket on port 0 gets a free port from the system. It is closed again so that
		// GreenMail can bind the port, and the same number goes into mail.smtp.port.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		_mail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		_mail.start();
		_ts = new TestServer("mail.smtp.host=localhost\nmail.smtp.port=" + port + "\n", "admin=pw\nbob=bpw\n");
		// Asked anonymously, before any ACL is set.
		_root = (ObjectId)_ts.call(null, null, "getRootFolderId");
	}

	/** The root's own ACL: account guest (read), admin administrator, manager mgr@localhost. */
	void setAcl() throws Exception {
		ProjectAclInfo info = new ProjectAclInfo();
		info.addAccount("guest", "gpw");
		info.addPermission("read", "guest");
		info.addPermission("administrator", "admin");
		info.setAccountManagerEmail("mgr@localhost");
		assertEquals(Boolean.TRUE, _ts.call("admin", "pw", "setProjectAclInfo", "folder.id", _root, "project.acl.info", info));
	}

	@After public void stop() throws Exception { _ts._server.close(); _mail.stop(); }

	/**
	 * A failed call comes back as a ResioXcp return value rather than being thrown, so tests cast
	 * it and compare its code.
	 */
	int code(Serializable o) { return ((ResioXcp)o).getCode(); }

	/**
	 * Builds the same request as TestServer.call made as admin, but with developer client version
	 * 2, so the server treats it as an older client.
	 */
	Serializable asVersion2(String f, Object... kv) throws Exception {
		Hashtable h = new Hashtable();
		h.put("function.name", f);
		for (int i = 0; i < kv.length; i += 2)
			h.put(kv[i], kv[i + 1]);
		ServiceRequest sr = new ServiceRequest("Resource", h);
		sr.put("user.id", "admin");
		sr.put("password", "pw");
		sr.setDeveloperClientVersion(2);
		return ServiceServer.request("localhost", _ts._server.getPort(), "Resource", sr);
	}

	@Test public void accountsAndPrincipals() throws Exception {
		// With no ACL on the root, an anonymous caller can list it.
		assertTrue(_ts.call(null, null, "getFolderTOC", "folder.id", _root) instanceof Vector);
		assertEquals("bob", ((Principal)_ts.call(null, null, "authenticateUser", "account", "bob", "password", "bpw")).getName());
		// A wrong password and a missing password both give code 57. getPrincipal gives 56 for an
		// unknown name and 55 when the caller's own password is wrong.
		assertEquals(57, code(_ts.call(null, null, "authenticateUser", "account", "bob", "password", "x")));
		assertEquals(57, code(_ts.call(null, null, "authenticateUser", "account", "bob")));
		assertEquals("admin", ((Principal)_ts.call("bob", "bpw", "getPrincipal", "user.friendly.name", "admin")).getName());
		assertEquals(56, code(_ts.call("bob", "bpw", "getPrincipal", "user.friendly.name", "zed")));
		assertEquals(55, code(_ts.call("bob", "x", "getPrincipal", "user.friendly.name", "admin")));
		// Of the two account names, only one contains "o", so exactly one Principal comes back.
		Vector v = (Vector)_ts.call("bob", "bpw", "getPrincipals", "search.filter", new SearchFilter("*o*"));
		assertEquals(1, v.size());
		assertEquals("bob", ((Principal)v.elementAt(0)).getName());
	}

	@Test public void folderAccountsAndPermissions() throws Exception {
		setAcl();
		// Once the root has its ACL, the folder account it added can read. The server account
		// holding no permission, and an anonymous caller, get 55.
		assertTrue(_ts.call("guest", "gpw", "getFolderTOC", "folder.id", _root) instanceof Vector);
		assertEquals(55, code(_ts.call("bob", "bpw", "getFolderTOC", "folder.id", _root)));
		assertEquals(55, code(_ts.call(null, null, "getFolderTOC", "folder.id", _root)));
		ProjectAclInfo got = (ProjectAclInfo)_ts.call("admin", "pw", "getProjectAclInfo", "folder.id", _root);
		// A folder account's password is answered as an empty string.
		assertEquals("", got.getAccountPassword("guest"));
		ServiceResponse r = (ServiceResponse)_ts.call("admin", "pw", "getProjectACL", "folder.id", _root);
		assertEquals("admin", r.getPrincipal().getName());
		ProjectAclInfo mine = new ProjectAclInfo();
		mine.addPermission("annotate", "bob");
		// The effective ACL for a new folder keeps the new ACL's annotate list and the root's read
		// list.
		EffectivePermissions ep = (EffectivePermissions)_ts.call("admin", "pw", "getEffectivePermissionsForNewFolder", "folder.id", _root, "project.acl.info", mine);
		assertEquals("[bob]", ep._projectAclInfo.getPermission("annotate").toString());
		assertEquals("[guest]", ep._projectAclInfo.getPermission("read").toString());
		assertEquals(55, code(_ts.call("guest", "gpw", "getEffectivePermissionsForNewFolder", "folder.id", _root)));
		mine.addAccount("x", "xpw");
		// With an account added to the same ACL, getEffectivePermissions answers that account's
		// password blank and read as [*], unlike the new-folder call above.
		ep = (EffectivePermissions)_ts.call("admin", "pw", "getEffectivePermissions", "folder.id", _root, "project.acl.info", mine);
		assertEquals("", ep._projectAclInfo.getAccountPassword("x"));
		assertEquals("[*]", ep._projectAclInfo.getPermission("read").toString());
		assertEquals(55, code(_ts.call("bob", "bpw", "getEffectivePermissions", "folder.id", _root)));
		// The default ACL grants read to "*". The folder account may fetch it; the server account
		// without permission gets 55.
		assertTrue(((ProjectAclInfo)_ts.call("guest", "gpw", "getDefaultProjectAclInfo", "folder.id", _root)).getPermission("read").contains("*"));
		assertEquals(55, code(_ts.call("bob", "bpw", "getDefaultProjectAclInfo", "folder.id", _root)));
		ResourceInfo f = (ResourceInfo)_ts.call("admin", "pw", "createFolder", "folder.id", _root, "resource.info", new ResourceInfo(new ObjectId(), "F", ResourceInfo.FOLDER_MIME_TYPE));
		// The path from the root to the new folder comes back as two ResourceInfos, for a reader
		// of the root only.
		assertEquals(2, ((Vector)_ts.call("guest", "gpw", "getResourceInfoPathToResource", "folder.id", _root, "resource.id", f.getResourceId())).size());
		assertEquals(55, code(_ts.call("bob", "bpw", "getResourceInfoPathToResource", "folder.id", _root, "resource.id", f.getResourceId())));
	}

	@Test public void oldClientKeys() throws Exception {
		setAcl();
		// Under version 2 the administrator permission is read under the name "admin". A "write"
		// permission set under version 2 reads back under the current version as "add_folder".
		ProjectAclInfo old = (ProjectAclInfo)asVersion2("getProjectAclInfo", "folder.id", _root);
		assertTrue(old.getPermission("admin").contains("admin"));
		old.addPermission("write", "bob");
		asVersion2("setProjectAclInfo", "folder.id", _root, "project.acl.info", old);
		assertTrue(((ProjectAclInfo)_ts.call("admin", "pw", "getProjectAclInfo", "folder.id", _root)).getPermission("add_folder").contains("bob"));
		// This replaces all settings, mail ones included. After the restart, the same version 2
		// request answers code 58.
		_ts.write("server.properties", "authentication.modes=ldap\n");
		_ts.restart();
		assertEquals(58, code(asVersion2("getProjectAclInfo", "folder.id", _root)));
	}

	@Test public void passwordsMailedOnlyToTheAccountManager() throws Exception {
		setAcl();
		// The address given must match the ACL's account manager email without regard to case. A
		// different address gets sent=FALSE, and an upper-case form sends to the stored lower-case
		// address.
		Hashtable h = (Hashtable)_ts.call(null, null, "request.passwords.via.email", "folder.id", _root, "account.manager.info.string", "bob@localhost");
		assertEquals(Boolean.FALSE, h.get("sent"));
		h = (Hashtable)_ts.call(null, null, "request.passwords.via.email", "folder.id", _root, "account.manager.info.string", "MGR@localhost");
		assertEquals("mgr@localhost", h.get("recipient"));
		// Exactly one mail arrives, and its body lists the folder account with its password.
		assertTrue(_mail.waitForIncomingEmail(5000, 1));
		assertEquals(1, _mail.getReceivedMessages().length);
		assertTrue(GreenMailUtil.getBody(_mail.getReceivedMessages()[0]).contains("account: guest  password: gpw"));
	}
}
