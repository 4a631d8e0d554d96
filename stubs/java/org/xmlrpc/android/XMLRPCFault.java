// Stand-in for the Android XML-RPC library's fault (org.xmlrpc.android.XMLRPCFault): the server answered <fault>.
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {
	private final String faultString;

	/**
	 * Unlike the library's XMLRPCFault, which also keeps the fault code and returns it from
	 * getFaultCode, this stub puts the code only into the message text and has no getter for it.
	 */
	public XMLRPCFault(String faultString, int faultCode) {
		super("XMLRPC Fault: " + faultString + " [code " + faultCode + "]");
		this.faultString = faultString;
	}

	public String getFaultString() {
		return faultString;
	}
}
