// Stand-in for the asset server (for tests and local runs): XML-RPC encoding. Reads a methodCall
// (int/i4/i8, boolean, string, double, dateTime.iso8601, base64, array, struct, nil, untyped = string)
// and writes a methodResponse or a fault. Arrays decode to Object[], structs to Map<String,Object>.
package org.norrilio.stub;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class XmlRpc {
	private XmlRpc() {
	}

	/** A decoded methodCall. */
	static final class Call {
		final String method;
		final Object[] params;

		Call(String method, Object[] params) {
			this.method = method;
			this.params = params;
		}
	}

	/** A fault to answer instead of a result. */
	static final class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Fault(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static Call parseCall(byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		if (!root.getTagName().equals("methodCall")) throw new Exception("not a methodCall");
		Element name = child(root, "methodName");
		if (name == null) throw new Exception("no methodName");
		List<Object> params = new ArrayList<>();
		Element ps = child(root, "params");
		if (ps != null) {
			for (Element p : children(ps)) params.add(value(child(p, "value")));
		}
		return new Call(name.getTextContent().trim(), params.toArray());
	}

	private static Object value(Element v) throws Exception {
		if (v == null) throw new Exception("param without value");
		List<Element> typed = children(v);
		if (typed.isEmpty()) return v.getTextContent();
		Element t = typed.get(0);
		String text = t.getTextContent();
		switch (t.getTagName()) {
			case "int":
			case "i4":
				return Integer.valueOf(text.trim());
			case "i8":
				return Long.valueOf(text.trim());
			case "boolean":
				return text.trim().equals("1") || text.trim().equalsIgnoreCase("true");
			case "string":
				return text;
			case "double":
				return Double.valueOf(text.trim());
			case "dateTime.iso8601":
				return parseDate(text.trim());
			case "base64":
				return Base64.getMimeDecoder().decode(text.trim());
			case "nil":
				return null;
			case "array": {
				List<Object> list = new ArrayList<>();
				Element data = child(t, "data");
				if (data != null) for (Element e : children(data)) list.add(value(e));
				return list.toArray();
			}
			case "struct": {
				Map<String, Object> map = new LinkedHashMap<>();
				for (Element m : children(t)) {
					Element n = child(m, "name");
					if (n == null) throw new Exception("member without name");
					map.put(n.getTextContent(), value(child(m, "value")));
				}
				return map;
			}
			default:
				throw new Exception("unknown type " + t.getTagName());
		}
	}

	private static Date parseDate(String s) throws ParseException {
		String plain = s.replace("-", "").replace("Z", "");
		int dot = plain.indexOf('.');
		if (dot > 0) plain = plain.substring(0, dot);
		return fmt().parse(plain);
	}

	/** Dates are written and read as local time without a zone, as XML-RPC does. */
	private static SimpleDateFormat fmt() {
		return new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
	}

	// ---- writing ----

	static byte[] response(Object result) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodResponse><params><param>");
		write(sb, result);
		sb.append("</param></params></methodResponse>\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	static byte[] fault(int code, String message) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodResponse><fault><value><struct>");
		sb.append("<member><name>faultCode</name><value><int>").append(code).append("</int></value></member>");
		sb.append("<member><name>faultString</name><value><string>");
		escape(sb, message == null ? "" : message);
		sb.append("</string></value></member></struct></value></fault></methodResponse>\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void write(StringBuilder sb, Object v) {
		sb.append("<value>");
		if (v == null) {
			sb.append("<nil/>");
		} else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			sb.append("<int>").append(v).append("</int>");
		} else if (v instanceof Long) {
			sb.append("<i8>").append(v).append("</i8>");
		} else if (v instanceof Boolean) {
			sb.append("<boolean>").append((Boolean) v ? 1 : 0).append("</boolean>");
		} else if (v instanceof Double || v instanceof Float) {
			sb.append("<double>").append(((Number) v).doubleValue()).append("</double>");
		} else if (v instanceof Date) {
			sb.append("<dateTime.iso8601>").append(fmt().format((Date) v)).append("</dateTime.iso8601>");
		} else if (v instanceof byte[]) {
			sb.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) v)).append("</base64>");
		} else if (v instanceof Map) {
			sb.append("<struct>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append("<member><name>");
				escape(sb, String.valueOf(e.getKey()));
				sb.append("</name>");
				write(sb, e.getValue());
				sb.append("</member>");
			}
			sb.append("</struct>");
		} else if (v instanceof Collection || v.getClass().isArray()) {
			sb.append("<array><data>");
			if (v instanceof Collection) {
				for (Object o : (Collection<?>) v) write(sb, o);
			} else {
				for (int i = 0, n = Array.getLength(v); i < n; i++) write(sb, Array.get(v, i));
			}
			sb.append("</data></array>");
		} else {
			sb.append("<string>");
			escape(sb, v.toString());
			sb.append("</string>");
		}
		sb.append("</value>");
	}

	static void escape(StringBuilder sb, String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\r': sb.append("&#13;"); break;
				default: sb.append(c);
			}
		}
	}

	// ---- DOM helpers ----

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) list.add((Element) n);
		return list;
	}

	private static Element child(Element e, String name) {
		for (Element c : children(e)) if (c.getTagName().equals(name)) return c;
		return null;
	}
}
