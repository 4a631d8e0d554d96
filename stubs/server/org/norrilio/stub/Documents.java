// Stand-in for the asset server (for tests and local runs): the knowledge-tree XML and the
// metatag XML of an account, written from the Store in the shape AccountDetails parses.
package org.norrilio.stub;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.norrilio.stub.Store.Account;
import org.norrilio.stub.Store.Kbp;
import org.norrilio.stub.Store.SelectionGroup;

final class Documents {
	private Documents() {
	}

	static byte[] tree(Account a) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<knowledgetree ktversion=\"").append(a.ktVersion).append("\">\n<kbplist>\n");
		for (Kbp k : a.kbps) {
			sb.append("<kbp kbpuuid=\"").append(k.kbpuuid).append('"');
			attr(sb, "kbp", k.path);
			sb.append(" start=\"").append(k.start).append("\" end=\"").append(k.end).append("\" isleaf=\"")
					.append(k.leaf ? 1 : 0).append('"');
			attr(sb, "label", k.label);
			if (k.selectionGroup != 0) sb.append(" selectiongroup=\"").append(k.selectionGroup).append('"');
			if (k.flags != 0) sb.append(" flags=\"").append(k.flags).append('"');
			sb.append("/>\n");
		}
		sb.append("</kbplist>\n<selectiongroups>\n");
		for (SelectionGroup g : a.selectionGroups) {
			sb.append("<group id=\"").append(g.id).append("\" startlocation=\"").append(g.startLocation).append("\">");
			for (int[] r : g.ranges) sb.append("<range start=\"").append(r[0]).append("\" end=\"").append(r[1]).append("\"/>");
			sb.append("</group>\n");
		}
		sb.append("</selectiongroups>\n<groups>\n");
		for (Map.Entry<Integer, List<Integer>> g : a.groups.entrySet()) {
			StringBuilder ids = new StringBuilder();
			for (int id : g.getValue()) ids.append(ids.length() == 0 ? "" : ",").append(id);
			sb.append("<group category_id=\"").append(g.getKey()).append("\" children=\"").append(ids).append("\"/>\n");
		}
		sb.append("</groups>\n<categories>\n");
		for (int[] c : a.categories) {
			sb.append("<category category_id=\"").append(c[0]).append("\" child_id=\"").append(c[1]).append("\"/>\n");
		}
		sb.append("</categories>\n</knowledgetree>\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	static byte[] metatags(Account a) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n<metatags>\n");
		for (Map.Entry<String, List<Integer>> t : a.metatags.entrySet()) {
			sb.append("<metatag");
			attr(sb, "tag", t.getKey());
			sb.append('>');
			for (int id : t.getValue()) sb.append("<kbp kbpuuid=\"").append(id).append("\"/>");
			sb.append("</metatag>\n");
		}
		sb.append("</metatags>\n</root>\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void attr(StringBuilder sb, String name, String value) {
		sb.append(' ').append(name).append("=\"");
		XmlRpc.escape(sb, value == null ? "" : value);
		sb.append('"');
	}
}
