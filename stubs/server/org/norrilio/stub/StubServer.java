// Stand-in for the asset server (for tests and local runs), on the JDK's own HTTP server.
// XML-RPC at SERVICE_PATH (the app's default service path), HTTP Basic authentication (challenge
// first, not preemptive; the ping needs none), and the plain files the calls point at: tree XML,
// metatag XML, icons and their zip, images, and the two multipart upload targets.
//
//   StubServer server = StubServer.start(0);              // free port, default seed
//   server.url();  server.state().account("tok-headoffice").asset(100);  server.stop();
//
// main: java ... org.norrilio.stub.StubServer [port [seedFile]]  (binds 127.0.0.1 only)
package org.norrilio.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.norrilio.stub.Store.Account;
import org.norrilio.stub.Store.Image;
import org.norrilio.stub.Store.User;

public final class StubServer {
	/** Where the app posts XML-RPC by default (AppSettings: hostname + "/service/mobile"). */
	public static final String SERVICE_PATH = "/service/mobile";
	/** The default seed, relative to the project root (the working directory of tests and mvn exec). */
	public static final String DEFAULT_SEED = "stubs/data/seed.xml";
	public static final String REALM = "Asset Server";

	private static final Pattern ICON = Pattern.compile("/" + Calls.ICONS + "(\\d+)/(\\d+)\\.png");
	private static final Pattern ICON_ZIP = Pattern.compile("/" + Calls.ICONS + "(\\d+)/all\\.png\\.zip");
	private static final Pattern TREE = Pattern.compile("/" + Calls.TREE + "([^/]+)\\.xml");
	private static final Pattern METATAGS = Pattern.compile("/" + Calls.METATAGS + "([^/]+)\\.xml");
	private static final Pattern IMAGE = Pattern.compile("/" + Calls.IMAGES + "([^/]+)/(\\d+)/([^/]+)");
	private static final Pattern UPLOAD = Pattern.compile("/" + Calls.UPLOAD + "([^/]+)");
	private static final Pattern HD_UPLOAD = Pattern.compile("/" + Calls.HD_UPLOAD + "([^/]+)");

	private final Store store;
	private final Calls calls;
	private final HttpServer http;
	private final ExecutorService pool;

