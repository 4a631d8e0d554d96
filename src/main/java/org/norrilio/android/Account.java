/*
 * Models one server account and keeps it in the local SQLite "Account" table. An instance is built
 * in one of two ways: from a decoded server response map, which is checked field by field, or from
 * a cursor row whose column order follows COLUMNS. toContentValues turns an instance back into a
 * row. The static helpers create, upgrade, query, update and clear the table. The mobile token is
 * the account's lookup key: the table keeps it unique, findByMobileToken and updateKtVersion
 * select on it, and matchesCredentials compares it with cached credentials.
 */
package org.norrilio.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

public class Account {

	public String accountName;
	public String mobileToken;
	public int serverVersion;
	public int ktVersion;
	public int rootKbpUuid;
	public String status;
	public int quota;
	public int accountId;
	/**
	 * Defaults to true when the map has no "accessible" key; accessibleMsg is read from the map
	 * only when this is false, and otherwise stays the empty string.
	 */
	public boolean accessible;
	public String accessibleMsg;
	
	/**
	 * Throws IllegalArgumentException on the first required key that is missing or has the wrong
	 * type: account_id, account_name, mobile_token, account_version, ktversion and root_kbpuuid.
	 * account_status, quota and accessible are optional, but a value that is present with the
	 * wrong type is still rejected.
	 */
	public Account(Map<String, Object> obj)
	{
		Object tempId = obj.get("account_id");
		Integer id = null;
		if (tempId == null)
			throw new IllegalArgumentException("account_id not found");
		else if (tempId instanceof String)
		{
			// A string id that does not parse leaves id null, so the check below rejects it along
			// with zero, negative and other-typed values; "12" becomes 12, while "abc" throws.
			try {
				id = Integer.parseInt((String) tempId);
			} catch (NumberFormatException e) {
			}
		}
		else if (tempId instanceof Integer)
			id = (Integer) tempId;
		if (id == null || id.intValue() <= 0)
			throw new IllegalArgumentException("account_id invalid");
		accountId = id.intValue();
		
		tempId = obj.get("account_name");
		String acctName = null;
		if (tempId == null)
			throw new IllegalArgumentException("account_name not found");
		else if (tempId instanceof String)
			acctName = (String) tempId;
		if (acctName == null)
			throw new IllegalArgumentException("account_name invalid");

		accountName = acctName;
		// An empty name gets a generated label, so account_id 7 yields "Account 7" and the NOT
		// NULL name column never holds an empty name from the server.
		if (accountName.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Account ");
			sb.append(accountId);
			accountName = sb.toString();
		}
		
		tempId = obj.get("mobile_token");
		String token = null;
		if (tempId == null)
			throw new IllegalArgumentException("mobile_token not found");
		else if (tempId instanceof String)
			token = (String) tempId;
		if (token == null || token.isEmpty())
			throw new IllegalArgumentException("mobile_token invalid");

		mobileToken = token;
		
		// Unlike account_id, the version and uuid keys must arrive as Integer; a numeric string is
		// rejected as invalid.
		tempId = obj.get("account_version");
		Integer version = null;
		if (tempId == null)
			throw new IllegalArgumentException("account_version not found");
		else if (tempId instanceof Integer)
			version = (Integer) tempId;
		if (version == null || version.intValue() < 0)
			throw new IllegalArgumentException("account_version invalid");

		serverVersion = version;

		tempId = obj.get("ktversion");
		version = null;
		if (tempId == null)
			throw new IllegalArgumentException("ktversion not found");
		else if (tempId instanceof Integer)
			version = (Integer) tempId;
		if (version == null || version.intValue() < 0)
			throw new IllegalArgumentException("ktversion invalid");

		ktVersion = version;

		tempId = obj.get("root_kbpuuid");
		Integer uuid = null;
		if (tempId == null)
			throw new IllegalArgumentException("root_kbpuuid not found");
		else if (tempId instanceof Integer)
			uuid = (Integer) tempId;
		if (uuid == null || uuid.intValue() < 0)
			throw new IllegalArgumentException("root_kbpuuid invalid");

		rootKbpUuid = uuid;

		tempId = obj.get("account_status");
		// A missing status becomes the empty string rather than null, which suits the NOT NULL
		// status column and counts as empty for isStatusEmpty.
		String accStatus = "";
		if (tempId != null)
		{
			accStatus = null;
			if (tempId instanceof String)
				accStatus = (String) tempId;
			if (accStatus == null)
				throw new IllegalArgumentException("account_status invalid");
		}

		status = accStatus;

		tempId = obj.get("quota");
		// A missing quota becomes 0; any Integer value is accepted, including a negative one.
		int accountQuota = 0;
		if (tempId != null)
		{
			Integer q = null;
			if (tempId instanceof Integer)
				q = (Integer) tempId;
			if (q == null)
				throw new IllegalArgumentException("quota invalid");
			accountQuota = q;
		}

		quota = accountQuota;

		tempId = obj.get("accessible");
		boolean isAccessible = true;
		if (tempId != null)
		{
			Boolean value = null;
			if (tempId instanceof Boolean)
				value = (Boolean) tempId;
			if (value == null)
				throw new IllegalArgumentException("accessible invalid");
			isAccessible = value;
		}

		accessible = isAccessible;

		accessibleMsg = "";
		if (!isAccessible)
		{
			tempId = obj.get("accessible_msg");
			if (tempId != null)
			{
				String value = null;
				if (tempId instanceof String)
					value = (String) tempId;
				if (value == null)
					throw new IllegalArgumentException("accessible_msg invalid");
				accessibleMsg = value;
			}
		}
	}

