/*
 * matches tests only the resource and the condition, while equals and hashCode use all four
 * fields. Two rules that differ only in user are therefore distinct, yet they fire together.
 */
package nlk.indexer;

import java.io.Serializable;
import java.util.Objects;

import nlk.base.ObjectId;
import nlk.util.UserInfo;

/**
 * A rule: notify a user when a condition ("added", "modified", "deleted", ...) happens
 * to a resource or folder of a server. Compares by value.
 */
public class Rule implements Serializable
{
	private ObjectId _serverId;
	private ObjectId _resourceId;
	private String _condition;
	private UserInfo _user;

	public Rule(ObjectId serverId, ObjectId resourceId, String condition, UserInfo user) {
		_serverId = serverId;
		_resourceId = resourceId;
		_condition = condition;
		_user = user;
	}

	public ObjectId getServerId() { return _serverId; }
	public ObjectId getResourceId() { return _resourceId; }
	public String getCondition() { return _condition; }
	public UserInfo getUserInfo() { return _user; }

	/** Whether the rule is about this resource and condition. */
	public boolean matches(ObjectId rid, String condition) {
		// Server and user are ignored here, so a rule fires for its resource and condition
		// whichever server raises it.
		return _resourceId.equals(rid) && _condition.equals(condition);
	}

	public boolean equals(Object o) {
		if (!(o instanceof Rule))
			return false;
		Rule r = (Rule)o;
		// Objects.equals lets any field be null; RuleSet relies on this equality to skip duplicate
		// rules.
		return Objects.equals(_serverId, r._serverId) && Objects.equals(_resourceId, r._resourceId)
			&& Objects.equals(_condition, r._condition) && Objects.equals(_user, r._user);
	}

	public int hashCode() {
		// Hashes the same four fields that equals compares, keeping the two consistent.
		return Objects.hash(_serverId, _resourceId, _condition, _user);
	}

	public String toString() {
		return "rule " + _condition + " on " + _resourceId + " of " + _serverId + " for " + _user;
	}
}