	private StubServer(Store store, int port) throws IOException {
		this.store = store;
		this.calls = new Calls(store);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts on port (0 = a free one) with the default seed. */
	public static StubServer start(int port) throws IOException {
		return start(port, (String) null);
	}

	/** Starts on port (0 = a free one) with the given seed file (null = DEFAULT_SEED). */
	public static StubServer start(int port, String seedPath) throws IOException {
		return start(port, Paths.get(seedPath == null ? DEFAULT_SEED : seedPath));
	}

	public static StubServer start(int port, Path seed) throws IOException {
		if (!Files.isRegularFile(seed)) {
			throw new IOException("Seed file not found: " + seed.toAbsolutePath() + " (run from the project root)");
		}
		Store store;
		try {
			store = Store.load(seed);
		} catch (Exception e) {
			throw new IOException("Cannot load seed " + seed + ": " + e, e);
		}
		return new StubServer(store, port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** "http://127.0.0.1:<port>": the app's host setting. */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** The live state; synchronize on it while the app may still be calling. */
	public Store state() {
		return store;
	}

	/** Shortcut for state().account(token), e.g. account("tok-headoffice").asset(100). */
	public Store.Account account(String token) {
		return store.account(token);
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		try {
			pool.awaitTermination(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer server = start(port, args.length > 1 ? args[1] : null);
		System.out.println("Stub asset server at " + server.url() + " (XML-RPC at " + server.url() + SERVICE_PATH + ")");
		System.out.println("Users: " + String.join(", ", server.store.users.values().stream()
				.map(u -> u.login + "/" + u.password).toArray(String[]::new)));
		Thread.currentThread().join();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			byte[] body = readAll(ex.getRequestBody());
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if (method.equals("POST") && (path.equals(SERVICE_PATH) || path.equals(SERVICE_PATH + "/"))) {
				xmlRpc(ex, body);
			} else if (method.equals("GET") || method.equals("POST")) {
				User user = user(ex);
				if (user == null) {
					challenge(ex);
				} else {
					synchronized (store) {
						file(ex, method, path, body, user);
					}
				}
			} else {
				send(ex, 405, "text/plain", "Method not allowed");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "Internal error: " + e);
		}
	}

	private void xmlRpc(HttpExchange ex, byte[] body) throws IOException {
		XmlRpc.Call call;
		try {
			call = XmlRpc.parseCall(body);
		} catch (Exception e) {
			if (user(ex) == null) challenge(ex);
			else send(ex, 200, "text/xml", XmlRpc.fault(-32700, "Parse error: " + e.getMessage()));
			return;
		}
		int dot = call.method.indexOf("mobile.");
		String name = dot >= 0 ? call.method.substring(dot) : call.method;
		byte[] answer;
		try {
			if (name.equals("mobile.test.ping")) {
				answer = XmlRpc.response(Calls.ping(call.params));
			} else {
				User user = user(ex);
				if (user == null) {
					challenge(ex);
					return;
				}
				synchronized (store) {
					answer = XmlRpc.response(calls.call(name, call.params, user));
				}
			}
		} catch (XmlRpc.Fault f) {
			answer = XmlRpc.fault(f.code, f.getMessage());
		}
		send(ex, 200, "text/xml", answer);
	}

	/** The plain files and uploads; the caller holds the Store lock. */
	private void file(HttpExchange ex, String method, String path, byte[] body, User user) throws IOException {
		Matcher m;
		if (method.equals("GET")) {
			if ((m = ICON.matcher(path)).matches()) {
				int id = Integer.parseInt(m.group(2));
				if (!calls.iconIds().contains(id)) {
					send(ex, 404, "text/plain", "No icon " + id);
				} else {
					send(ex, 200, "image/png", Pictures.icon(id, size(m.group(1))));
				}
			} else if ((m = ICON_ZIP.matcher(path)).matches()) {
				send(ex, 200, "application/zip", Pictures.iconZip(calls.iconIds(), size(m.group(1))));
			} else if ((m = TREE.matcher(path)).matches() && usable(m.group(1), user) != null) {
				send(ex, 200, "text/xml", Documents.tree(usable(m.group(1), user)));
			} else if ((m = METATAGS.matcher(path)).matches() && usable(m.group(1), user) != null) {
				send(ex, 200, "text/xml", Documents.metatags(usable(m.group(1), user)));
			} else if ((m = IMAGE.matcher(path)).matches() && usable(m.group(1), user) != null) {
				image(ex, usable(m.group(1), user), Integer.parseInt(m.group(2)), m.group(3));
			} else {
				send(ex, 404, "text/plain", "Not found");
			}
			return;
		}
		Account a;
		boolean helpdesk;
		if ((m = UPLOAD.matcher(path)).matches()) {
			helpdesk = false;
		} else if ((m = HD_UPLOAD.matcher(path)).matches()) {
			helpdesk = true;
		} else {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		a = usable(m.group(1), user);
		if (a == null) {
			send(ex, 404, "text/plain", "Unknown account");
			return;
		}
		Map<String, Multipart.Part> parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
		String error = parts == null ? "expected multipart/form-data"
				: helpdesk ? Calls.addAttachment(a, parts, user) : Calls.addImage(a, parts);
		if (error != null) send(ex, 400, "text/plain", error);
		else send(ex, 200, "text/plain", "OK");
	}

	private void image(HttpExchange ex, Account a, int type, String name) throws IOException {
		for (Image im : a.images) {
			if (!im.name.equals(name) || im.deleted) continue;
			if (type > 0) {
				Object[] thumb = Pictures.thumbnail(im.data, im.mime, type);
				send(ex, 200, (String) thumb[1], (byte[]) thumb[0]);
			} else {
				send(ex, 200, im.mime, im.data);
			}
			return;
		}
		send(ex, 404, "text/plain", "No image " + name);
	}

	private Account usable(String token, User user) {
		Account a = store.account(token);
		return Calls.canUse(a, user) ? a : null;
	}

	private static int size(String s) {
		return Math.max(8, Math.min(512, Integer.parseInt(s)));
	}

	/** The user whose HTTP Basic credentials the request carries, or null. */
	private User user(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
		String pair;
		try {
			pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = pair.indexOf(':');
		if (colon < 0) return null;
		synchronized (store) {
			User u = store.userByLogin(pair.substring(0, colon));
			return u != null && u.password.equals(pair.substring(colon + 1)) ? u : null;
		}
	}

	private static void challenge(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
		send(ex, 401, "text/plain", "Authentication required");
	}

	private static void send(HttpExchange ex, int status, String contentType, String text) throws IOException {
		send(ex, status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
