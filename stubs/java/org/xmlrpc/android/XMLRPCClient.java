// Stand-in for the Android XML-RPC library's client (org.xmlrpc.android.XMLRPCClient), here over
// cz.msebera.android.httpclient: POSTs text/xml method calls with one reused HttpPost and parses the methodResponse.
package org.xmlrpc.android;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class XMLRPCClient {
	private static final ContentType TEXT_XML = ContentType.create("text/xml", StandardCharsets.UTF_8);
	private static final Pattern TZ_SUFFIX = Pattern.compile("([+-]\\d\\d):?(\\d\\d)$");

	private final HttpPost post;
	private CloseableHttpClient client;
	private HttpContext context;

	public XMLRPCClient(URI uri, CloseableHttpClient client) {
		this.post = new HttpPost(uri);
		this.client = client;
	}

	/** url is the full endpoint URL. */
	public XMLRPCClient(String url, CloseableHttpClient client) {
		this(URI.create(url), client);
	}

	/** Uses a default client until setHttpClient() sets another. */
	public XMLRPCClient(URI uri) {
		this(uri, null);
	}

	public Object call(String method) throws XMLRPCException {
		return callEx(method, new Object[0]);
	}

	public Object call(String method, Object p0) throws XMLRPCException {
		return callEx(method, new Object[] {p0});
	}

	public Object call(String method, Object p0, Object p1) throws XMLRPCException {
		return callEx(method, new Object[] {p0, p1});
	}

	public Object call(String method, Object p0, Object p1, Object p2) throws XMLRPCException {
		return callEx(method, new Object[] {p0, p1, p2});
	}

	public Object call(String method, Object p0, Object p1, Object p2, Object p3) throws XMLRPCException {
		return callEx(method, new Object[] {p0, p1, p2, p3});
	}

	public Object call(String method, Object p0, Object p1, Object p2, Object p3, Object p4) throws XMLRPCException {
		return callEx(method, new Object[] {p0, p1, p2, p3, p4});
	}

	/** The client used for calls (a default one is created when none was given). */
	public synchronized CloseableHttpClient getHttpClient() {
		if (client == null) client = HttpClients.createDefault();
		return client;
	}

	/** The HttpContext used for calls (may be null). */
	public HttpContext getHttpContext() {
		return context;
	}

	/** The HttpPost reused for every call. */
	public HttpPost getHttpPost() {
		return post;
	}

	public synchronized void setHttpClient(CloseableHttpClient client) {
		this.client = client;
	}

	/** Sets (replaces) a request header. */
	public void setHeader(String name, String value) {
		post.setHeader(name, value);
	}

	public void setHttpContext(HttpContext context) {
		this.context = context;
	}

	// ---- call ----

	private Object callEx(String method, Object[] params) throws XMLRPCException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodCall><methodName>");
		escape(sb, method);
		sb.append("</methodName><params>");
		for (Object p : params) {
			sb.append("<param>");
			writeValue(sb, p);
			sb.append("</param>");
		}
		sb.append("</params></methodCall>\n");
		post.setEntity(new StringEntity(sb.toString(), TEXT_XML));

		HttpResponse response = null;
		HttpEntity entity = null;
		try {
			response = (context != null) ? getHttpClient().execute(post, context) : getHttpClient().execute(post);
			entity = response.getEntity();
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				throw new XMLRPCHttpException(status, response.getStatusLine().getReasonPhrase());
			}
			if (entity == null) throw new XMLRPCException("Empty response");
			Document doc;
			try (InputStream in = entity.getContent()) {
				doc = newBuilder().parse(in);
			}
			return parseResponse(doc.getDocumentElement());
		} catch (XMLRPCException ex) {
			throw ex;
		} catch (Exception ex) { // IOException (incl. timeouts), SAXException, parser configuration
			throw new XMLRPCException(ex);
		} finally {
			try {
				EntityUtils.consume(entity);
			} catch (IOException ignored) {
			}
			if (response instanceof Closeable) {
				try {
					((Closeable) response).close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception ignored) {
		}
		factory.setNamespaceAware(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler()); // errors are thrown, not printed
		return builder;
	}

	// ---- encoding ----

	private static void writeValue(StringBuilder sb, Object v) throws XMLRPCException {
		sb.append("<value>");
		if (v == null) {
			sb.append("<nil/>");
		} else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			sb.append("<int>").append(((Number) v).intValue()).append("</int>");
		} else if (v instanceof Long) {
			sb.append("<i8>").append(v).append("</i8>");
		} else if (v instanceof Double || v instanceof Float) {
			sb.append("<double>").append(((Number) v).doubleValue()).append("</double>");
		} else if (v instanceof Boolean) {
			sb.append("<boolean>").append(((Boolean) v) ? "1" : "0").append("</boolean>");
		} else if (v instanceof CharSequence || v instanceof Character) {
			sb.append("<string>");
			escape(sb, v.toString());
			sb.append("</string>");
		} else if (v instanceof Date) {
			sb.append("<dateTime.iso8601>").append(dateFormat().format((Date) v)).append("</dateTime.iso8601>");
		} else if (v instanceof byte[]) {
			sb.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) v)).append("</base64>");
		} else if (v instanceof Map) {
			sb.append("<struct>");
			for (Map.Entry<?, ?> en : ((Map<?, ?>) v).entrySet()) {
				sb.append("<member><name>");
				escape(sb, String.valueOf(en.getKey()));
				sb.append("</name>");
				writeValue(sb, en.getValue());
				sb.append("</member>");
			}
			sb.append("</struct>");
		} else if (v instanceof Collection || v.getClass().isArray()) {
			sb.append("<array><data>");
			if (v instanceof Collection) {
				for (Object o : (Collection<?>) v) writeValue(sb, o);
			} else {
				for (int n = Array.getLength(v), x = 0; x < n; x++) writeValue(sb, Array.get(v, x));
			}
			sb.append("</data></array>");
		} else {
			throw new XMLRPCException("Cannot serialize " + v.getClass().getName());
		}
		sb.append("</value>");
	}

	private static void escape(StringBuilder sb, String s) {
		for (int x = 0; x < s.length(); x++) {
			char ch = s.charAt(x);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\r': sb.append("&#13;"); break;
				default: sb.append(ch);
			}
		}
	}

	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
		fmt.setLenient(false);
		return fmt;
	}

	// ---- decoding ----

	private static Object parseResponse(Element root) throws XMLRPCException {
		if (!"methodResponse".equals(root.getNodeName())) throw new XMLRPCException("Not a methodResponse: " + root.getNodeName());
		Element body = firstChild(root);
		if (body == null) throw new XMLRPCException("Empty methodResponse");
		if ("fault".equals(body.getNodeName())) {
			Element value = firstChild(body);
			Object fault = value == null ? null : parseValue(value);
			if (!(fault instanceof Map)) throw new XMLRPCException("Malformed fault");
			Map<?, ?> m = (Map<?, ?>) fault;
			Object code = m.get("faultCode");
			int faultCode = 0;
			if (code instanceof Number) faultCode = ((Number) code).intValue();
			else if (code != null) {
				try {
					faultCode = Integer.parseInt(code.toString().trim());
				} catch (NumberFormatException ignored) {
				}
			}
			Object str = m.get("faultString");
			throw new XMLRPCFault(str == null ? "" : str.toString(), faultCode);
		}
		if (!"params".equals(body.getNodeName())) throw new XMLRPCException("Unexpected element " + body.getNodeName());
		Element param = firstChild(body);
		if (param == null) return null;
		Element value = firstChild(param);
		if (value == null) throw new XMLRPCException("param without value");
		return parseValue(value);
	}

	private static Object parseValue(Element value) throws XMLRPCException {
		if (!"value".equals(value.getNodeName())) throw new XMLRPCException("Expected value, got " + value.getNodeName());
		Element typed = firstChild(value);
		if (typed == null) return value.getTextContent(); // untyped value is a string
		String type = typed.getNodeName();
		int colon = type.indexOf(':'); // ex:nil, ex:i8
		if (colon >= 0) type = type.substring(colon + 1);
		String text = typed.getTextContent();
		try {
			switch (type) {
				case "int":
				case "i4":
					return Integer.valueOf(Integer.parseInt(text.trim()));
				case "i8":
					return Long.valueOf(Long.parseLong(text.trim()));
				case "boolean": {
					String t = text.trim();
					if (t.equals("1") || t.equalsIgnoreCase("true")) return Boolean.TRUE;
					if (t.equals("0") || t.equalsIgnoreCase("false")) return Boolean.FALSE;
					throw new XMLRPCException("Bad boolean: " + t);
				}
				case "string":
					return text;
				case "double":
					return Double.valueOf(Double.parseDouble(text.trim()));
				case "dateTime.iso8601":
					return parseDate(text);
				case "base64":
					return Base64.getMimeDecoder().decode(text.trim());
				case "nil":
					return null;
				case "array": {
					List<Object> list = new ArrayList<Object>();
					Element data = firstChild(typed);
					if (data != null) {
						for (Element v = firstChild(data); v != null; v = nextSibling(v)) list.add(parseValue(v));
					}
					return list.toArray();
				}
				case "struct": {
					Map<String, Object> map = new HashMap<String, Object>();
					for (Element member = firstChild(typed); member != null; member = nextSibling(member)) {
						String name = null;
						Object val = null;
						for (Element part = firstChild(member); part != null; part = nextSibling(part)) {
							if ("name".equals(part.getNodeName())) name = part.getTextContent();
							else if ("value".equals(part.getNodeName())) val = parseValue(part);
						}
						if (name == null) throw new XMLRPCException("struct member without name");
						map.put(name, val);
					}
					return map;
				}
				default:
					throw new XMLRPCException("Unknown type " + type);
			}
		} catch (NumberFormatException | ParseException ex) {
			throw new XMLRPCException("Bad " + type + " value: " + text, ex);
		} catch (IllegalArgumentException ex) { // bad base64
			throw new XMLRPCException("Bad " + type + " value", ex);
		}
	}

	private static Date parseDate(String s) throws ParseException {
		s = s.trim();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		fmt.setLenient(false);
		int t = s.indexOf('T');
		if (s.endsWith("Z")) {
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			s = s.substring(0, s.length() - 1);
		} else {
			Matcher m = TZ_SUFFIX.matcher(s);
			if (m.find() && t >= 0 && m.start() > t) {
				fmt.setTimeZone(TimeZone.getTimeZone("GMT" + m.group(1) + ":" + m.group(2)));
				s = s.substring(0, m.start());
			}
		}
		int dot = s.indexOf('.');
		if (dot > t && t >= 0) s = s.substring(0, dot); // drop fractional seconds
		if (t < 0) throw new ParseException("No 'T' in date " + s, 0);
		return fmt.parse(s.substring(0, t).replace("-", "") + s.substring(t + 1).replace(":", ""));
	}

	private static Element firstChild(Node n) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) return (Element) c;
		}
		return null;
	}

	private static Element nextSibling(Node n) {
		for (Node c = n.getNextSibling(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) return (Element) c;
		}
		return null;
	}
}
