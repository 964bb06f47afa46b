/*
 * Copies the info and empties the passwords in the copy; clone copies the accounts table, so the
 * original keeps its passwords.
 */
package nlk.base;

import java.io.Serializable;

/**
 * The access control list of a folder as sent to a client: a copy of its ProjectAclInfo
 * without the passwords of the folder's own accounts.
 */
public class ProjectACL implements Serializable
{
	private ProjectAclInfo _projectAclInfo;

	public ProjectACL(ProjectAclInfo info) {
		_projectAclInfo = (ProjectAclInfo)info.clone();
		_projectAclInfo.cleansePasswords();
	}

	public ProjectAclInfo getProjectAclInfo() { return _projectAclInfo; }

	public String toString() { return "ProjectACL " + _projectAclInfo; }
}