	/**
	 * This order fixes the cursor indexes read by the Cursor constructor and the column lists
	 * built by createTable and upgradeTable, so entries must not be reordered.
	 */
	public static String[] COLUMNS = new String[] { "_id", "name", "mobileToken", "serverVersion", "KTVersion", "rootKBPUUID", "status", "quota", "accountId", "accessible", "accessible_msg" };


	/**
	 * Reads columns by position, so the cursor must come from a query that projects COLUMNS in
	 * order; index 0, the row id, is not read. The accessible flag is stored as an integer, and
	 * any nonzero value maps to true.
	 */
	public Account(Cursor cur)
	{
		accountName = cur.getString(1);
		mobileToken = cur.getString(2);
		serverVersion = cur.getInt(3);
		ktVersion = cur.getInt(4);
		rootKbpUuid = cur.getInt(5);
		status = cur.getString(6);
		quota = cur.getInt(7);
		accountId = cur.getInt(8);
		accessible = (cur.getInt(9) != 0);
		accessibleMsg = cur.getString(10);
	}
	
	public static void deleteAll(SQLiteDatabase db)
	{
		// Removes every row but keeps the table itself.
		db.delete("Account", null, null);
	}
	
	public static void createTable(SQLiteDatabase db)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE \"Account\" (");
		sb.append("\"").append(COLUMNS[0]).append("\" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("\"").append(COLUMNS[1]).append("\" TEXT NOT NULL, ");
		// UNIQUE ON CONFLICT REPLACE means an insert with an existing mobile token replaces the
		// old row, so at most one row exists per token.
		sb.append("\"").append(COLUMNS[2]).append("\" TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, ");
		sb.append("\"").append(COLUMNS[3]).append("\" INTEGER NOT NULL, ");
		sb.append("\"").append(COLUMNS[4]).append("\" INTEGER NOT NULL, ");
		sb.append("\"").append(COLUMNS[5]).append("\" INTEGER NOT NULL, ");
		sb.append("\"").append(COLUMNS[6]).append("\" TEXT NOT NULL, ");
		sb.append("\"").append(COLUMNS[7]).append("\" INTEGER NOT NULL, ");
		sb.append("\"").append(COLUMNS[8]).append("\" INTEGER NOT NULL, ");
		//New in version 8
		sb.append("\"").append(COLUMNS[9]).append("\" BOOL DEFAULT 1, ");
		sb.append("\"").append(COLUMNS[10]).append("\" TEXT");
		sb.append(");");
		
		db.execSQL(sb.toString());
	}
	
	/**
	 * Returns the first row with the given token, or null when no row matches or when the query or
	 * row conversion throws; the cursor is closed on every path.
	 */
	public static Account findByMobileToken(SQLiteDatabase db, String mobileToken)
	{
		Cursor cur = null;
		Account result = null;
		
		try {
			cur = db.query("Account", COLUMNS, "\"mobileToken\" = ?", new String[] { mobileToken }, null, null, null);

			if (cur.getCount() > 0)
			{
				cur.moveToFirst();
				
				if (!cur.isAfterLast())
					result = new Account(cur);
			}
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cur != null)
				cur.close();
		}
		
		return result;
	}
	
	public static void updateKtVersion(SQLiteDatabase db, String mobileToken, int ktVersion)
	{
		ContentValues vals = new ContentValues();
		vals.put("KTVersion", ktVersion);
		
		// Only the KTVersion column changes; if the token is unknown, no row is touched.
		db.update("Account", vals, "\"mobileToken\" = ?", new String[] { mobileToken });
	}
	
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Rebuild the table through a temporary copy
		if (newVersion >= 2 && oldVersion <= 1)
		{
			// The rebuilt table stops at accountId and leaves out accessible and accessible_msg.
			// The version 8 block below adds them, and an upgrade from 1 straight to 8 or later
			// runs both blocks in order, so creating them here would make ADD COLUMN fail on
			// duplicates.
			String TEMP_TABLE_NAME = "Account_TEMP";
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE \"").append(TEMP_TABLE_NAME).append("\" (");
			sb.append("\"").append(COLUMNS[0]).append("\" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sb.append("\"").append(COLUMNS[1]).append("\" TEXT NOT NULL, ");
			sb.append("\"").append(COLUMNS[2]).append("\" TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, ");
			sb.append("\"").append(COLUMNS[3]).append("\" INTEGER NOT NULL, ");
			sb.append("\"").append(COLUMNS[4]).append("\" INTEGER NOT NULL, ");
			sb.append("\"").append(COLUMNS[5]).append("\" INTEGER NOT NULL, ");
			sb.append("\"").append(COLUMNS[6]).append("\" TEXT NOT NULL, ");
			sb.append("\"").append(COLUMNS[7]).append("\" INTEGER NOT NULL, ");
			sb.append("\"").append(COLUMNS[8]).append("\" INTEGER NOT NULL");
			sb.append(");");

			db.execSQL(sb.toString());
			
			sb = new StringBuilder();
			sb.append("INSERT INTO \"").append(TEMP_TABLE_NAME).append("\" (\"");
			
			// Copy "name" through "accountId"
			int columnCount = COLUMNS.length - 2;
			// With 11 columns, columnCount is 9, so i runs from 1 to 8 and both lists read name
			// through accountId. _id is skipped, so copied rows get new ids.
			for (int i = 1; i < columnCount; i++)
			{
				if (i != 1)
					sb.append("\", \"");

				sb.append(COLUMNS[i]);
			}
			
			sb.append("\") SELECT \"");
			for (int i = 1; i < columnCount; i++)
			{
				if (i != 1)
					sb.append("\", \"");

				sb.append(COLUMNS[i]);
			}
			
			sb.append("\" FROM \"Account\";");
			
			db.execSQL(sb.toString());
			
			// The old table is dropped only after the copy statement has run without throwing; the
			// rename then puts the copy under the original name.
			db.execSQL("DROP TABLE IF EXISTS \"Account\";");
			db.execSQL("ALTER TABLE \"" + TEMP_TABLE_NAME + "\" RENAME TO \"Account\";");
		}
		
		//New in version 8
		if (newVersion >= 8 && oldVersion <= 7)
		{
			// DEFAULT 1 marks every existing row as accessible.
			db.execSQL("ALTER TABLE \"Account\" ADD COLUMN \"accessible\" BOOL DEFAULT 1;");
			db.execSQL("ALTER TABLE \"Account\" ADD COLUMN \"accessible_msg\" TEXT;");
		}
	}

	/**
	 * Leaves out _id, so on insert the database assigns the row id.
	 */
	public ContentValues toContentValues()
	{
		ContentValues vals = new ContentValues();
		vals.put("name", accountName);
		vals.put("mobileToken", mobileToken);
		vals.put("serverVersion", serverVersion);
		vals.put("KTVersion", ktVersion);
		vals.put("rootKBPUUID", rootKbpUuid);
		vals.put("status", status);
		vals.put("quota", quota);
		vals.put("accountId", accountId);
		vals.put("accessible", accessible);
		vals.put("accessible_msg", accessibleMsg);
		
		return vals;
	}

	/**
	 * Matches only when this account's token is non-empty and equals info.token; a null info never
	 * matches.
	 */
	public boolean matchesCredentials(SettingsDatabase.CacheInfo info)
	{
		if (info == null)
			return false;
		
		return (mobileToken != null && mobileToken.length() != 0 && mobileToken.equals(info.token));
	}

	/**
	 * Ignores the account's own fields and asks KBPList whether any row still has have_icon = 0.
	 * An empty result gives true, and any query error gives false.
	 */
	public boolean allIconsLoaded(final SQLiteDatabase db)
	{
		Cursor cur = null;
		try {
			cur = db.query("KBPList", new String[] { "_id", "kbpuuid" }, "have_icon = 0", null, null, null, null);

			return (cur.getCount() == 0);
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (cur != null)
				cur.close();
		}
	}
	
	public boolean isStatusEmpty()
	{
		// Treats null and the empty string alike, matching the empty default that the map
		// constructor uses for a missing status.
		return (status == null || status.isEmpty());
	}
}
