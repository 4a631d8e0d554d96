/*
 * Holds one helpdesk ticket that is read from a loosely typed map and edited by the app (user,
 * priority, status, type, section, asset, time and cost). It is turned back into maps for a reply
 * or an update request. fromMap is the entry point for incoming data: per key it accepts strings,
 * integers or booleans, and it returns null on an unexpected type or an unparsable number. Time
 * and cost are each split into a committed total and a pending amount; the getters add the two,
 * flushTime and flushCost fold in or drop the pending part, and toReplyMap folds it in before
 * sending. A lazily built, lowercased search string backs containsText and is cleared by the
 * setters that change searched fields.
 */
package org.norrilio.android.helpdesk;

import android.graphics.Color;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Ticket implements Serializable {
	/**
	 * Compiled on first use by normalize and shared by all instances; it stays null until then.
	 */
	private static Pattern whitespacePattern;

	private int id;
	private int accountId;
	private String accountName;
	private String ticketNumber;
	private String subject;
	private String location;
	private int moduleId;
	private boolean closed;
	private boolean sendAlert;
	private boolean mainInMerge;
	/**
	 * Null when the ticket is not merged; fromMap turns a 0 from the map into null.
	 */
	private Integer mergedWith;
	private String mergedTicketNumber;
	/**
	 * Committed time and cost; pendingTime and pendingCost hold amounts not yet folded in, see
	 * flushTime and flushCost.
	 */
	private int totalTime;
	private int pendingTime;
	private double totalCost;
	private double pendingCost;
	private boolean isAssistance;
	private boolean newReply;
	private boolean hasRead;
	private Date created;
	private String createdUserId;
	private String createdUserName;
	private String createdUserEmail;
	/**
	 * Set by fromMap to the user id as loaded and not changed by setUser, so toUpdateMap can send
	 * both the loaded and the current assignee.
	 */
	private Integer currentAssigneeId;
	private String assigneeName;
	private String assigneeEmail;
	private Integer userId;
	private String userName;
	private String email;
	private Date lastActionTime;
	private String lastActionUser;
	private String repliedUser;
	private Integer priorityId;
	private String priorityLabel;
	/**
	 * Holds -1 when no color is known: reset sets it, and fromMap uses it for an empty or
	 * unreadable css_class.
	 */
	private int priorityColor;
	private Integer statusId;
	private String statusLabel;
	private Integer typeId;
	private String typeLabel;
	private Integer sectionId;
	private String sectionLabel;
	private Integer linkedAssetId;
	private String linkedAssetName;
	/**
	 * Lowercased, whitespace-collapsed copy of the searched fields, built by containsText; it is
	 * transient, so a deserialized ticket rebuilds it on its first search.
	 */
	private transient String searchCache;

	/**
	 * Starts from reset() so nullable fields are null and priorityColor is -1 rather than 0.
	 */
	public Ticket() {
		this.reset();
	}

	/**
	 * Field-for-field copy through copyFrom; the dates are duplicated, strings and boxed integers
	 * are shared.
	 */
	public Ticket(Ticket copy) {
		this.copyFrom(copy);
	}

	/**
	 * Trims, collapses each run of whitespace into one space and lowercases, so "  Printer\n  Jam
	 * " becomes "printer jam". A null str throws NullPointerException.
	 */
	public static String normalize(String str) {
		if (whitespacePattern == null) {
			whitespacePattern = Pattern.compile("\\p{Space}+");
		}

		return whitespacePattern.matcher(str.trim()).replaceAll(" ").replace("\n", " ").toLowerCase();
	}

	/**
	 * Treats null and "" alike: nonEmptyOrDefault("", "n/a") gives "n/a", while valueOrDefault
	 * replaces only null.
	 */
	public static String nonEmptyOrDefault(String str, String defval) {
		return str == null || str.isEmpty() ? defval : str;
	}

	/**
	 * Reads a numeric flag: "" and "0" give false, "2" gives true; other text throws
	 * NumberFormatException, which fromMap catches and turns into a null result.
	 */
	private static boolean parseFlag(String text)
	{
		if (text.isEmpty())
		{
			return false;
		}
		return Integer.parseInt(text, 10) != 0;
	}

	/**
	 * Returns null when value is not a Map, when ticket_id or account_id is missing, or when a key
	 * holds a type its branch does not accept. Numbers may arrive only as String or Integer, so a
	 * Long is rejected. Keys that are absent leave the reset() defaults, and several labels fall
	 * back to text built from their id.
	 */
	public static Ticket fromMap(Object value) {
		if (!(value instanceof Map)) {
			return null;
		}

		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)value;

			Ticket ticket = new Ticket();

			// ticket_id is required; "17" and 17 both give id 17.
			Object objtmp = map.get("ticket_id");
			if (objtmp == null) {
				return null;
			}
			if (objtmp instanceof String) {
				objtmp = Integer.parseInt((String)objtmp);
			}
			if (objtmp instanceof Integer) {
				ticket.id = (Integer)objtmp;
			} else {
				return null;
			}

			objtmp = map.get("account_id");
			if (objtmp == null) {
				return null;
			}
			if (objtmp instanceof String) {
				objtmp = Integer.parseInt((String)objtmp);
			}
			if (objtmp instanceof Integer) {
				ticket.accountId = (Integer)objtmp;
			} else {
				return null;
			}

			// The fallback uses the account id parsed just above, so account 5 without a name
			// becomes "Account 5".
			objtmp = map.get("account_name");
			if (objtmp == null) {
				objtmp = "Account " + ticket.accountId;
			}
			if (objtmp instanceof String) {
				ticket.accountName = (String)objtmp;
			} else {
				return null;
			}

			// The fallback text is built from the id read earlier, so id must be parsed before
			// this step.
			objtmp = map.get("ticketnumber");
			if (objtmp == null) {
				objtmp = "Ticket  " + ticket.id;
			}
			if (objtmp instanceof String) {
				ticket.ticketNumber = (String)objtmp;
			} else {
				return null;
			}

			objtmp = map.get("ticket_subject");
			if (objtmp instanceof String) {
				ticket.subject = (String)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("location");
			if (objtmp instanceof String) {
				ticket.location = (String)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("module_id");
			if (objtmp instanceof String) {
				objtmp = Integer.parseInt((String)objtmp);
				ticket.moduleId = (Integer)objtmp;
			} else if (objtmp instanceof Integer) {
				ticket.moduleId = (Integer)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			// Flags accept a numeric string, an Integer (any non-zero value is true) or a Boolean.
			objtmp = map.get("isclosed");
			if (objtmp instanceof String) {
				ticket.closed = parseFlag((String)objtmp);
			} else if (objtmp instanceof Integer) {
				ticket.closed = (Integer)objtmp != 0;
			} else if (objtmp instanceof Boolean) {
				ticket.closed = (Boolean)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("sendalert");
			if (objtmp instanceof String) {
				ticket.sendAlert = parseFlag((String)objtmp);
			} else if (objtmp instanceof Integer) {
				ticket.sendAlert = (Integer)objtmp != 0;
			} else if (objtmp instanceof Boolean) {
				ticket.sendAlert = (Boolean)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("ismainInMerge");
			if (objtmp instanceof String) {
				ticket.mainInMerge = parseFlag((String)objtmp);
			} else if (objtmp instanceof Integer) {
				ticket.mainInMerge = (Integer)objtmp != 0;
			} else if (objtmp instanceof Boolean) {
				ticket.mainInMerge = (Boolean)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			// An empty string parses to 0 here, and 0 is mapped to null just below, so both mean
			// not merged.
			objtmp = map.get("mergedWith");
			if (objtmp instanceof String) {
				String str = (String)objtmp;
				objtmp = str.isEmpty() ? 0 : Integer.parseInt(str);
				ticket.mergedWith = (Integer)objtmp;
			} else if (objtmp instanceof Integer) {
				ticket.mergedWith = (Integer)objtmp;
			} else if (objtmp != null) {
				return null;
			}
			if (ticket.mergedWith != null && ticket.mergedWith == 0 ) {
				ticket.mergedWith = null;
			}

			// The merged ticket number is read only for merged tickets, and an empty one becomes
			// null.
			if (ticket.mergedWith != null) {
				objtmp = map.get("mergedTicketNumber");
				if (objtmp instanceof String) {
					ticket.mergedTicketNumber = (String)objtmp;
				} else if (objtmp != null) {
					return null;
				}
				if (ticket.mergedTicketNumber != null && ticket.mergedTicketNumber.isEmpty()) {
					ticket.mergedTicketNumber = null;
				}
			}

			objtmp = map.get("total_time");
			if (objtmp instanceof String) {
				objtmp = Integer.parseInt((String)objtmp);
				ticket.totalTime = (Integer)objtmp;
			} else if (objtmp instanceof Integer) {
				ticket.totalTime = (Integer)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			// Cost accepts String, Integer, Double or Float; the string "12.5" gives 12.5.
			objtmp = map.get("total_cost");
			if (objtmp instanceof String) {
				objtmp = Double.parseDouble((String)objtmp);
				ticket.totalCost = (Double)objtmp;
			} else if (objtmp instanceof Integer) {
				ticket.totalCost = (Integer)objtmp;
			} else if (objtmp instanceof Double) {
				ticket.totalCost = (Double)objtmp;
			} else if (objtmp instanceof Float) {
				ticket.totalCost = (Float)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("is_assistance");
			if (objtmp instanceof String) {
				ticket.isAssistance = parseFlag((String)objtmp);
			} else if (objtmp instanceof Integer) {
				ticket.isAssistance = (Integer)objtmp != 0;
			} else if (objtmp instanceof Boolean) {
				ticket.isAssistance = (Boolean)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("newReply");
			if (objtmp instanceof String) {
				ticket.newReply = parseFlag((String)objtmp);
			} else if (objtmp instanceof Integer) {
				ticket.newReply = (Integer)objtmp != 0;
			} else if (objtmp instanceof Boolean) {
				ticket.newReply = (Boolean)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("hasReaded");
			if (objtmp instanceof String) {
				ticket.hasRead = parseFlag((String)objtmp);
			} else if (objtmp instanceof Integer) {
				ticket.hasRead = (Integer)objtmp != 0;
			} else if (objtmp instanceof Boolean) {
				ticket.hasRead = (Boolean)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			// Timestamps are Unix seconds; multiplying by 1000L works in long and avoids int
			// overflow, so 60 becomes a Date 60000 ms after the epoch.
			objtmp = map.get("created");
			if (objtmp != null) {
				if (objtmp instanceof String) {
					objtmp = Integer.parseInt((String)objtmp);
				}
				if (objtmp instanceof Integer) {
					objtmp = new Date((Integer)objtmp * 1000L);
				}
				if (objtmp instanceof Date) {
					ticket.created = (Date)objtmp;
				} else {
					return null;
				}
			}

			objtmp = map.get("created_user_id");
			if (objtmp instanceof String) {
				ticket.createdUserId = (String)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("created_user_name");
			// The fallback needs createdUserId, so when neither key is present the name stays
			// null.
			if (objtmp == null && ticket.createdUserId != null) {
				objtmp = "User " + ticket.createdUserId;
			}
			if (objtmp instanceof String) {
				ticket.createdUserName = (String)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("created_user_email");
			if (objtmp instanceof String) {
				ticket.createdUserEmail = (String)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			// As with mergedWith, "" and 0 both end as null, meaning no user.
			objtmp = map.get("user_id");
			if (objtmp instanceof String) {
				String str = (String)objtmp;
				objtmp = str.isEmpty() ? 0 : Integer.parseInt(str);
				ticket.userId = (Integer)objtmp;
			} else if (objtmp instanceof Integer) {
				ticket.userId = (Integer)objtmp;
			} else if (objtmp != null) {
				return null;
			}
			if (ticket.userId != null && ticket.userId == 0) {
				ticket.userId = null;
			}

			objtmp = map.get("user_name");
			if (objtmp == null && ticket.userId != null) {
				objtmp = "User " + ticket.userId;
			}
			if (objtmp instanceof String) {
				ticket.userName = (String)objtmp;
			} else if (objtmp != null) {
				return null;
			}
			// An empty name becomes null, so callers only ever see null for no name; the generated
			// name above applies only when the key is absent.
			if (ticket.userName != null && ticket.userName.isEmpty()) {
				ticket.userName = null;
			}

			objtmp = map.get("email");
			if (objtmp instanceof String) {
				ticket.email = (String)objtmp;
			} else if (objtmp != null) {
				return null;
			}
			if (ticket.email != null && ticket.email.isEmpty()) {
				ticket.email = null;
			}

			// The assignee fields snapshot the user as loaded; later setUser calls change only
			// userId, userName and email.
			ticket.currentAssigneeId = ticket.userId;
			ticket.assigneeName = ticket.userName;
			ticket.assigneeEmail = ticket.email;

			objtmp = map.get("lastActionTime");
			if (objtmp != null) {
				if (objtmp instanceof String) {
					objtmp = Integer.parseInt((String)objtmp);
				}
				if (objtmp instanceof Integer) {
					objtmp = new Date((Integer)objtmp * 1000L);
				}
				if (objtmp instanceof Date) {
					ticket.lastActionTime = (Date)objtmp;
				} else {
					return null;
				}
			}

			objtmp = map.get("lastActionUser");
			if (objtmp instanceof String) {
				ticket.lastActionUser = (String)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("replied_user");
			if (objtmp instanceof String) {
				ticket.repliedUser = (String)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("priority_id");
			if (objtmp instanceof String) {
				objtmp = Integer.parseInt((String)objtmp);
				ticket.priorityId = (Integer)objtmp;
			} else if (objtmp instanceof Integer) {
				ticket.priorityId = (Integer)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("priority_label");
			if (objtmp == null && ticket.priorityId != null) {
				objtmp = "Priority " + ticket.priorityId;
			}
			if (objtmp instanceof String) {
				ticket.priorityLabel = (String)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			// Color.parseColor throws IllegalArgumentException for text it cannot read; catching
			// it here gives -1 instead of rejecting the whole ticket.
			objtmp = map.get("css_class");
			if (objtmp instanceof String) {
				try {
					String str = (String)objtmp;
					ticket.priorityColor = str.isEmpty() ? -1 : Color.parseColor(str);
				} catch (IllegalArgumentException ex) {
					ticket.priorityColor = -1;
				}
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("status_id");
			if (objtmp instanceof String) {
				objtmp = Integer.parseInt((String)objtmp);
				ticket.statusId = (Integer)objtmp;
			} else if (objtmp instanceof Integer) {
				ticket.statusId = (Integer)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("status_label");
			if (objtmp == null && ticket.statusId != null) {
				objtmp = "Status " + ticket.statusId;
			}
			if (objtmp instanceof String) {
				ticket.statusLabel = (String)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("ticket_type_id");
			if (objtmp instanceof String) {
				objtmp = Integer.parseInt((String)objtmp);
				ticket.typeId = (Integer)objtmp;
			} else if (objtmp instanceof Integer) {
				ticket.typeId = (Integer)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("types_label");
			if (objtmp == null && ticket.typeId != null) {
				objtmp = "Type " + ticket.typeId;
			}
			if (objtmp instanceof String) {
				ticket.typeLabel = (String)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("section_id");
			if (objtmp instanceof String) {
				objtmp = Integer.parseInt((String)objtmp);
				ticket.sectionId = (Integer)objtmp;
			} else if (objtmp instanceof Integer) {
				ticket.sectionId = (Integer)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			objtmp = map.get("section_label");
			if (objtmp == null && ticket.sectionId != null) {
				objtmp = "Section " + ticket.sectionId;
			}
			if (objtmp instanceof String) {
				ticket.sectionLabel = (String)objtmp;
			} else if (objtmp != null) {
				return null;
			}

			ticket.invalidateSearchCache();

			return ticket;
		} catch (ClassCastException ex) {
		} catch (NumberFormatException ex) {
		}

		// Reached only through the catches: a failed cast or number parse gives null, like any
		// other rejected input.
		return null;
	}

	/**
	 * Adds one field to the search text, skipping null and any value that normalizes to empty.
	 * Entries are separated by a newline so words from neighbouring fields do not run together.
	 */
	private void appendSearchable(StringBuilder sb, String v) {
		if (v == null) {
			return;
		}

		v = normalize(v);
		if (v.isEmpty()) {
			return;
		}

		if (sb.length() > 0) {
			sb.append("\n");
		}
		sb.append(v);
	}

	public static String valueOrDefault(String str, String def) {
		return str != null ? str : def;
	}

	/**
	 * HTML-escapes plainText, turns each line separator into <br> and wraps the result in one
	 * paragraph: "a<b\nc" becomes "<p>a&lt;b<br>c</p>" when the separator is \n.
	 */
	public static String toHtml(String plainText) {
		String escapedText = TextUtils.htmlEncode(plainText);
		// Falls back to \n if the property is unset.
		String lineSeparator = System.getProperty("line.separator");
		if (lineSeparator == null) {
			lineSeparator = "\n";
		}
		escapedText = escapedText.replace(lineSeparator, "<br>");
		return "<p>" + escapedText + "</p>";
	}

	public int getPriorityColor() {
		return priorityColor;
	}

	public Integer getPriorityId() {
		return priorityId;
	}

	public String getPriorityLabel() {
		return priorityLabel;
	}

	public Integer getSectionId() {
		return sectionId;
	}

	public String getSectionLabel() {
		return sectionLabel;
	}

	public Integer getStatusId() {
		return statusId;
	}

	public String getStatusLabel() {
		return statusLabel;
	}

	public String getSubject() {
		return subject;
	}

	public int getId() {
		return id;
	}

	public String getTicketNumber() {
	    return ticketNumber;
	}

	public int getPendingTime() {
		return pendingTime;
	}

	/**
	 * Includes time not yet flushed: totalTime 120 with pendingTime 30 returns 150.
	 */
	public int getTotalTime() {
		return totalTime + pendingTime;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public String getTypeLabel() {
		return typeLabel;
	}

	/**
	 * A null name becomes "User " plus the id, for example "User 42"; the search cache is cleared
	 * because userName is searched.
	 */
	public void setUser(int uid, String name, String email) {
		this.userId = uid;
		this.userName = name != null ? name : "User " + uid;
		this.email = email;
		invalidateSearchCache();
	}

	public void setLinkedAsset(int aid, String name) {
		this.linkedAssetId = aid;
		this.linkedAssetName = name;
	}

	public void setPendingCost(double cost) {
		this.pendingCost = cost;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * Uses the same -1 for an unknown color as fromMap and reset.
	 */
	public void setPriority(int id, String label, int color) {
		this.priorityId = id;
		this.priorityLabel = label;
		this.priorityColor = color;
	}

	public void setSection(int id, String label) {
		this.sectionId = id;
		this.sectionLabel = label;
	}

	public void setStatus(int id, String label) {
		this.statusId = id;
		this.statusLabel = label;
	}

	public void setSubject(String subject) {
		this.subject = subject;
		invalidateSearchCache();
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Builds the request body for a reply. It always sends sendalert 1 and current_assigne_id 0,
	 * and leaves zero totals and null ids out of the map. It also calls flushTime(true) and
	 * flushCost(true), so pending amounts move into the totals before they are read: totalTime 120
	 * with pendingTime 30 sends total_time 150 and leaves pendingTime 0.
	 */
	Map<String, Object> toReplyMap(String message) {
	    Map<String, Object> map = new HashMap<>();
	    if (this.subject != null) {
	        map.put("ticket_subject", this.subject);
	    }
	    if (message != null) {
	        // The message is already HTML (TicketReply converts it), so it is sent unchanged, as in
	        // toUpdateMap.
	        map.put("message", message);
	    }
	    map.put("sendalert", 1);
	    map.put("current_assigne_id", 0);
	    map.put("assignee_user_id", userId != null ? userId : 0);
	    if (priorityId != null) {
	        map.put("ticket_priority_id", priorityId);
	    }
	    if (statusId != null) {
	        map.put("ticket_status_id", statusId);
	    }
	    if (typeId != null) {
	        map.put("ticket_type_id", typeId);
	    }
	    if (sectionId != null) {
	        map.put("ticket_section_id", sectionId);
	    }
	    if (linkedAssetId != null) {
	        map.put("linked_asset_id", linkedAssetId);
	    }
	    // Must run before the totals are read; a second toReplyMap call does not add the same
	    // pending time again because it is zeroed here.
	    flushTime(true);
	    if (this.totalTime != 0) {
	        map.put("total_time", this.totalTime);
	    }
	    flushCost(true);
	    if (this.totalCost != 0) {
	        map.put("total_cost", this.totalCost);
	    }
	    return map;
	}

	public void setPendingTime(int seconds) {
		this.pendingTime = seconds;
	}

	/**
	 * Builds an update request from the current fields. Unlike toReplyMap, it sends only the
	 * pending time and cost, not the totals, and it does not flush them, so the caller decides
	 * with flushTime and flushCost whether they count. privateMsG is 1 for a log entry and 0
	 * otherwise.
	 */
	Map<String, Object> toUpdateMap(String message, boolean isLog, boolean addCost) {
		Map<String, Object> map = new HashMap<>();
		map.put("ticket_id", id);
		if (subject != null) {
			map.put("ticket_subject", subject);
		}
		if (message != null) {
			map.put("message", message);
		}
		map.put("sendalert", sendAlert ? 1 : 0);
		// Sends the assignee as loaded next to the current userId, with 0 for none in both.
		map.put("current_assigne_id", currentAssigneeId != null ? currentAssigneeId : 0);
		map.put("assignee_user_id", userId != null ? userId : 0);
		if (priorityId != null) {
			map.put("ticket_priority_id", priorityId);
		}
		if (statusId != null) {
			map.put("ticket_status_id", statusId);
		}
		if (typeId != null) {
			map.put("ticket_type_id", typeId);
		}
		if (sectionId != null) {
			map.put("ticket_section_id", sectionId);
		}
		if (linkedAssetId != null) {
			map.put("linked_asset_id", linkedAssetId);
		}
		if (pendingTime != 0) {
			map.put("total_time", pendingTime);
		}
		if (pendingCost != 0) {
			map.put("total_cost", pendingCost);
		}
		if (addCost) {
			map.put("total_cost", 1);
		}
		map.put("privateMsG", isLog ? 1 : 0);
		return map;
	}
	public void setType(int id, String label) {
		this.typeId = id;
		this.typeLabel = label;
	}

	/**
	 * Builds searchCache on the first call from subject, ticket number, creator name, user name
	 * and location, then does a plain substring test. The cache is lowercased and
	 * whitespace-collapsed, so v must be in the same form (for example passed through normalize)
	 * to match mixed-case text.
	 */
	public boolean containsText(String v) {
		if (searchCache == null) {
			StringBuilder sb = new StringBuilder();
			appendSearchable(sb, subject);
			appendSearchable(sb, ticketNumber);
			appendSearchable(sb, createdUserName);
			appendSearchable(sb, userName);
			appendSearchable(sb, location);
			searchCache = sb.toString();
		}
		return searchCache.contains(v);
	}

	/**
	 * Copies every field, including searchCache, so the copy needs no rebuild. Both Date fields
	 * get new Date objects, which keeps later changes to one ticket's dates out of the other.
	 */
	public void copyFrom(Ticket other) {
		this.id = other.id;
		this.accountId = other.accountId;
		this.accountName = other.accountName;
		this.ticketNumber = other.ticketNumber;
		this.subject = other.subject;
		this.location = other.location;
		this.moduleId = other.moduleId;
		this.closed = other.closed;
		this.sendAlert = other.sendAlert;
		this.mainInMerge = other.mainInMerge;
		this.mergedWith = other.mergedWith;
		this.mergedTicketNumber = other.mergedTicketNumber;
		this.totalTime = other.totalTime;
		this.pendingTime = other.pendingTime;
		this.totalCost = other.totalCost;
		this.pendingCost = other.pendingCost;
		this.isAssistance = other.isAssistance;
		this.newReply = other.newReply;
		this.hasRead = other.hasRead;
		this.created = other.created != null ? new Date(other.created.getTime()) : null;
		this.createdUserId = other.createdUserId;
		this.createdUserName = other.createdUserName;
		this.createdUserEmail = other.createdUserEmail;
		this.currentAssigneeId = other.currentAssigneeId;
		this.assigneeName = other.assigneeName;
		this.assigneeEmail = other.assigneeEmail;
		this.userId = other.userId;
		this.userName = other.userName;
		this.email = other.email;
		this.lastActionTime = other.lastActionTime != null ? new Date(other.lastActionTime.getTime()) : null;
		this.lastActionUser = other.lastActionUser;
		this.repliedUser = other.repliedUser;
		this.priorityId = other.priorityId;
		this.priorityLabel = other.priorityLabel;
		this.priorityColor = other.priorityColor;
		this.statusId = other.statusId;
		this.statusLabel = other.statusLabel;
		this.typeId = other.typeId;
		this.typeLabel = other.typeLabel;
		this.sectionId = other.sectionId;
		this.sectionLabel = other.sectionLabel;
		this.linkedAssetId = other.linkedAssetId;
		this.linkedAssetName = other.linkedAssetName;
		this.searchCache = other.searchCache;
	}

	/**
	 * Returns every field to its empty state: 0 or false for primitives, null for objects and -1
	 * for priorityColor. The no-argument constructor relies on it.
	 */
	public void reset() {
		this.id = 0;
		this.accountId = 0;
		this.accountName = null;
		this.ticketNumber = null;
		this.subject = null;
		this.location = null;
		this.moduleId = 0;
		this.closed = false;
		this.sendAlert = false;
		this.mainInMerge = false;
		this.mergedWith = null;
		this.mergedTicketNumber = null;
		this.totalTime = 0;
		this.pendingTime = 0;
		this.totalCost = 0;
		this.pendingCost = 0;
		this.isAssistance = false;
		this.newReply = false;
		this.hasRead = false;
		this.created = null;
		this.createdUserId = null;
		this.createdUserName = null;
		this.createdUserEmail = null;
		this.currentAssigneeId = null;
		this.assigneeName = null;
		this.assigneeEmail = null;
		this.userId = null;
		this.userName = null;
		this.email = null;
		this.lastActionTime = null;
		this.lastActionUser = null;
		this.repliedUser = null;
		this.priorityId = null;
		this.priorityLabel = null;
		this.priorityColor = -1;
		this.statusId = null;
		this.statusLabel = null;
		this.typeId = null;
		this.typeLabel = null;
		this.sectionId = null;
		this.sectionLabel = null;
		this.linkedAssetId = null;
		this.linkedAssetName = null;
		this.searchCache = null;
	}

	/**
	 * With send true, the pending cost is added to totalCost; with false, it is discarded. Either
	 * way pendingCost ends at 0, so getTotalCost is unchanged after a send and drops by the
	 * pending amount after a discard.
	 */
	public void flushCost(boolean send) {
		if (send) {
			totalCost += pendingCost;
		}
		pendingCost = 0;
	}

	/**
	 * Must follow any change to a searched field; setSubject and setUser call it themselves.
	 */
	public void invalidateSearchCache() {
		searchCache = null;
	}

	/**
	 * Same rule as flushCost, applied to time: with total 120 and pending 30, send true leaves 150
	 * and send false leaves 120; pending is 0 after both.
	 */
	public void flushTime(boolean send) {
		if (send) {
			totalTime += pendingTime;
		}
		pendingTime = 0;
	}

	public Integer getCurrentAssigneeId() {
	    return currentAssigneeId;
	}

	public String getAssigneeName() {
		return assigneeName;
	}

	public String getAssigneeEmail() {
		return assigneeEmail;
	}

	public Integer getUserId() {
	    return userId;
    }

    public String getUserName() {
        return userName;
    }

	public Integer getLinkedAssetId() {
		return linkedAssetId;
	}

	public String getLinkedAssetName() {
		return linkedAssetName;
	}

	public double getPendingCost() {
		return pendingCost;
	}

	/**
	 * Includes pending cost, matching getTotalTime.
	 */
	public double getTotalCost() {
		return totalCost + pendingCost;
	}

	public Date getCreated() {
		return created;
	}

	public String getCreatedUserName() {
		return createdUserName;
	}

	public boolean hasRead() {
		return hasRead;
	}

	public boolean isClosed() {
		return closed;
	}

	public String getLocation() {
		return location;
	}

	public Integer getMergedWith() {
		return mergedWith;
	}

	public String getMergedTicketNumber() {
		return mergedTicketNumber;
	}
}
