// Stand-in for the mangled XML-RPC library's checked exception (XMLRPCException): transport, I/O
// and parse failures, with the cause kept. f (fault) and g (HTTP status) extend it.
package e.a.a;

public class e_2 extends Exception {
	public e_2(String message) {
		super(message);
	}

	public e_2(Throwable cause) {
		super(cause);
	}

	public e_2(String message, Throwable cause) {
		super(message, cause);
	}
}
