/*
 * Sends a folder's account list, with each account's password, as a plain-text mail, but only when
 * the requester's e-mail address is the folder's account manager's. The manager is read from the
 * folder's own ACL info only, so a manager set only on an enclosing folder never matches. The mail
 * session is built from the server's settings. The returned table always holds "sent", and a
 * failed send throws ResioXcp 1 instead of returning false.
 */
package nlk.resio;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import nlk.base.AccountManagerInfo;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Mails a folder's own accounts and their passwords to the folder's account manager, when
 * the requester is that manager (same e-mail address); nothing is sent otherwise. Mail
 * goes through Jakarta Mail to the settings' "mail.smtp.host" / "mail.smtp.port", from
 * "mail.from" (default nlk-server@localhost). Returns "sent" (Boolean) and, when sent,
 * "recipient" (the address).
 */
public class PasswordRequestor
{
	public static Hashtable requestPasswordsViaEmail(ObjectId folderId, AccountManagerInfo requester) throws ResioXcp {
		PrivServer ps = PrivServer.getPrivServer();
		ProjectAclInfo info = ps.getOwnProjectAclInfo(folderId);
		String manager = (info == null) ? null : info.getAccountManagerEmail();
		Hashtable result = new Hashtable();
		result.put("sent", Boolean.FALSE);
		// The addresses are compared ignoring letter case. A missing manager address, or a
		// requester without an address, refuses the request the same way a different address does.
		if (manager == null || requester.getEmail() == null || !manager.equalsIgnoreCase(requester.getEmail())) {
			System.out.println("PasswordRequestor: " + requester + " is not the account manager of " + folderId + "; nothing sent");
			return result;
		}
		// The body has one line per account, in the account table's enumeration order, which is
		// unspecified.
		StringBuffer text = new StringBuffer("The accounts of folder " + folderId + ":\n");
		for (Enumeration e = info.getAccounts().keys(); e.hasMoreElements(); ) {
			String id = (String)e.nextElement();
			text.append("account: " + id + "  password: " + info.getAccountPassword(id) + "\n");
		}
		Properties props = new Properties();
		String host = ps.getSetting("mail.smtp.host");
		String port = ps.getSetting("mail.smtp.port");
		String from = ps.getSetting("mail.from");
		// Host and port are put only when set, because Properties, being a Hashtable, refuses a
		// null value; an unset one leaves Jakarta Mail's own default.
		if (host != null)
			props.put("mail.smtp.host", host);
		if (port != null)
			props.put("mail.smtp.port", port);
		try {
			MimeMessage m = new MimeMessage(Session.getInstance(props));
			m.setFrom(new InternetAddress(from == null ? "nlk-server@localhost" : from));
			m.setRecipient(Message.RecipientType.TO, new InternetAddress(manager));
			m.setSubject("Accounts of folder " + folderId);
			m.setText(text.toString());
			Transport.send(m);
		}
		catch (MessagingException me) {
			throw new ResioXcp(1, me);
		}
		System.out.println("PasswordRequestor: accounts of " + folderId + " mailed to " + manager);
		// "sent" turns true only after Transport.send has returned without throwing.
		result.put("sent", Boolean.TRUE);
		result.put("recipient", manager);
		return result;
	}
}
