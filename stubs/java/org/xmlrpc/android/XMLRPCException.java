// Stand-in for the Android XML-RPC library's checked exception (org.xmlrpc.android.XMLRPCException): transport,
// I/O and parse failures, with the cause kept. XMLRPCFault and XMLRPCHttpException extend it.
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(Throwable cause) {
		super(cause);
	}

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
