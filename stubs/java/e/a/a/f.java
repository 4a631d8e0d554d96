// Stand-in for the mangled XML-RPC library's fault (XMLRPCFault): the server answered <fault>.
package e.a.a;

public class f extends e_2 {
	private final String faultString;
	private final int faultCode;

	public f(String faultString, int faultCode) {
		super("XMLRPC Fault: " + faultString + " [code " + faultCode + "]");
		this.faultString = faultString;
		this.faultCode = faultCode;
	}

	/** The fault string. */
	public String a() {
		return faultString;
	}

	/** The fault code. */
	public int b() {
		return faultCode;
	}
}
