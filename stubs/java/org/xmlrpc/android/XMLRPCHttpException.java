// Stand-in for the XML-RPC client's HTTP error: the server answered a status other than 200.
package org.xmlrpc.android;

public class XMLRPCHttpException extends XMLRPCException {
	private final int statusCode;

	public XMLRPCHttpException(int statusCode, String reason) {
		super("HTTP status code: " + statusCode + (reason == null ? "" : " " + reason));
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
