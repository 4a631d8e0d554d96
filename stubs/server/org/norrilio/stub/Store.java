// Stand-in for the asset server (for tests and local runs): the server's state, loaded from the
// seed file (stubs/data/seed.xml) and changed by the calls. Tests may read it through
// StubServer.state(); lock on the Store object when reading while the app may still be calling.
package org.norrilio.stub;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Store {

	public static final class User {
		public int id;
		public String login, password, name, email, dept;
		public boolean active = true;
	}

	public static final class Kbp {
		public int kbpuuid, start, end, selectionGroup, flags;
		public boolean leaf;
		public String path, label;
	}

	public static final class SelectionGroup {
		public int id, startLocation;
		public final List<int[]> ranges = new ArrayList<>();
	}

	public static final class Asset {
		public int id, kbpuuid, agentState, parentId, version;
		public String name = "", code = "";
		/** Var name to value; a null value is sent as nil. */
		public final Map<String, String> vars = new LinkedHashMap<>();
		public final List<Integer> children = new ArrayList<>();
	}

	public static final class Image {
		public int id, assetId, width, height, version, maxSize;
		public String name, caption = "", mime, deviceId, email;
		public Date created;
		public boolean deleted;
		public byte[] data;
	}

	public static final class Audit {
		public int parentId, userId;
		/** audit_time as sent, or null when the app sent asset_time (no time recorded). */
		public String time;
		public String deviceId;
		public final List<Integer> children = new ArrayList<>();
	}

	public static final class Option {
		public int id;
		public String label, css;
	}

	public static final class Rights {
		public boolean hdUser, allTickets, anonymous, sendAlert;
	}

	public static final class Message {
		public String text;
		public long time;
		public int userId;
		public boolean isPrivate;
	}

	public static final class Attachment {
		public String name, mime, deviceId;
		public byte[] data;
	}

	public static final class Ticket {
		public int id, createdUserId, assigneeId, priorityId, statusId, typeId, sectionId, linkedAssetId, totalTime;
		/** Id of the ticket this one was merged into, 0 when not merged. */
		public int mergedWith;
		public String number, subject = "", location = "", lastActionUser = "";
		public boolean closed, sendAlert;
		public long created, lastActionTime;
		public double totalCost;
		/** Users who have read the ticket since its last change. */
		public final Set<Integer> readBy = new LinkedHashSet<>();
		public final List<Message> messages = new ArrayList<>();
		public final List<Attachment> attachments = new ArrayList<>();
	}

	public static final class Helpdesk {
		public boolean enabled;
		public int defaultUser, priorityDefault, statusDefault, typesDefault, sectionsDefault, nextTicketId = 1;
		public final List<Option> priorities = new ArrayList<>(), statuses = new ArrayList<>(), types = new ArrayList<>(),
				sections = new ArrayList<>();
		public final List<String> allowedAttributes = new ArrayList<>();
		public final Map<Integer, Rights> rights = new LinkedHashMap<>();
		public final Map<Integer, Ticket> tickets = new TreeMap<>();
	}

	public static final class Account {
		public int id, version, ktVersion, rootKbpUuid, metatagVersion, nextAssetId = 1, nextImageId = 1;
		public String name, token, status = "", accessibleMsg = "";
		public Integer quota;
		public boolean accessible = true;
		public final Set<Integer> userIds = new LinkedHashSet<>();
		/** getVarData2: "#Current Value" etc. to a String or an Integer. */
		public final Map<String, Object> varData = new LinkedHashMap<>();
		/** getAssets5 varmeta "#Category". */
		public final List<String> varCategories = new ArrayList<>();
		public final List<Kbp> kbps = new ArrayList<>();
		public final List<SelectionGroup> selectionGroups = new ArrayList<>();
		/** Tree "groups": folder kbpuuid to its selection groups. */
		public final Map<Integer, List<Integer>> groups = new LinkedHashMap<>();
		/** Tree "categories": pairs {category_id, child_id}. */
		public final List<int[]> categories = new ArrayList<>();
		public final Map<String, List<Integer>> metatags = new LinkedHashMap<>();
		public final Map<Integer, Asset> assets = new TreeMap<>();
		/** Deleted asset id to the account version that deleted it. */
		public final Map<Integer, Integer> deleted = new TreeMap<>();
		public final List<Image> images = new ArrayList<>();
		public final List<Audit> audits = new ArrayList<>();
		public final Helpdesk helpdesk = new Helpdesk();

		public Asset asset(int assetId) {
			return assets.get(assetId);
		}

		public Asset assetByCode(String code) {
			for (Asset a : assets.values()) if (a.code.equals(code)) return a;
			return null;
		}

		public List<Integer> deletedIds() {
			return new ArrayList<>(deleted.keySet());
		}

		public Image image(int imageId) {
			for (Image i : images) if (i.id == imageId) return i;
			return null;
		}

		public Ticket ticket(int ticketId) {
			return helpdesk.tickets.get(ticketId);
		}

		public Kbp kbp(int kbpuuid) {
			for (Kbp k : kbps) if (k.kbpuuid == kbpuuid) return k;
			return null;
		}
	}

	public final Map<Integer, User> users = new LinkedHashMap<>();
	/** Accounts by token. */
	public final Map<String, Account> accounts = new LinkedHashMap<>();
	/** While set, the server is down for maintenance: every call answers a fault with this text. */
	public volatile String fault;

	public Account account(String token) {
		return accounts.get(token);
	}

	public Account accountById(int id) {
		for (Account a : accounts.values()) if (a.id == id) return a;
		return null;
	}

	public User userByLogin(String login) {
		for (User u : users.values()) if (u.login.equals(login)) return u;
		return null;
	}

	// ---- seed loading ----

	static Store load(Path seed) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setIgnoringComments(true);
		Element root = f.newDocumentBuilder().parse(seed.toFile()).getDocumentElement();
		Store s = new Store();
		for (Element e : kids(first(root, "users"), "user")) {
			User u = new User();
			u.id = num(e, "id", 0);
			u.login = e.getAttribute("login");
			u.password = e.getAttribute("password");
			u.name = e.getAttribute("name");
			u.email = e.getAttribute("email");
			u.dept = e.getAttribute("dept");
			u.active = !"false".equals(e.getAttribute("active"));
			s.users.put(u.id, u);
		}
		for (Element e : kids(root, "account")) {
			Account a = loadAccount(e);
			s.accounts.put(a.token, a);
			for (Ticket t : a.helpdesk.tickets.values()) {
				if (t.messages.isEmpty()) continue;
				User last = s.users.get(t.messages.get(t.messages.size() - 1).userId);
				if (last != null) t.lastActionUser = last.name;
			}
		}
		return s;
	}

	private static Account loadAccount(Element e) {
		Account a = new Account();
		a.id = num(e, "id", 0);
		a.name = e.getAttribute("name");
		a.token = e.getAttribute("token");
		a.version = num(e, "version", 1);
		a.ktVersion = num(e, "ktversion", 1);
		a.rootKbpUuid = num(e, "root_kbpuuid", 0);
		a.metatagVersion = num(e, "metatag_version", 1);
		a.nextAssetId = num(e, "next_asset_id", 100);
		a.nextImageId = num(e, "next_image_id", 1);
		a.status = e.getAttribute("status");
		if (e.hasAttribute("quota")) a.quota = num(e, "quota", 0);
		a.accessible = !"false".equals(e.getAttribute("accessible"));
		a.accessibleMsg = e.getAttribute("accessible_msg");
		for (int id : ints(e.getAttribute("users"))) a.userIds.add(id);
		for (Element v : kids(first(e, "vardata"), "var")) {
			a.varData.put(v.getAttribute("name"),
					v.hasAttribute("int") ? (Object) num(v, "int", 0) : v.getAttribute("string"));
		}
		for (Element c : kids(first(e, "varcategories"), "category")) a.varCategories.add(c.getTextContent().trim());
		Element tree = first(e, "tree");
		for (Element k : kids(first(tree, "kbplist"), "kbp")) {
			Kbp kbp = new Kbp();
			kbp.kbpuuid = num(k, "kbpuuid", 0);
			kbp.path = k.getAttribute("kbp");
			kbp.start = num(k, "start", 0);
			kbp.end = num(k, "end", 0);
			kbp.leaf = num(k, "isleaf", 0) != 0;
			kbp.label = k.getAttribute("label");
			kbp.selectionGroup = num(k, "selectiongroup", 0);
			kbp.flags = num(k, "flags", 0);
			a.kbps.add(kbp);
		}
		for (Element g : kids(first(tree, "selectiongroups"), "group")) {
			SelectionGroup sg = new SelectionGroup();
			sg.id = num(g, "id", 0);
			sg.startLocation = num(g, "startlocation", 0);
			for (Element r : kids(g, "range")) sg.ranges.add(new int[] { num(r, "start", 0), num(r, "end", 0) });
			a.selectionGroups.add(sg);
		}
		for (Element g : kids(first(tree, "groups"), "group")) {
			a.groups.put(num(g, "category_id", 0), ints(g.getAttribute("children")));
		}
		for (Element c : kids(first(tree, "categories"), "category")) {
			a.categories.add(new int[] { num(c, "category_id", 0), num(c, "child_id", 0) });
		}
		for (Element m : kids(first(e, "metatags"), "metatag")) {
			List<Integer> ids = new ArrayList<>();
			for (Element k : kids(m, "kbp")) ids.add(num(k, "kbpuuid", 0));
			a.metatags.put(m.getAttribute("tag"), ids);
		}
		for (Element x : kids(first(e, "assets"), "asset")) loadAsset(a, x, 0);
		for (Element x : kids(first(e, "images"), "image")) {
			Image im = new Image();
			im.id = num(x, "id", 0);
			im.assetId = num(x, "asset", 0);
			im.caption = x.getAttribute("caption");
			im.created = date(x.getAttribute("created"));
			im.width = num(x, "width", 320);
			im.height = num(x, "height", 240);
			boolean png = "png".equals(x.getAttribute("format"));
			im.mime = png ? "image/png" : "image/jpeg";
			im.name = "img" + im.id + (png ? ".png" : ".jpg");
			im.data = Pictures.solid(im.width, im.height, Integer.parseInt(x.getAttribute("color").substring(1), 16),
					png ? "png" : "jpeg");
			im.version = a.version;
			a.images.add(im);
		}
		Element hd = first(e, "helpdesk");
		if (hd != null) loadHelpdesk(a.helpdesk, hd);
		return a;
	}

	private static void loadAsset(Account a, Element x, int parentId) {
		Asset as = new Asset();
		as.id = num(x, "id", 0);
		as.kbpuuid = num(x, "kbpuuid", 0);
		as.agentState = num(x, "agent_state", 0);
		as.name = x.getAttribute("name");
		as.code = x.getAttribute("code");
		as.parentId = parentId;
		as.version = a.version;
		for (Element v : kids(x, "var")) {
			as.vars.put(v.getAttribute("name"), "true".equals(v.getAttribute("nil")) ? null : v.getTextContent());
		}
		a.assets.put(as.id, as);
		for (Element c : kids(x, "asset")) {
			as.children.add(num(c, "id", 0));
			loadAsset(a, c, as.id);
		}
	}

	private static void loadHelpdesk(Helpdesk h, Element e) {
		h.enabled = "true".equals(e.getAttribute("enabled"));
		h.defaultUser = num(e, "default_user", 0);
		h.priorityDefault = num(e, "priority_default", 0);
		h.statusDefault = num(e, "status_default", 0);
		h.typesDefault = num(e, "types_default", 0);
		h.sectionsDefault = num(e, "sections_default", 0);
		h.nextTicketId = num(e, "next_ticket_id", 1);
		for (String s : e.getAttribute("allowed_attributes").split(",")) if (!s.isBlank()) h.allowedAttributes.add(s.trim());
		loadOptions(e, "priority", h.priorities);
		loadOptions(e, "status", h.statuses);
		loadOptions(e, "type", h.types);
		loadOptions(e, "section", h.sections);
		for (Element r : kids(e, "rights")) {
			Rights rt = new Rights();
			rt.hdUser = "true".equals(r.getAttribute("hd_user"));
			rt.allTickets = "true".equals(r.getAttribute("alltickets_all"));
			rt.anonymous = "true".equals(r.getAttribute("anonymuous_user"));
			rt.sendAlert = "true".equals(r.getAttribute("sendalert"));
			h.rights.put(num(r, "user", 0), rt);
		}
		for (Element t : kids(e, "ticket")) {
			Ticket tk = new Ticket();
			tk.id = num(t, "id", 0);
			tk.number = t.getAttribute("number");
			tk.subject = t.getAttribute("subject");
			tk.location = t.getAttribute("location");
			tk.created = date(t.getAttribute("created")).getTime() / 1000;
			tk.createdUserId = num(t, "created_user", 0);
			tk.assigneeId = num(t, "user", 0);
			tk.priorityId = num(t, "priority", 0);
			tk.statusId = num(t, "status", 0);
			tk.typeId = num(t, "type", 0);
			tk.sectionId = num(t, "section", 0);
			tk.linkedAssetId = num(t, "linked_asset", 0);
			tk.closed = "true".equals(t.getAttribute("closed"));
			tk.totalTime = num(t, "total_time", 0);
			tk.totalCost = t.hasAttribute("total_cost") ? Double.parseDouble(t.getAttribute("total_cost")) : 0;
			for (int id : ints(t.getAttribute("read"))) tk.readBy.add(id);
			for (Element m : kids(t, "message")) {
				Message msg = new Message();
				msg.userId = num(m, "user", 0);
				msg.time = date(m.getAttribute("time")).getTime() / 1000;
				msg.text = m.getTextContent();
				tk.messages.add(msg);
			}
			Message last = tk.messages.isEmpty() ? null : tk.messages.get(tk.messages.size() - 1);
			tk.lastActionTime = last != null ? last.time : tk.created;
			h.tickets.put(tk.id, tk);
		}
	}

	private static void loadOptions(Element e, String tag, List<Option> into) {
		for (Element o : kids(e, tag)) {
			Option op = new Option();
			op.id = num(o, "id", 0);
			op.label = o.getAttribute("label");
			op.css = o.getAttribute("css_class");
			into.add(op);
		}
	}

	// ---- small DOM helpers ----

	static List<Element> kids(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		if (parent == null) return list;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) list.add((Element) n);
		}
		return list;
	}

	static Element first(Element parent, String name) {
		List<Element> l = kids(parent, name);
		return l.isEmpty() ? null : l.get(0);
	}

	private static int num(Element e, String attr, int def) {
		String v = e.getAttribute(attr).trim();
		return v.isEmpty() ? def : Integer.parseInt(v);
	}

	private static List<Integer> ints(String csv) {
		List<Integer> list = new ArrayList<>();
		for (String s : csv.split(",")) if (!s.isBlank()) list.add(Integer.parseInt(s.trim()));
		return list;
	}

	private static Date date(String iso) {
		return Date.from(LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC));
	}
}
