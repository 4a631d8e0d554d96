// Stand-in for the asset server (for tests and local runs): the XML-RPC methods, answered from and
// applied to the Store. Method names arrive without the app's prefix ("mobile.assets.getAssets5").
package org.norrilio.stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.norrilio.stub.Store.Account;
import org.norrilio.stub.Store.Asset;
import org.norrilio.stub.Store.Helpdesk;
import org.norrilio.stub.Store.Image;
import org.norrilio.stub.Store.Message;
import org.norrilio.stub.Store.Option;
import org.norrilio.stub.Store.Rights;
import org.norrilio.stub.Store.Ticket;
import org.norrilio.stub.Store.User;
import org.norrilio.stub.XmlRpc.Fault;

final class Calls {
	static final int FAULT_UNKNOWN_METHOD = -32601, FAULT_BAD_PARAMS = -32602, FAULT_MAINTENANCE = 1;
	static final int FAULT_BAD_TOKEN = 2, FAULT_NO_ACCESS = 3, FAULT_NOT_ACCESSIBLE = 4, FAULT_USER_DISABLED = 5,
			FAULT_HELPDESK_OFF = 6, FAULT_NOT_FOUND = 7;

	/** Paths (no leading slash) of the plain HTTP files; StubServer serves them. */
	static final String TREE = "files/tree/", METATAGS = "files/metatags/", ICONS = "files/icons/",
			IMAGES = "files/images/", UPLOAD = "files/upload/", HD_UPLOAD = "files/hdupload/";

	private final Store store;
	/** The account each user last named by token: the tree and metatag calls carry no token. */
	private final Map<Integer, String> currentToken = new HashMap<>();

	Calls(Store store) {
		this.store = store;
	}

	/** The hex MD5 of the decimal text of the first parameter (mobile.test.ping). */
	static String ping(Object[] p) throws Fault {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(Integer.toString(i(p, 0)).getBytes(StandardCharsets.US_ASCII));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs one call for an authenticated user; the caller holds the Store lock. */
	Object call(String method, Object[] p, User user) throws Fault {
		if (store.fault != null) throw new Fault(FAULT_MAINTENANCE, store.fault);
		if (!user.active && !method.equals("mobile.authenticate.login3")) throw new Fault(FAULT_USER_DISABLED, "User is disabled");
		switch (method) {
			case "mobile.authenticate.login3": return login(user);
			case "mobile.accounts.getList2": return accountList(user);
			case "mobile.knowledgetree.getIconEndpoint": return ICONS + iconSize(i(p, 0), i(p, 1)) + "/";
			case "mobile.knowledgetree.getXMLEndpoint2": return TREE + current(user).token + ".xml";
			case "mobile.knowledgetree.getVersion": return current(user).ktVersion;
			case "mobile.knowledgetree.getMetatagVersion": return current(user).metatagVersion;
			case "mobile.knowledgetree.getMetatagEndpoint": return METATAGS + current(user).token + ".xml";
			case "mobile.meta.getVarData2": {
				Account a = account(p, user);
				return a.varData.isEmpty() ? new Object[0] : new LinkedHashMap<>(a.varData);
			}
			case "mobile.assets.getAssets5": return getAssets(account(p, user), i(p, 2), p.length > 3 ? p[3] : null);
			case "mobile.assets.setAssets3": return setAssets(account(p, user), arr(p, 2));
			case "mobile.assets.deleteAssets2": return deleteAssets(account(p, user), arr(p, 2));
			case "mobile.assets.audit3": return audit(account(p, user), s(p, 1), arr(p, 2), user);
			case "mobile.images.getList3": return imageList(account(p, user), i(p, 2));
			case "mobile.images.getURL2": return "[hostname]/" + IMAGES + "[token]/[type]/[imagename]";
			case "mobile.images.getUploadURL2": return "[hostname]/" + UPLOAD + "[token]";
			case "mobile.images.delete3": return deleteImage(account(p, user), i(p, 2));
			case "mobile.helpdesk.isHelpdeskEnabled2": return account(p, user).helpdesk.enabled;
			case "mobile.helpdesk.getHelpdeskConfig2": return helpdeskConfig(helpdesk(p, user), account(p, user));
			case "mobile.helpdesk.getTotalNewUserTickets2": {
				int n = 0;
				for (Ticket t : visible(helpdesk(p, user), user)) if (!t.closed && !t.readBy.contains(user.id)) n++;
				return n;
			}
			case "mobile.helpdesk.getNewUserTickets2": return tickets(account(p, user), helpdesk(p, user), user);
			case "mobile.helpdesk.getTicketMessages2": return messages(helpdesk(p, user), i(p, 2), user);
			case "mobile.helpdesk.markAllTicketsRead2":
				for (Ticket t : visible(helpdesk(p, user), user)) t.readBy.add(user.id);
				return true;
			case "mobile.helpdesk.openCloseTicket2": return openClose(helpdesk(p, user), i(p, 2), s(p, 3), user);
			case "mobile.helpdesk.addTicketReply2": return reply(helpdesk(p, user), first(arr(p, 2)), user);
			case "mobile.helpdesk.createTicket2": return createTicket(helpdesk(p, user), first(arr(p, 2)), user);
			default: throw new Fault(FAULT_UNKNOWN_METHOD, "Unknown method " + method);
		}
	}

	// ---- login and accounts ----

	private static Map<String, Object> login(User u) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("login", u.active ? 1 : 0);
		if (u.active) {
			m.put("name", u.name);
			m.put("email", u.email);
			m.put("user_id", u.id);
		}
		return m;
	}

