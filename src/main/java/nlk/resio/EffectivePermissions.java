/*
 * Wraps one ProjectAclInfo in a serializable holder whose public field callers read and set
 * directly.
 */
package nlk.resio;

import java.io.Serializable;

import nlk.base.ProjectAclInfo;

/**
 * The access control that holds on a folder once a given ProjectAclInfo is combined with
 * what the folder takes from above.
 */
public class EffectivePermissions implements Serializable
{
	public ProjectAclInfo _projectAclInfo;

	public EffectivePermissions(ProjectAclInfo info) {
		_projectAclInfo = info;
	}

	public String toString() { return "EffectivePermissions " + _projectAclInfo; }
}
