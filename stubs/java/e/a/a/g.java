// Stand-in for the mangled XML-RPC library's HTTP error: the server answered a status other than 200.
package e.a.a;

public class g extends e_2 {
	private final int statusCode;
	private final String reason;

	public g(int statusCode, String reason) {
		super("HTTP status code: " + statusCode + (reason == null ? "" : " " + reason));
		this.statusCode = statusCode;
		this.reason = reason;
	}

	/** The HTTP status code. */
	public int a() {
		return statusCode;
	}

	/** The HTTP reason phrase (may be null). */
	public String b() {
		return reason;
	}
}