	private List<Object> accountList(User u) {
		List<Object> list = new ArrayList<>();
		for (Account a : store.accounts.values()) {
			if (!a.userIds.contains(u.id)) continue;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("account_id", a.id);
			m.put("account_name", a.name);
			m.put("mobile_token", a.token);
			m.put("account_version", a.version);
			m.put("ktversion", a.ktVersion);
			m.put("root_kbpuuid", a.rootKbpUuid);
			m.put("account_status", a.status);
			if (a.quota != null) m.put("quota", a.quota);
			m.put("accessible", a.accessible);
			if (!a.accessible) m.put("accessible_msg", a.accessibleMsg);
			list.add(m);
		}
		return list;
	}

	/** Icon edge in pixels for a display of w x h: a tenth of the short side, 32..128. */
	static int iconSize(int w, int h) {
		return Math.max(32, Math.min(128, Math.min(w, h) / 10));
	}

	/** The account a token names, checked for the user; it becomes the user's current account. */
	Account account(Object[] p, User u) throws Fault {
		Account a = store.account(s(p, 0));
		if (a == null) throw new Fault(FAULT_BAD_TOKEN, "Invalid token");
		check(a, u);
		currentToken.put(u.id, a.token);
		return a;
	}

	private static void check(Account a, User u) throws Fault {
		if (!a.userIds.contains(u.id)) throw new Fault(FAULT_NO_ACCESS, "No access to this account");
		if (!a.accessible) throw new Fault(FAULT_NOT_ACCESSIBLE, a.accessibleMsg);
	}

	/** The user's current account: the last one named by token, else the first accessible one. */
	private Account current(User u) throws Fault {
		Account a = store.account(currentToken.get(u.id));
		if (a != null) return a;
		for (Account b : store.accounts.values()) if (b.accessible && b.userIds.contains(u.id)) return b;
		throw new Fault(FAULT_NO_ACCESS, "No account");
	}

	/** May the user fetch this account's files (tree, metatags, images, uploads)? */
	static boolean canUse(Account a, User u) {
		return a != null && u.active && a.accessible && a.userIds.contains(u.id);
	}

	// ---- assets ----

	private static Map<String, Object> getAssets(Account a, int since, Object fields) {
		boolean full = since <= 0 || since > a.version;
		Set<String> wanted = new HashSet<>();
		if (fields instanceof Object[]) for (Object o : (Object[]) fields) wanted.add(String.valueOf(o));
		List<Object> assets = new ArrayList<>();
		for (Asset as : a.assets.values()) if (full || as.version > since) assets.add(assetStruct(as, wanted));
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("version_old", full ? 0 : since);
		m.put("version_new", a.version);
		m.put("ktversion", a.ktVersion);
		if (a.varCategories.isEmpty()) {
			m.put("varmeta", new Object[0]);
		} else {
			Map<String, Object> vm = new LinkedHashMap<>();
			vm.put("#Category", a.varCategories);
			m.put("varmeta", vm);
		}
		m.put("assets", assets);
		if (!full) {
			List<Integer> gone = new ArrayList<>();
			for (Map.Entry<Integer, Integer> e : a.deleted.entrySet()) if (e.getValue() > since) gone.add(e.getKey());
			m.put("deleted", gone);
		}
		return m;
	}

