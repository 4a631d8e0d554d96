// Stand-in for the asset server (for tests and local runs): a small multipart/form-data reader for
// the image and help-desk attachment uploads. Parts by name: text parts and file parts alike.
package org.norrilio.stub;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
	private Multipart() {
	}

	static final class Part {
		String name, fileName, contentType;
		byte[] data;
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1");
	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** Parts by name, or null when the body is not multipart/form-data. */
	static Map<String, Part> parse(String contentType, byte[] body) {
		if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) return null;
		Matcher bm = BOUNDARY.matcher(contentType);
		if (!bm.find()) return null;
		byte[] delim = ("--" + bm.group(2)).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new LinkedHashMap<>();
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
			start = skipLine(body, start);
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd >= 0 && headerEnd <= end) {
				Part p = new Part();
				for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
					String lower = line.toLowerCase(Locale.ROOT);
					if (lower.startsWith("content-disposition:")) {
						Matcher m = NAME.matcher(line);
						if (m.find()) p.name = m.group(1);
						m = FILENAME.matcher(line);
						if (m.find()) p.fileName = m.group(1);
					} else if (lower.startsWith("content-type:")) {
						p.contentType = line.substring(13).trim();
					}
				}
				int dataStart = headerEnd + 4;
				p.data = new byte[Math.max(0, end - dataStart)];
				System.arraycopy(body, dataStart, p.data, 0, p.data.length);
				if (p.name != null) parts.put(p.name, p);
			}
			pos = next;
		}
		return parts;
	}

	private static int skipLine(byte[] b, int from) {
		for (int i = from; i < b.length; i++) if (b[i] == '\n') return i + 1;
		return b.length;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}
}
