/*
 * Records the logical operation behind a change and converts it to and from a semicolon-separated
 * string.
 */
package nlk.base;

import java.io.Serializable;

/**
 * The operation a client says a change is part of ("add", "move", "delete", ...), its
 * scope, and the resources it goes from and to. Its string form is
 * "operation;scope;src;dst", each reference as ResourceReference writes it.
 */
public class LogicalOperationInfo implements Serializable
{
	private String _operation;
	private String _scope;
	private ResourceReference _src;
	private ResourceReference _dst;

	public LogicalOperationInfo(String str) {
		// The -1 limit keeps trailing empty fields: "move;local;s,f,r;" gives four parts, and the
		// empty last part parses to a null destination.
		String[] p = str.split(";", -1);
		_operation = p[0];
		_scope = (p.length > 1) ? p[1] : null;
		_src = (p.length > 2) ? ResourceReference.parse(p[2]) : null;
		_dst = (p.length > 3) ? ResourceReference.parse(p[3]) : null;
	}

	public LogicalOperationInfo(String operation, String scope, ResourceReference src, ResourceReference dst) {
		_operation = operation;
		_scope = scope;
		_src = src;
		_dst = dst;
	}

	public String getOperation() { return _operation; }
	public String getScope() { return _scope; }
	public ResourceReference getSrc() { return _src; }
	public ResourceReference getDst() { return _dst; }

	public String toString() {
		// A null reference is written as an empty field, so parsing maps it back to null.
		return _operation + ";" + _scope + ";" + ((_src == null) ? "" : _src.toString())
			+ ";" + ((_dst == null) ? "" : _dst.toString());
	}
}