	/** "#" vars (the var meta) only when the app asked for them in fields. */
	private static Map<String, Object> assetStruct(Asset as, Set<String> wanted) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("asset_id", as.id);
		m.put("kbpuuid", as.kbpuuid);
		m.put("agent_state", as.agentState);
		m.put("name", as.name);
		m.put("asset_identifier", as.code);
		List<Object> vars = new ArrayList<>();
		for (Map.Entry<String, String> v : as.vars.entrySet()) {
			if (v.getKey().startsWith("#") && !wanted.isEmpty() && !wanted.contains(v.getKey())) continue;
			Map<String, Object> var = new LinkedHashMap<>();
			var.put("name", v.getKey());
			var.put("value", v.getValue());
			vars.add(var);
		}
		m.put("vars", vars);
		m.put("children", new ArrayList<>(as.children));
		return m;
	}

	/** New assets (asset_id < 0) get the next server id; returns [localId, serverId] for them. */
	private static List<Object> setAssets(Account a, Object[] list) throws Fault {
		Map<Integer, Integer> ids = new LinkedHashMap<>();
		List<Map<String, Object>> maps = new ArrayList<>();
		for (Object o : list) {
			Map<String, Object> m = map(o);
			int id = i(m.get("asset_id"));
			if (id < 0 && !ids.containsKey(id)) ids.put(id, a.nextAssetId++);
			maps.add(m);
		}
		int v = ++a.version;
		for (Map.Entry<Integer, Integer> e : ids.entrySet()) {
			Asset as = new Asset();
			as.id = e.getValue();
			as.version = v;
			a.assets.put(as.id, as);
		}
		for (Map<String, Object> m : maps) {
			int id = i(m.get("asset_id"));
			Asset as = a.assets.get(id < 0 ? ids.get(id) : id);
			if (as == null) continue; // an asset the server no longer has
			if (m.get("kbpuuid") != null) as.kbpuuid = i(m.get("kbpuuid"));
			if (m.get("agent_state") != null) as.agentState = i(m.get("agent_state"));
			if (m.get("name") instanceof String) as.name = (String) m.get("name");
			if (m.get("asset_identifier") instanceof String) as.code = (String) m.get("asset_identifier");
			if (m.get("vars") instanceof Object[]) {
				for (Object o : (Object[]) m.get("vars")) {
					Map<String, Object> var = map(o);
					Object value = var.get("value");
					as.vars.put(String.valueOf(var.get("name")), value == null ? "" : String.valueOf(value));
				}
			}
			as.version = v;
			Integer parent = null;
			if (m.get("parent_id") != null) {
				int pid = i(m.get("parent_id"));
				parent = pid < 0 ? ids.get(pid) : Integer.valueOf(pid);
			}
			if (as.id != 1 && (parent != null || as.parentId == 0)) {
				if (parent == null || !a.assets.containsKey(parent) || isWithin(a, parent, as.id)) parent = 1;
				move(a, as, parent, v);
			}
		}
		List<Object> pairs = new ArrayList<>();
		for (Map.Entry<Integer, Integer> e : ids.entrySet()) pairs.add(new Object[] { e.getKey(), e.getValue() });
		return pairs;
	}

	private static void move(Account a, Asset as, int parent, int v) {
		if (as.parentId == parent) return;
		Asset old = a.assets.get(as.parentId);
		if (old != null) {
			old.children.remove(Integer.valueOf(as.id));
			old.version = v;
		}
		Asset neu = a.assets.get(parent);
		neu.children.add(as.id);
		neu.version = v;
		as.parentId = parent;
	}

	/** Is id the asset top or one of its descendants? */
	private static boolean isWithin(Account a, int id, int top) {
		for (Asset x = a.assets.get(id); x != null; x = a.assets.get(x.parentId)) if (x.id == top) return true;
		return false;
	}

	private static boolean deleteAssets(Account a, Object[] list) throws Fault {
		int v = ++a.version;
		for (Object o : list) {
			Asset as = a.assets.get(i(o));
			if (as == null || as.id == 1) continue;
			Asset parent = a.assets.get(as.parentId);
			if (parent != null) {
				parent.children.remove(Integer.valueOf(as.id));
				parent.version = v;
			}
			List<Integer> gone = new ArrayList<>();
			collect(a, as.id, gone);
			for (int id : gone) {
				a.assets.remove(id);
				a.deleted.put(id, v);
			}
			for (Image im : a.images) {
				if (gone.contains(im.assetId) && !im.deleted) {
					im.deleted = true;
					im.version = v;
				}
			}
		}
		return true;
	}

	private static void collect(Account a, int id, List<Integer> into) {
		Asset as = a.assets.get(id);
		if (as == null) return;
		into.add(id);
		for (int c : as.children) collect(a, c, into);
	}

	private static boolean audit(Account a, String deviceId, Object[] list, User u) throws Fault {
		for (Object o : list) {
			Map<String, Object> m = map(o);
			Store.Audit au = new Store.Audit();
			au.parentId = i(m.get("parent_id"));
			au.time = m.get("audit_time") instanceof String ? (String) m.get("audit_time") : null;
			au.deviceId = deviceId;
			au.userId = u.id;
			if (m.get("children") instanceof Object[]) for (Object c : (Object[]) m.get("children")) au.children.add(i(c));
			a.audits.add(au);
		}
		return true;
	}

	// ---- images ----

	private static Map<String, Object> imageList(Account a, int since) {
		boolean full = since <= 0 || since > a.version;
		List<Object> list = new ArrayList<>();
		for (Image im : a.images) {
			if (full ? im.deleted : im.version <= since) continue;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("asset_id", im.assetId);
			m.put("image_name", im.name);
			m.put("created", im.created);
			m.put("caption", im.caption == null ? "" : im.caption);
			m.put("is_deleted", im.deleted);
			if (im.height > 0) m.put("height", im.height);
			if (im.width > 0) m.put("width", im.width);
			m.put("image_id", im.id);
			list.add(m);
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("version_old", full ? 0 : since);
		m.put("version_new", a.version);
		m.put("images", list);
		return m;
	}

	private static boolean deleteImage(Account a, int imageId) {
		Image im = a.image(imageId);
		if (im == null || im.deleted) return false;
		im.deleted = true;
		im.version = ++a.version;
		return true;
	}

	/** Adds an uploaded image (multipart to the upload URL); returns an error text or null. */
	static String addImage(Account a, Map<String, Multipart.Part> parts) {
		Multipart.Part image = parts.get("image");
		if (image == null || image.data.length == 0) return "missing image part";
		int assetId;
		try {
			assetId = Integer.parseInt(text(parts, "asset_id").trim());
		} catch (NumberFormatException e) {
			return "bad asset_id";
		}
		if (a.asset(assetId) == null) return "unknown asset " + assetId;
		String mime = text(parts, "mimetype");
		if (mime.isEmpty()) mime = image.contentType == null ? "image/jpeg" : image.contentType;
		mime = mime.split(";")[0].trim();
		Image im = new Image();
		im.id = a.nextImageId++;
		im.assetId = assetId;
		im.mime = mime;
		im.name = "img" + im.id + (mime.equals("image/png") ? ".png" : mime.equals("image/gif") ? ".gif" : ".jpg");
		im.caption = text(parts, "caption");
		im.deviceId = text(parts, "device_id");
		im.email = text(parts, "email");
		try {
			im.maxSize = Integer.parseInt(text(parts, "maxsize").trim());
		} catch (NumberFormatException e) {
			im.maxSize = 0;
		}
		im.data = image.data;
		int[] wh = Pictures.size(image.data);
		if (wh != null) {
			im.width = wh[0];
			im.height = wh[1];
		}
		im.created = new Date();
		im.version = ++a.version;
		a.images.add(im);
		return null;
	}

	static String text(Map<String, Multipart.Part> parts, String name) {
		Multipart.Part p = parts.get(name);
		return p == null ? "" : new String(p.data, StandardCharsets.UTF_8);
	}

	// ---- help desk ----

	private Helpdesk helpdesk(Object[] p, User u) throws Fault {
		Account a = account(p, u);
		if (!a.helpdesk.enabled) throw new Fault(FAULT_HELPDESK_OFF, "Help desk is not enabled for this account");
		return a.helpdesk;
	}

	private Map<String, Object> helpdeskConfig(Helpdesk h, Account a) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("HdUploadUrl", "/" + HD_UPLOAD);
		m.put("priority", options(h.priorities));
		m.put("status", options(h.statuses));
		m.put("type", options(h.types));
		m.put("section", options(h.sections));
		Map<String, Object> conf = new LinkedHashMap<>();
		conf.put("priority_default", h.priorityDefault);
		conf.put("status_default", h.statusDefault);
		conf.put("types_default", h.typesDefault);
		conf.put("sections_default", h.sectionsDefault);
		m.put("hdconf", conf);
		m.put("users", users(a));
		Map<String, Object> anon = new LinkedHashMap<>();
		anon.put("defaultuser", h.defaultUser);
		m.put("hdanonymous", anon);
		m.put("allowed_attributes", h.allowedAttributes);
		Map<String, Object> rights = new LinkedHashMap<>();
		for (Map.Entry<Integer, Rights> e : h.rights.entrySet()) {
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("hd_user", e.getValue().hdUser);
			r.put("alltickets_all", e.getValue().allTickets);
			r.put("anonymuous_user", e.getValue().anonymous);
			r.put("Sendalert", e.getValue().sendAlert);
			rights.put(String.valueOf(e.getKey()), r);
		}
		m.put("hduserID", rights);
		return m;
	}

	private static List<Object> options(List<Option> list) {
		List<Object> out = new ArrayList<>();
		for (Option o : list) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("id", o.id);
			m.put("label", o.label);
			m.put("css_class", o.css);
			out.add(m);
		}
		return out;
	}

	/** "<id>": "Name (Dept)" for the account's users. */
	private Map<String, Object> users(Account a) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int id : a.userIds) {
			User u = store.users.get(id);
			if (u != null) m.put(String.valueOf(id), u.dept.isEmpty() ? u.name : u.name + " (" + u.dept + ")");
		}
		return m;
	}

	/** All tickets for users with alltickets_all, else those the user created or is assigned to. */
	private static List<Ticket> visible(Helpdesk h, User u) {
		Rights r = h.rights.get(u.id);
		List<Ticket> list = new ArrayList<>();
		for (Ticket t : h.tickets.values()) {
			if ((r != null && r.allTickets) || t.createdUserId == u.id || t.assigneeId == u.id) list.add(t);
		}
		return list;
	}

	private Object tickets(Account a, Helpdesk h, User u) {
		List<Ticket> list = visible(h, u);
		if (list.isEmpty()) return new Object[0];
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("users", users(a));
		for (Ticket t : list) m.put(String.valueOf(t.id), ticketStruct(a, h, t, u));
		return m;
	}

	private Map<String, Object> ticketStruct(Account a, Helpdesk h, Ticket t, User viewer) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("ticket_id", t.id);
		m.put("account_id", a.id);
		m.put("account_name", a.name);
		m.put("ticketnumber", t.number);
		m.put("ticket_subject", t.subject);
		m.put("location", t.location);
		m.put("isclosed", t.closed ? 1 : 0);
		m.put("sendalert", t.sendAlert ? 1 : 0);
		m.put("hasReaded", t.readBy.contains(viewer.id) ? 1 : 0);
		m.put("mergedWith", t.mergedWith);
		if (h.tickets.containsKey(t.mergedWith)) m.put("mergedTicketNumber", h.tickets.get(t.mergedWith).number);
		m.put("created", (int) t.created);
		m.put("created_user_id", String.valueOf(t.createdUserId));
		User creator = store.users.get(t.createdUserId);
		if (creator != null) {
			m.put("created_user_name", creator.name);
			m.put("created_user_email", creator.email);
		}
		m.put("user_id", t.assigneeId);
		User assignee = store.users.get(t.assigneeId);
		if (assignee != null) {
			m.put("user_name", assignee.name);
			m.put("email", assignee.email);
		}
		m.put("lastActionTime", (int) t.lastActionTime);
		m.put("lastActionUser", t.lastActionUser);
		putOption(m, "priority_id", "priority_label", h.priorities, t.priorityId);
		Option prio = find(h.priorities, t.priorityId);
		if (prio != null) m.put("css_class", prio.css);
		putOption(m, "status_id", "status_label", h.statuses, t.statusId);
		putOption(m, "ticket_type_id", "types_label", h.types, t.typeId);
		putOption(m, "section_id", "section_label", h.sections, t.sectionId);
		m.put("total_time", t.totalTime);
		m.put("total_cost", t.totalCost);
		if (t.linkedAssetId != 0) m.put("linked_asset_id", t.linkedAssetId);
		return m;
	}

	private static void putOption(Map<String, Object> m, String idKey, String labelKey, List<Option> list, int id) {
		Option o = find(list, id);
		if (o == null) return;
		m.put(idKey, o.id);
		m.put(labelKey, o.label);
	}

	private static Option find(List<Option> list, int id) {
		for (Option o : list) if (o.id == id) return o;
		return null;
	}

	private Ticket ticket(Helpdesk h, int id, User u) throws Fault {
		for (Ticket t : visible(h, u)) if (t.id == id) return t;
		throw new Fault(FAULT_NOT_FOUND, "No ticket " + id);
	}

	private List<Object> messages(Helpdesk h, int id, User u) throws Fault {
		Ticket t = ticket(h, id, u);
		t.readBy.add(u.id);
		List<Object> list = new ArrayList<>();
		for (Message msg : t.messages) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("ticket_id", t.id);
			m.put("ticketnumber", t.number);
			m.put("subject", t.subject);
			m.put("message", msg.text);
			m.put("message_timestamp", (int) msg.time);
			m.put("user_id", String.valueOf(msg.userId));
			User author = store.users.get(msg.userId);
			if (author != null) {
				m.put("user_name", author.name);
				m.put("email", author.email);
			}
			list.add(m);
		}
		return list;
	}

	private boolean openClose(Helpdesk h, int id, String action, User u) throws Fault {
		if (!action.equals("close") && !action.equals("reopen")) throw new Fault(FAULT_BAD_PARAMS, "Unknown action " + action);
		Ticket t = ticket(h, id, u);
		t.closed = action.equals("close");
		touch(t, u);
		return true;
	}

	/** addTicketReply2: applies the changed fields, adds the message and the time/cost to the totals. */
	private boolean reply(Helpdesk h, Map<String, Object> m, User u) throws Fault {
		Ticket t = ticket(h, i(m.get("ticket_id")), u);
		apply(h, t, m);
		if (m.get("total_time") != null) t.totalTime += i(m.get("total_time"));
		if (m.get("total_cost") != null) t.totalCost += d(m.get("total_cost"));
		addMessage(t, m, u);
		touch(t, u);
		return true;
	}

	private int createTicket(Helpdesk h, Map<String, Object> m, User u) throws Fault {
		Ticket t = new Ticket();
		t.id = h.nextTicketId++;
		t.number = String.format("HD-%06d", t.id);
		t.created = System.currentTimeMillis() / 1000;
		t.createdUserId = u.id;
		t.priorityId = h.priorityDefault;
		t.statusId = h.statusDefault;
		t.typeId = h.typesDefault;
		t.sectionId = h.sectionsDefault;
		apply(h, t, m);
		if (m.get("total_time") != null) t.totalTime = i(m.get("total_time"));
		if (m.get("total_cost") != null) t.totalCost = d(m.get("total_cost"));
		addMessage(t, m, u);
		touch(t, u);
		h.tickets.put(t.id, t);
		return t.id;
	}

	private void apply(Helpdesk h, Ticket t, Map<String, Object> m) throws Fault {
		if (m.get("ticket_subject") instanceof String && !((String) m.get("ticket_subject")).isEmpty()) t.subject = (String) m.get("ticket_subject");
		if (m.get("sendalert") != null) t.sendAlert = i(m.get("sendalert")) != 0;
		if (m.get("assignee_user_id") != null) {
			int id = i(m.get("assignee_user_id"));
			t.assigneeId = store.users.containsKey(id) ? id : 0;
		}
		if (m.get("ticket_priority_id") != null && find(h.priorities, i(m.get("ticket_priority_id"))) != null) t.priorityId = i(m.get("ticket_priority_id"));
		if (m.get("ticket_status_id") != null && find(h.statuses, i(m.get("ticket_status_id"))) != null) t.statusId = i(m.get("ticket_status_id"));
		if (m.get("ticket_type_id") != null && find(h.types, i(m.get("ticket_type_id"))) != null) t.typeId = i(m.get("ticket_type_id"));
		if (m.get("ticket_section_id") != null && find(h.sections, i(m.get("ticket_section_id"))) != null) t.sectionId = i(m.get("ticket_section_id"));
		if (m.get("linked_asset_id") != null) t.linkedAssetId = i(m.get("linked_asset_id"));
	}

	private static void addMessage(Ticket t, Map<String, Object> m, User u) throws Fault {
		Object text = m.get("message");
		if (!(text instanceof String) || ((String) text).isEmpty()) return;
		Message msg = new Message();
		msg.text = (String) text;
		msg.time = System.currentTimeMillis() / 1000;
		msg.userId = u.id;
		msg.isPrivate = m.get("privateMsG") != null && i(m.get("privateMsG")) != 0;
		t.messages.add(msg);
	}

	/** A change: the acting user has read it, nobody else has. */
	private static void touch(Ticket t, User u) {
		t.lastActionTime = System.currentTimeMillis() / 1000;
		t.lastActionUser = u.name;
		t.readBy.clear();
		t.readBy.add(u.id);
	}

	/** Stores a help-desk attachment (multipart to HdUploadUrl + token); returns an error text or null. */
	static String addAttachment(Account a, Map<String, Multipart.Part> parts, User u) {
		Multipart.Part image = parts.get("image");
		if (image == null) return "missing image part";
		Ticket t;
		try {
			t = a.ticket(Integer.parseInt(text(parts, "ticket_id").trim()));
		} catch (NumberFormatException e) {
			return "bad ticket_id";
		}
		if (t == null) return "unknown ticket";
		Store.Attachment at = new Store.Attachment();
		at.name = image.fileName;
		at.mime = image.contentType;
		at.deviceId = text(parts, "device_id");
		at.data = image.data;
		t.attachments.add(at);
		touch(t, u);
		return null;
	}

	// ---- parameter helpers ----

	private static Object param(Object[] p, int n) throws Fault {
		if (n >= p.length) throw new Fault(FAULT_BAD_PARAMS, "Missing parameter " + (n + 1));
		return p[n];
	}

	private static int i(Object[] p, int n) throws Fault {
		return i(param(p, n));
	}

	private static int i(Object o) throws Fault {
		if (o instanceof Number) return ((Number) o).intValue();
		try {
			if (o instanceof String) return Integer.parseInt(((String) o).trim());
		} catch (NumberFormatException e) {
			// below
		}
		throw new Fault(FAULT_BAD_PARAMS, "Expected an int, got " + o);
	}

	private static double d(Object o) throws Fault {
		if (o instanceof Number) return ((Number) o).doubleValue();
		try {
			if (o instanceof String) return Double.parseDouble(((String) o).trim());
		} catch (NumberFormatException e) {
			// below
		}
		throw new Fault(FAULT_BAD_PARAMS, "Expected a number, got " + o);
	}

	private static String s(Object[] p, int n) throws Fault {
		Object o = param(p, n);
		if (!(o instanceof String)) throw new Fault(FAULT_BAD_PARAMS, "Expected a string as parameter " + (n + 1));
		return (String) o;
	}

	private static Object[] arr(Object[] p, int n) throws Fault {
		Object o = param(p, n);
		if (!(o instanceof Object[])) throw new Fault(FAULT_BAD_PARAMS, "Expected an array as parameter " + (n + 1));
		return (Object[]) o;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) throws Fault {
		if (!(o instanceof Map)) throw new Fault(FAULT_BAD_PARAMS, "Expected a struct");
		return (Map<String, Object>) o;
	}

	private static Map<String, Object> first(Object[] list) throws Fault {
		if (list.length == 0) throw new Fault(FAULT_BAD_PARAMS, "Expected one struct");
		return map(list[0]);
	}

	/** Every icon id the server knows: the tree entries and root types of all accounts. */
	Set<Integer> iconIds() {
		Set<Integer> ids = new TreeSet<>();
		for (Account a : store.accounts.values()) {
			ids.add(a.rootKbpUuid);
			for (Store.Kbp k : a.kbps) ids.add(k.kbpuuid);
		}
		return ids;
	}
}
