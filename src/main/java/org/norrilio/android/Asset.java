package org.norrilio.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class Asset implements Serializable {	
	public int assetId;
	public int kbpUuid;
	public KbpEntry kbp;
	public int parentId;
	public boolean modified;
	public boolean parentModified;
	public int deleted;
	public int agentState;
	public int icon;
	
	public String name;
	public String assetIdentifier;
		
	protected int addEditBlockedCache;
	public int paTestPassed;
	
	public HashMap<String, String> extraFields; 
	
	public static String[] specialKeys = {"#Current Value","#Category","#Capitalised"};	
	
	/**
	 * Order is positional. The cursor constructor and toMap read by index: 1 to 10 are fixed
	 * fields, 20 is pa_test_passed, and 11 onward are extra fields. Entries can only be appended,
	 * and fieldLabels must keep the same length and order.
	 */
	public static String[] columnNames = {
			BaseColumns._ID,
			"asset_id",					// Asset identifier
			"kbpuuid",					// KBP UUID
			"parent_id",
			"modified",
			"parent_modified",
			"deleted",
			"agent_state",
			"icon",
			"name",						// Asset Name
			"asset_identifier",			// Asset Identifier
			"model",
			"manufacturer",
			"serial_no",
			"purchase_date",
			"cost",
			"notes",
			"last_audit_date",
			"last_pa_test_date",
			"last_pa_tested_by",
			"pa_test_passed",			// Yes / No
			"pa_test_required",
			"current_value",
			"category",					// Category
			"capitalised",
	};
	
	/**
	 * fieldLabels[i] is the label for columnNames[i]. Null marks a column held in its own field
	 * instead of extraFields. A non-null label also makes createTable add a TEXT column. The "#"
	 * labels are the same strings as specialKeys.
	 */
	public static String[] fieldLabels = {
		null,						// _id
		null,						// asset_id
		null,						// kbpuuid
		null,
		null,
		null,
		null,
		null,
		null,
		null,						// name
		null,						// asset_identifier
		"Product",
		"Manufacturer",
		"Serial No",
		"Purchase Date",
		"Cost",
		"Notes",
		"Last Audit Date",
		"PA Last Test Date",
		"PA Last Tested By",
		"PA Test Passed",
		"PA Test Required",
		"#Current Value",
		"#Category",
		"#Capitalised",
	};
	
	/**
	 * Keyed by label, not column name. Labels not listed here are treated as STRING.
	 */
	@SuppressWarnings("serial")
	private static final Map<String, FieldType> fieldTypes = Collections.unmodifiableMap(new HashMap<String, FieldType>() {{
		put("Purchase Date", FieldType.DATETIME);
		put("Cost", FieldType.FLOAT);
		put("Last Audit Date", FieldType.DATETIME);
		put("PA Last Test Date", FieldType.DATETIME);
		put("#Current Value", FieldType.FLOAT);
	}});
	
	enum FieldType { STRING, INTEGER, FLOAT, DATETIME };
	
	private static final Map<String, String> labelColumns;
	static {
		Map<String, String> newLabelColumns = new HashMap<String, String>();
		for (int i = 0; i < fieldLabels.length; ++i) {
			if (fieldLabels[i] != null)
				newLabelColumns.put(fieldLabels[i], columnNames[i]);
		}
		labelColumns = Collections.unmodifiableMap(newLabelColumns);
	}
	
	// Create an asset object with default values
	public Asset() {
		this.assetId = 0;
		this.kbpUuid = 0;
		this.kbp = null;
		this.parentId = 0;
		this.modified = false;
		this.parentModified = false;
		this.deleted = 0;
		this.agentState = 0;
		this.icon = 0;
		this.name = "";
		this.assetIdentifier = "";
		this.addEditBlockedCache = -1;
		this.paTestPassed = -1;
		this.extraFields = new HashMap<String, String>();
	}
	
	// Create an asset object from an SQLite cursor
	public Asset(Cursor cursor) {
		// Indexes assume a cursor projected with columnNames in order. Index 0 (_id) is not read.
		this.assetId = cursor.getInt(1);
		this.kbpUuid = cursor.getInt(2);
		this.kbp = null;
		this.parentId = cursor.getInt(3);
		this.modified = (cursor.getInt(4) != 0);
		this.parentModified = (cursor.getInt(5) != 0);
		this.deleted = cursor.getInt(6);
		this.agentState = cursor.getInt(7);
		this.icon = cursor.getInt(8);
		this.name = cursor.getString(9);
		this.assetIdentifier = cursor.getString(10);
		// Only exact, case-sensitive "Yes" or "No" map to 1 or 0. Null or any other text leaves
		// -1.
		int paTestPassedCandidate = -1;
		if (cursor.getString(20) != null)
		{
			if (cursor.getString(20).equals("Yes")) {
				paTestPassedCandidate = 1;
			} else if (cursor.getString(20).equals("No")) {
				paTestPassedCandidate = 0;
			}
		}
		this.paTestPassed = paTestPassedCandidate;
		
		addEditBlockedCache = -1;
		
		this.extraFields = new HashMap<String, String>();
		// Stops at whichever runs out first, the cursor's columns or the labels. Null values are
		// skipped, so extraFields holds only present fields.
		int columnCount = Math.min(cursor.getColumnCount(), fieldLabels.length);
		for (int i = 11; i < columnCount; ++i) {
			if (fieldLabels[i] == null || cursor.isNull(i)) continue;
			this.extraFields.put(fieldLabels[i], cursor.getString(i));
		}
	}
	
	/**
	 * Convert a map to a bag of content values.
	 * @param map - A map to convert.
	 * @param clearModifiedFlags - Clear the modified and parent_modified fields.
	 * @return - Content values.
	 * @throws IllegalArgumentException - If a field in the map in not valid.
	 */
	public static ContentValues toContentValuesFromMap(Map<String, Object> map, boolean clearModifiedFlags) {
		ContentValues contentValues = new ContentValues();
		Object tempObj;
		if ((tempObj = map.get("asset_id")) == null) throw new IllegalArgumentException("asset_id not found");
		Integer tempInt = ((tempObj instanceof Integer ? (Integer)tempObj : null));
		if (tempInt == null) throw new IllegalArgumentException("asset_id invalid");
		contentValues.put("asset_id", tempInt);
		if ((tempObj = map.get("kbpuuid")) == null) throw new IllegalArgumentException("kbpuuid not found");
		tempInt = ((tempObj instanceof Integer ? (Integer)tempObj : null));
		// asset_id may be any Integer, including negative local IDs, but kbpuuid must be 0 or
		// more.
		if (tempInt == null || tempInt < 0) throw new IllegalArgumentException("kbpuuid invalid");
		contentValues.put("kbpuuid", tempInt);
		// deleted and icon are always reset. icon is only set again by a valid "Icon" var.
		contentValues.put("deleted", 0);
		tempObj = map.get("agent_state");
		// A missing agent_state defaults to 0. Only Integers from 0 to 3 are accepted.
		tempInt = (tempObj == null ? 0 : (tempObj instanceof Integer ? (Integer)tempObj : null));
		if (tempInt == null || tempInt < 0 || tempInt > 3) throw new IllegalArgumentException("agent_state invalid");
		contentValues.put("agent_state", tempInt);
		contentValues.put("icon", 0);
		// When false, the flag columns are absent, so an update leaves the row's flags unchanged.
		if (clearModifiedFlags) {
			contentValues.put("modified", 0);
			contentValues.put("parent_modified", 0);
		}
		
		String tempStr;
		tempObj = map.get("name");
		// A missing name becomes "", which suits the NOT NULL column. A value that is not a String
		// aborts the conversion.
		tempStr = (tempObj == null ? "" : (tempObj instanceof String ? (String)tempObj : null));
		if (tempStr == null) throw new IllegalArgumentException("name invalid");
		contentValues.put("name", tempStr);
		tempObj = map.get("asset_identifier");
		tempStr = (tempObj == null ? "" : (tempObj instanceof String ? (String)tempObj : null));
		if (tempStr == null) throw new IllegalArgumentException("asset_identifier invalid");
		contentValues.put("asset_identifier", tempStr);
		
		// Nullify other fields
		for (Map.Entry<String, String> entry : labelColumns.entrySet()) {
			contentValues.putNull(entry.getValue());
		}
		// Override strings with data supplied in vars
		if ((tempObj = map.get("vars")) != null) {
			if (!(tempObj instanceof Object[])) {
				throw new IllegalArgumentException("vars invalid");
			}
			for (Object obj : (Object[])tempObj) {
				if (!(obj instanceof Map<?, ?>)) {
					throw new IllegalArgumentException("vars invalid");
				}
				@SuppressWarnings("unchecked")
				Map<String, Object> variable = (Map<String,Object>)obj;
				Object varName = variable.get("name");
				Object varValue = variable.get("value");
				if (!(varName instanceof String)) {
					throw new IllegalArgumentException("vars invalid");
				}
				if (varValue == null) {
					varValue = "";
				}
				if (!(varValue instanceof String)) {
					throw new IllegalArgumentException("vars invalid");
				}
				// A name matching a label goes to that column. Unknown names other than "Icon" are
				// ignored.
				String column = labelColumns.get(varName);
				if (column != null) {
					contentValues.put(column, (String)varValue);
				} else {
					switch ((String)varName) {
					case "Icon":
						// The value is "group/number[.ext]" and only group 1 is accepted. For
						// example, "1/42.png" sets icon 42. "2/5.png", "/5", "1/" and "1/x.png"
						// are skipped and leave icon at 0. If several valid Icon vars appear, the
						// last one wins.
						String iconTest = (String)varValue;
						int iconSplitPoint = iconTest.indexOf('/');
						if (iconSplitPoint < 1) continue;
						String iconGroup = iconTest.substring(0, iconSplitPoint);
						try {
							int i = Integer.parseInt(iconGroup);
							if (i != 1) continue; // Only icon group 1 is accepted
						} catch (NumberFormatException e) {
							continue; // Bad group
						}
						++iconSplitPoint;
						if (iconSplitPoint >= iconTest.length()) continue;
						int iconExtPoint = iconTest.indexOf('.', iconSplitPoint);
						String iconValue;
						if (iconExtPoint < 0) {
							iconValue = iconTest.substring(iconSplitPoint);
						} else {
							iconValue = iconTest.substring(iconSplitPoint, iconExtPoint);
						}
						int newIcon;
						try {
							newIcon = Integer.parseInt(iconValue);
						} catch (NumberFormatException e) {
							continue;
						}
						contentValues.put("icon", newIcon);
						break;
					}
				}
			}
		}
		
		return contentValues;
	}
	
	/**
	 * Get a list of asset IDs (or null) for all assets marked deleted.
	 * @param dbRW - Database.
	 * @return - Null or a list of asset IDs.
	 */
	public static ArrayList<Integer> getDeletedAssetIds(SQLiteDatabase dbRW) {
		// Only positive, server-known IDs with deleted = 1 are returned. The result is null rather
		// than an empty list.
		Cursor cursor = null;
		try
		{
			cursor = dbRW.query("Asset",
					new String[] { BaseColumns._ID, "asset_id", },
					"\"asset_id\" > 0 AND \"deleted\" = 1",
					null,
					null,
					null,
					null);
			if (cursor.getCount() > 0)
			{
				ArrayList<Integer> deleteIds = new ArrayList<Integer>(cursor.getCount());
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
				{
					deleteIds.add(cursor.getInt(1));
				}
				return deleteIds;
			}
			return null;
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * Initialise the kbp field in all assets in the array. This function uses
	 * a temporary structure in order load each kbp once.
	 * @param dbRW - Database.
	 * @param assets - Array of assets.
	 */
	public static void loadKbps(SQLiteDatabase dbRW, Asset[] assets) {
		if (assets == null || assets.length == 0) return;
		// Used as a set, so KbpEntry.find runs once per distinct uuid. Assets that already have a
		// kbp are skipped. Elements must not be null.
		SparseBooleanArray uuids = new SparseBooleanArray();
		for (Asset asset : assets) {
			if (asset.kbp == null) {
				uuids.put(asset.kbpUuid, true);
			}
		}
		if (uuids.size() == 0) return;
		for (int i = 0; i < uuids.size(); ++i) {
			int uuid = uuids.keyAt(i);
			KbpEntry kbp = KbpEntry.find(dbRW, uuid, true);
			for (Asset asset : assets) {
				if (asset.kbp == null && asset.kbpUuid == uuid) {
					asset.kbp = kbp;
				}
			}
		}
	}
	
	/**
	 * Construct a cursor for assets modified during offline operation.
	 * @param dbRW - Database.
	 * @return - Cursor. This should be closed when it is no longer needed.
	 */
	public static Cursor queryModified(SQLiteDatabase dbRW) {
		// Projects all of columnNames so rows can go to toMap or the cursor constructor.
		return dbRW.query("Asset", 
				  columnNames, 
				  "\"modified\" <> 0 OR \"parent_modified\" <> 0",
				  null, 
				  null,
				  null, 
				  null);
	}

	private static FieldType getFieldType(String columnName) {
		FieldType type = fieldTypes.get(columnName);
		if (type == null) type = FieldType.STRING;
		return type;
	}
	
	/**
	 * Convert a database cursor into a map.
	 * @param cursor - Database cursor currently positioned on the asset to be recorded.
	 * @return - A map.
	 */
	public static HashMap<String, Object> toMap(Cursor cursor, boolean alwaysIncludeModified) {
		HashMap<String, Object> assetMap = new HashMap<String, Object>();
		assetMap.put("asset_id", cursor.getInt(1));
		assetMap.put("kbpuuid", cursor.getInt(2));
		// parent_id is sent only when reparented or when forced, and never when it is 0.
		if (alwaysIncludeModified || cursor.getInt(5) != 0) {
			int parentId = cursor.getInt(3);
			if (parentId != 0) assetMap.put("parent_id", parentId);
		}
		assetMap.put("name", cursor.getString(9));
		assetMap.put("asset_identifier", cursor.getString(10));
		ArrayList<Map<String, String>> vars = null;
		int columnCount = Math.min(cursor.getColumnCount(), fieldLabels.length);
		for (int i = 11; i < columnCount; ++i) {
			if (fieldLabels[i] == null || cursor.isNull(i)) continue;
			if (vars == null) vars = new ArrayList<Map<String, String>>();
			HashMap<String, String> variable = new HashMap<String, String>();
			variable.put("name", fieldLabels[i]);
			// The data type is the lower-case enum name, e.g. "float" for Cost and "string" by
			// default. Locale.US keeps the "I" in the names from changing under locales such as
			// Turkish.
			variable.put("datatype", getFieldType(fieldLabels[i]).toString().toLowerCase(Locale.US));
			variable.put("value", cursor.getString(i));
			vars.add(variable);
		}
		// "vars" is present only when at least one extra column is non-null.
		if (vars != null) assetMap.put("vars", vars);
		return assetMap;
	}
	
	/**
	 * Rewrites negative local IDs to the assigned positive IDs in both asset_id and parent_id, so
	 * children follow their parent (e.g. -3 -> 120). Keys >= 0 and values <= 0 are skipped. Any
	 * row still negative afterwards is deleted, all in one transaction.
	 */
	public static void remapAssetIds(SQLiteDatabase dbRW, SparseIntArray newIds) {
		dbRW.beginTransaction();
		try {
			ContentValues cvAssetId = new ContentValues();
			ContentValues cvParentId = new ContentValues();
			String[] whereArgs = new String[1];
			for (int i = 0; i < newIds.size(); ++i) {
				int oldAssetId = newIds.keyAt(i);
				if (oldAssetId >= 0) continue;
				int assetId = newIds.valueAt(i);
				if (assetId > 0) {
					cvAssetId.put("asset_id", assetId);
					cvParentId.put("parent_id", assetId);
					whereArgs[0] = Integer.toString(oldAssetId);
					// asset_id is UNIQUE ON CONFLICT REPLACE, so moving to an ID that already
					// exists replaces that row.
					dbRW.update("Asset", cvAssetId, "\"asset_id\" = ?", whereArgs);
					dbRW.update("Asset", cvParentId, "\"parent_id\" = ?", whereArgs);
				}
			}
			dbRW.delete("Asset", "\"asset_id\" < 0", null);
			dbRW.setTransactionSuccessful();
		} finally {
			dbRW.endTransaction();
		}
	}
	
	/**
	 * Rows with parent_id 0, or whose parent_id matches no asset_id, are attached to asset 1 and
	 * flagged parent_modified. Asset 1 itself is never reparented.
	 */
	public static void resetOrphans(SQLiteDatabase dbRW) {
		ContentValues cv = new ContentValues();
		cv.put("parent_id", 1);
		cv.put("parent_modified", 1);
		dbRW.update("Asset", 
				cv, 
				"\"asset_id\" <> 1 AND \"parent_id\" = 0", 
				null);
		dbRW.update("Asset", 
				cv,
				"\"asset_id\" <> 1 AND NOT EXISTS (SELECT 1 FROM \"Asset\" AS \"Asset2\" WHERE \"Asset\".\"parent_id\" = \"Asset2\".\"asset_id\")",
				null);
	}
	
	public static Asset[] search(SQLiteDatabase dbRW, String searchFor, int limit) {
		searchFor = searchFor.trim();
		// A blank search returns null, as does no match.
		if (searchFor.length() == 0) return null;
		Cursor cursor = null;
		// The ESCAPE clause uses the same backslash passed to escape, and the one pattern is
		// bound four times. Assets with no KBPList row still match. A limit of 0 or less means no
		// LIMIT clause.
		final String escapedSearch = '%' + InputUtil.escape(searchFor, '\\') + '%';
		String orderLimit = ("\"name\" ASC, \"asset_id\" ASC" + 
				(limit > 0 ? " LIMIT " + limit : ""));
		try {
			cursor = dbRW.query("Asset",
					Asset.columnNames,
					"((\"name\" LIKE ? ESCAPE '\\') OR " +
					  "(\"asset_identifier\" LIKE ? ESCAPE '\\') OR " +
					  "(\"model\" LIKE ? ESCAPE '\\') OR " +
					  "(\"serial_no\" LIKE ? ESCAPE '\\'))" +
					" AND \"deleted\" = 0" +
					" AND NOT EXISTS " +
						"(SELECT 1 FROM \"KBPList\" " +
						"WHERE \"Asset\".\"kbpuuid\" = \"KBPList\".\"kbpuuid\"" +
						  " AND \"KBPList\".\"isInvisible\" = 1)",
					new String[] {
						escapedSearch, escapedSearch, escapedSearch, escapedSearch,
					},
					null,
					null,
					orderLimit);
			
			int rowCount = cursor.getCount();
			if (rowCount <= 0) return null;
			Asset[] assets = new Asset[rowCount];
			int index = 0;
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				assets[index] = new Asset(cursor);
				++index;
			}
			return assets;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * There is no transaction, so cancelling leaves the earlier updates applied. Progress is
	 * reported before each row, so the last report is (n - 1, n).
	 */
	public static void updateParents(SQLiteDatabase dbRW, SparseIntArray assetIdToParentMap, ProgressListener listener) {
		long progToSend = 0;
		long progTarget = assetIdToParentMap.size();
		ContentValues cv = new ContentValues();
		String[] whereArgs = new String[1];
		for (int i = 0; i < assetIdToParentMap.size(); ++i) {
			if (listener != null) {
				if (listener.isCancelled()) return;
				listener.onProgress(progToSend++, progTarget);
			}
			cv.put("parent_id", assetIdToParentMap.valueAt(i));
			whereArgs[0] = Integer.toString(assetIdToParentMap.keyAt(i));
			dbRW.update("Asset", cv, "\"asset_id\" = ?", whereArgs);
		}
	}

	public static void upgrade(SQLiteDatabase dbRW, int oldVersion, int newVersion) {
		// The blocks are cumulative. Each runs when the upgrade crosses its version, except that the
		// version 1 rebuild already makes the latest layout.
		if (newVersion >= 2 &&  
				oldVersion <= 1) {
				
			// Create the replacement table
			createTable(dbRW, "Asset_TEMP");
			
			// Copy existing contents into temp table
			StringBuilder sb = new StringBuilder();
			// The version 1 columns that the SELECT below supplies, in its order
			String[] copiedColumns = { "asset_id", "kbpuuid", "parent_id", "modified", "parent_modified", "deleted", "name", "asset_identifier",
					"model", "serial_no", "purchase_date", "cost", "notes", "last_audit_date", "last_pa_test_date", "last_pa_tested_by", "pa_test_passed", "pa_test_required" };
			sb.append("INSERT INTO \"").append("Asset_TEMP").append("\" (\"");
			for (int i = 0; i < copiedColumns.length; ++i) {
				if (i != 0) sb.append(", \"");
				sb.append(copiedColumns[i]);
				sb.append("\"");
			}
			sb.append(") SELECT ");			
			// asset_id
			sb.append("CASE WHEN \"identifier\" NOTNULL THEN \"identifier\" ELSE 0 END, ");
			// kbpuuid
			sb.append("CASE WHEN \"KBPUUID\" NOTNULL THEN \"KBPUUID\" ELSE 0 END, ");
			// parent_id
			sb.append("CASE WHEN \"parentId\" NOTNULL THEN \"parentId\" ELSE 0 END, ");
			// modified
			sb.append("CASE WHEN \"lastModifiedDate\" NOTNULL AND \"lastModifiedDate\" <> 0 THEN 1 ELSE 0 END, ");
			// parent_modified
			sb.append("CASE WHEN \"lastModifiedDate\" NOTNULL AND \"lastModifiedDate\" <> 0  THEN 1 ELSE 0 END, ");
			// deleted
			sb.append("CASE WHEN \"deleted\" NOTNULL AND \"deleted\" <> 0  THEN 1 ELSE 0 END, ");
			// name
			sb.append("CASE WHEN \"name\" NOTNULL THEN \"name\" ELSE '' END, ");
			// asset_identifier
			sb.append("CASE WHEN \"assetID\" NOTNULL THEN \"assetID\" ELSE '' END, ");
			// rest
			sb.append("\"model\", \"serialNumber\", \"purchaseDate\", \"cost\", \"notes\", \"lastAuditDate\",");
			sb.append("\"lastPaTestDate\", \"lastPaTestedBy\", \"paTestPassed\", \"paTestRequired\"");
			sb.append(" FROM \"").append("Asset").append("\";");
			dbRW.execSQL(sb.toString());

			// Drop old table
			dbRW.execSQL("DROP TABLE IF EXISTS \"" + "Asset" + "\";");
			
			// Rename temp table to replace the old table
			dbRW.execSQL("ALTER TABLE \"" + "Asset_TEMP" + "\" RENAME TO \"" + "Asset" + "\";");
			// The rebuilt table has the latest layout, so the later steps have nothing to add.
			return;
		}
		 
		if (newVersion >= 4 &&
			oldVersion <= 3) {
			// Add new columns
			dbRW.execSQL("ALTER TABLE \"" + "Asset" + "\" ADD COLUMN \"current_value\" TEXT;");  
			dbRW.execSQL("ALTER TABLE \"" + "Asset" + "\" ADD COLUMN \"category\" TEXT;");
		}
		
		if (newVersion >= 5 &&
			oldVersion <= 4) {
			// Add new columns
			dbRW.execSQL("ALTER TABLE \"" + "Asset" + "\" ADD COLUMN \"manufacturer\" TEXT;");
			// SQLite requires a non-null default when adding a NOT NULL column.
			dbRW.execSQL("ALTER TABLE \"" + "Asset" + "\" ADD COLUMN \"agent_state\" INTEGER NOT NULL DEFAULT 0;");
		}

		if (newVersion >= 6 &&
			oldVersion <= 5) {
			// Add new columns
			dbRW.execSQL("ALTER TABLE \"" + "Asset" + "\" ADD COLUMN \"capitalised\" TEXT;");  
		}
		if (newVersion >= 10 &&
				oldVersion <= 9) {
				// Add new columns
				dbRW.execSQL("ALTER TABLE \"" + "Asset" + "\" ADD COLUMN \"icon\" INTEGER NOT NULL DEFAULT 0;");  
		}		
	}
	
	public static String encodeTab(String input) {
		// For example, "a\tb" becomes "a » b".
		return input.replace("\t", " \u00BB ");
	}
	
	/**
	 * Convert PA test required integer to string.
	 * @param value - PA test value (1 = Yes, 2 = No).
	 * @return - String (Yes, No, or empty).
	 */
	public static String paTestPassedToString(int value) {
		switch (value) {
		case 1: return "Yes";
		case 2: return "No";
		default: return "";
		}
	}
	
	/**
	 * Convert boolean string to integer.
	 * @param yesNo - Yes, No, or anything else.
	 * @return paTestPassed value.
	 */
	public static int paTestPassedFromString(String yesNo) {
		// Only the first letter after trimming is checked, ignoring case. "yes" or " Y " gives 1,
		// "Nope" gives 2, and null, "" or anything else gives 0.
		int paTestPassed = 0;
		if (yesNo == null) return paTestPassed;
		String answer = yesNo.trim();
		answer = answer.toLowerCase();
		if (answer.startsWith("y")) paTestPassed = 1;
		else if (answer.startsWith("n")) paTestPassed = 2;
		return paTestPassed;
	}
	
	/**
	 * Remove all assets.
	 * @param dbRW - Database.
	 */
	public static void deleteAll(SQLiteDatabase dbRW) {
		dbRW.delete("Asset", null, null);
	}
	
	/**
	 * Clear the deleted flag on all assets
	 * @param dbRW - Database.
	 */
	public static void undeleteAll(SQLiteDatabase dbRW) {
		ContentValues cv = new ContentValues();
		cv.put("deleted", 0);
		dbRW.update("Asset", cv, "\"deleted\" <> 0", null);
	}
	
	public static void clearModifiedFlags(SQLiteDatabase dbRW) {
		ContentValues cv = new ContentValues();
		cv.put("modified", 0);
		cv.put("parent_modified", 0);
		dbRW.update("Asset", cv, "\"modified\" <> 0 OR \"parent_modified\" <> 0", null);
	}
	
	/**
	 * Drops unsynced local rows first. Children that pointed at them are then moved under asset 1
	 * and flagged parent_modified.
	 */
	public static void purgeNegativeIds(SQLiteDatabase dbRW) {
		dbRW.delete("Asset", "\"asset_id\" < 0", null);
		ContentValues cv = new ContentValues();
		cv.put("parent_id", 1);
		cv.put("parent_modified", 1);
		dbRW.update("Asset", cv, "\"parent_id\" < 0", null);
	}
	
	public static int countPending(SQLiteDatabase dbRW) {
		Cursor cursor = null;
		try
		{
			cursor = dbRW.rawQuery(
					"SELECT COUNT(1) FROM \"" + "Asset" + "\"" +
					" WHERE \"modified\" <> 0" +
					" OR \"parent_modified\" <> 0" +
					" OR \"deleted\" = 1", null);
			// The count includes modified rows, reparented rows and roots with deleted = 1, but
			// not descendants marked 2.
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * Create a database table.
	 * @param dbRW - An open and writeable database.
	 */
	public static void createAssetTable(SQLiteDatabase dbRW) {
		createTable(dbRW, "Asset");
	}
	
	private static void createTable(SQLiteDatabase dbRW, String tableName) {
		StringBuilder createTableSql = new StringBuilder();
		createTableSql.append("CREATE TABLE " + tableName + " (");
		createTableSql.append("\"" + BaseColumns._ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT");
		// REPLACE means inserting an existing asset_id deletes the old row, and the replacement
		// gets a new _id.
		createTableSql.append(", \"asset_id\" INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE");
		createTableSql.append(", \"kbpuuid\" INTEGER NOT NULL");
		createTableSql.append(", \"parent_id\" INTEGER NOT NULL DEFAULT 0");
		createTableSql.append(", \"modified\" INTEGER NOT NULL DEFAULT 0");
		createTableSql.append(", \"parent_modified\" INTEGER NOT NULL DEFAULT 0");
		createTableSql.append(", \"deleted\" INTEGER NOT NULL DEFAULT 0");
		createTableSql.append(", \"agent_state\" INTEGER NOT NULL DEFAULT 0");
		createTableSql.append(", \"icon\" INTEGER NOT NULL DEFAULT 0");
		createTableSql.append(", \"name\" TEXT NOT NULL");
		createTableSql.append(", \"asset_identifier\" TEXT NOT NULL");
		
		// New non-null labels add columns for fresh tables only. Existing tables need an ALTER in
		// upgrade.
		for (int i = 0; i < Asset.fieldLabels.length; ++i) {
			if (Asset.fieldLabels[i] != null) {
				createTableSql.append(", \"").append(Asset.columnNames[i]).append("\" TEXT");
			}
		}
		
		createTableSql.append(");");
		dbRW.execSQL(createTableSql.toString());
		dbRW.execSQL("CREATE INDEX \"Asset_name\" ON \"" + tableName + "\" (\"name\");");
		dbRW.execSQL("CREATE INDEX \"Asset_asset_identifier\" ON \"" + tableName + "\" (\"asset_identifier\");");
		dbRW.execSQL("CREATE INDEX \"Asset_parent_id\" ON \"" + tableName + "\" (\"parent_id\");");
	}
	
	/**
	 * Delete one or more assets by asset id.
	 * @param dbRW - Database.
	 * @param assetIds - Assets by IDs.
	 */
	public static void deleteByIds(SQLiteDatabase dbRW, Object[] assetIds) {
		// This is a hard delete. Entries that are not Integers are ignored.
		String[] whereArgs = new String[1];
		for (Object objId : assetIds) {
			if (objId instanceof Integer) {
				whereArgs[0] = objId.toString();
				dbRW.delete("Asset", "\"asset_id\" = ?", whereArgs);
			}
		}
	}
	
	public static void clearAssetIdentifier(SQLiteDatabase dbRW, String assetIdentifier) {
		// Without this check every row with an empty identifier would match and be marked
		// modified.
		if (assetIdentifier.length() == 0) return;
		String[] whereArgs = new String[1];
		ContentValues cv = new ContentValues();
		cv.put("asset_identifier", "");
		cv.put("modified", 1);		
		whereArgs[0] = assetIdentifier;
		dbRW.update("Asset", cv, "\"asset_identifier\" = ?", whereArgs);
	}
	
	/**
	 * Deleted rows are included. asset_id is unique, so at most one row matches.
	 */
	public static Asset getById(SQLiteDatabase dbRW, int assetId) {
		Cursor cursor = null;
		try	{
			cursor = dbRW.query("Asset",
					Asset.columnNames,
					"\"asset_id\" = ?",
					new String[] { Integer.toString(assetId) },
					null,
					null,
					null);
			
			int rowCount = cursor.getCount();
			if (rowCount > 0) {
				cursor.moveToFirst();				
				return new Asset(cursor);
			} else {
				return null; 
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	public static Asset[] findByIdentifier(SQLiteDatabase dbRW, String assetIdentifier) {
		return findByIdentifierExcept(dbRW, assetIdentifier, null);
	}

	public static Asset[] findByIdentifierExcept(SQLiteDatabase dbRW, String assetIdentifier, Asset except) {
		Cursor cursor = null;
		try
		{
			if (except == null)
			{
				cursor = dbRW.query("Asset",
						Asset.columnNames,
						"\"asset_identifier\" = ? AND \"deleted\" = 0",
						new String[] { assetIdentifier },
						null,
						null,
						null);
			} else {
				cursor = dbRW.query("Asset",
						Asset.columnNames,
						"\"asset_identifier\" = ? AND \"deleted\" = 0 AND \"asset_id\" <> ?",
						new String[] { assetIdentifier, Integer.toString(except.assetId), },
						null,
						null,
						null);
			}
			
			int rowCount = cursor.getCount();
			if (rowCount <= 0) return null;
			Asset[] assets = new Asset[rowCount];
			int index = 0;
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			{
				assets[index] = new Asset(cursor);
				++index;
			}
			return assets;
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * EXISTS requires a KBPList row that is visible and not audit-blocked. getChildrenNotInvisible
	 * also keeps assets with no KBPList row.
	 */
	public static Asset[] getVisibleChildren(SQLiteDatabase dbRW, int assetId) {
		Cursor cursor = null;
		try	{
			cursor = dbRW.query("Asset",
					Asset.columnNames,
					"\"parent_id\" = ? AND \"deleted\" = 0" +
					" AND EXISTS (SELECT 1 FROM \"KBPList\" WHERE \"Asset\".\"kbpuuid\" = \"KBPList\".\"kbpuuid\" AND \"KBPList\".\"isInvisible\" = 0 AND \"KBPList\".\"isAuditBlocked\" = 0)",
					new String[] { Integer.toString(assetId) },
					null,
					null,
					"\"name\" ASC, \"asset_id\" ASC");
			
			int rowCount = cursor.getCount();
			if (rowCount <= 0) return null;				
			Asset[] assets = new Asset[rowCount];
			int index = 0;
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())	{
				assets[index] = new Asset(cursor);
				++index;
			}
			return assets;
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
	}
	
	public static Asset[] getChildrenNotInvisible(SQLiteDatabase dbRW, int assetId) {
		Cursor cursor = null;
		try	{
			cursor = dbRW.query("Asset",
					Asset.columnNames,
					"\"parent_id\" = ? AND \"deleted\" = 0" +
					" AND NOT EXISTS (SELECT 1 FROM \"KBPList\" WHERE \"Asset\".\"kbpuuid\" = \"KBPList\".\"kbpuuid\" AND \"KBPList\".\"isInvisible\" = 1)",
					new String[] { Integer.toString(assetId) },
					null,
					null,
					"\"name\" ASC, \"asset_id\" ASC");
			
			int rowCount = cursor.getCount();
			if (rowCount <= 0) return null;				
			Asset[] assets = new Asset[rowCount];
			int index = 0;
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())	{
				assets[index] = new Asset(cursor);
				++index;
			}
			return assets;
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
	}
	
	public static Asset[] getPaTestableChildren(SQLiteDatabase dbRW, int assetId)
	{
		Cursor cursor = null;
		try	{
			cursor = dbRW.query("Asset",
					Asset.columnNames,
					"\"parent_id\" = ? AND \"deleted\" = 0" +
					" AND EXISTS (SELECT 1 FROM \"KBPList\" WHERE \"Asset\".\"kbpuuid\" = \"KBPList\".\"kbpuuid\" AND \"KBPList\".\"isInvisible\" = 0 AND \"KBPList\".\"isPaTestable\" = 1)",
					new String[] { Integer.toString(assetId) },
					null,
					null,
					"\"name\" ASC, \"asset_id\" ASC");
			
			int rowCount = cursor.getCount();
			if (rowCount <= 0) return null;				
			Asset[] assets = new Asset[rowCount];
			int index = 0;
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())	{
				assets[index] = new Asset(cursor);
				++index;
			}
			return assets;
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
	}
	
	public KbpEntry getKbp(SQLiteDatabase dbRW) {
		// The cached kbp is not reloaded if kbpUuid changes later.
		if (kbp == null) {
			kbp = KbpEntry.find(dbRW, 
					kbpUuid, 
					true);
		}
		return kbp;
	}
	
	/**
	 * Returns null for a missing or unparsable value.
	 */
	public Float getFloat(String key) {
		String value = extraFields.get(key);
		if (value == null) return null;
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	public DateValue getDate(String key) {
		String value = extraFields.get(key);
		return new DateValue(value);
	}
	
	public boolean hasSelectionGroup(SQLiteDatabase dbRW) {
		KbpEntry kbp = getKbp(dbRW);
		return kbp.selectionGroup != 0;
	}
	
	/**
	 * Insert the asset as a new record.
	 * @param dbRW - Database.
	 * @return - The asset ID (negative number) assigned. 
	 */
	public int insertNew(SQLiteDatabase dbRW, boolean inTransaction) {
		modified = true;
		parentModified = true;
		
		if (!inTransaction) dbRW.beginTransaction();
		Cursor cursor = null;
		try
		{
			int lowestId = 0;
			// Get the lowest asset ID from the table
			cursor = dbRW.rawQuery("SELECT MIN(\"asset_id\") FROM \"Asset\"", null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast() && !cursor.isNull(0))
			{
				lowestId = cursor.getInt(0);
			}
			cursor.close();
			
			// New local IDs are negative and below the lowest existing ID
			assetId = (lowestId > 0 ? 0 : lowestId) - 1;
			dbRW.insertOrThrow("Asset", null, toContentValues());
			if (!inTransaction) dbRW.setTransactionSuccessful();
			return assetId;
		}
		finally
		{
			if (cursor != null) cursor.close();
			if (!inTransaction) dbRW.endTransaction();
		}
	}
	
	public void setLastAuditDate(SQLiteDatabase dbRW, DateValue when)
	{
		// A null date is stored as "". The row and extraFields are both updated.
		String dateStr = (when != null ? when.toString() : "");
		
		ContentValues cv = new ContentValues();
		cv.put("last_audit_date", dateStr);
		cv.put("modified", 1);
		dbRW.update("Asset", cv, "\"asset_id\" = ?", new String[] { Integer.toString(assetId) });
		extraFields.put("Last Audit Date", dateStr);
		modified = true;
	}
	
	/**
	 * Mark the current asset and all child assets as deleted.
	 * @param dbRW - Database.
	 */
	public void markDeletedRecursively(SQLiteDatabase dbRW) {
		String[] whereArgs = new String[1];
		dbRW.beginTransaction();
		Cursor cursor = null;
		try {
			// Mark this asset as deleted locally
			ContentValues cvDeleted = new ContentValues();
			cvDeleted.put("deleted", 1);
			deleted = 1;
			whereArgs[0] = Integer.toString(assetId);
			dbRW.update("Asset", cvDeleted, "\"asset_id\" = ?", whereArgs);
			
			// Mark all descendants as deleted
			final String[] columns = new String[] { BaseColumns._ID, "asset_id" };
			Stack<Integer> queue = new Stack<Integer>();
			cvDeleted.put("deleted", 2);
			queue.push(assetId);
			while (!queue.empty()) {
				int nextId = queue.pop();
				whereArgs[0] = Integer.toString(nextId);
				cursor = dbRW.query("Asset", 
						columns, 
						"\"parent_id\" = ? AND \"deleted\" = 0", 
						whereArgs, 
						null,
						null, 
						null);
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					queue.push(cursor.getInt(1));
				}
				cursor.close();
				cursor = null;
				
				dbRW.update("Asset", cvDeleted, "\"parent_id\" = ? AND \"deleted\" = 0", whereArgs);
			}
			
			dbRW.setTransactionSuccessful();
			
		} finally {
			if (cursor != null) cursor.close();
			dbRW.endTransaction();
		}
	}
	
	public void recordPaTest(SQLiteDatabase dbRW, boolean passed, String failureReason, String testedBy, DateValue testDate) {
		String dateStr = (testDate != null ? testDate.toString() : ""); 
		
		ContentValues cv = new ContentValues();
		if (testedBy != null)
		{
			cv.put("last_pa_tested_by", testedBy);
		}
		cv.put("last_pa_test_date", dateStr);
		cv.put("modified", 1);
		String passedStr = (passed ? "Yes" : "No");
		String notesStr = null;
		if (!passed && failureReason != null && failureReason.length() != 0)
		{
			// The failure note is appended to the existing notes, on a line of its own.
			notesStr = ("PA Test failed " +
				(testDate != null ? testDate.toDisplayDate() : "") +
				": " +
				failureReason +
				"\n");
			String notes = extraFields.get("Notes");
			if (notes != null && notes.length() != 0) 
			{
				if (!notes.endsWith("\n")) notesStr = "\n" + notesStr; 
				notesStr = notes + notesStr;
			}
		}
		// The stored "Yes"/"No" is the text the cursor constructor parses.
		cv.put("pa_test_passed", passedStr);
		if (notesStr!= null) cv.put("notes", notesStr);
		
		dbRW.update("Asset", cv, "\"asset_id\" = ?", new String[] { Integer.toString(assetId) });
		extraFields.put("PA Last Tested By", testedBy);
		extraFields.put("PA Last Test Date", dateStr);
		extraFields.put("PA Test Passed", passedStr);
		if (notesStr != null) {
			extraFields.put("Notes", notesStr);
		}
		modified = true;
	}
	
	public void insertAsChild(SQLiteDatabase dbRW, Asset parent) {
		// The current assetId is kept. Only parent_modified is set here.
		parentId = parent.assetId;
		parentModified = true;
		dbRW.insertOrThrow("Asset", null, toContentValues());
	}

	/**
	 * Keeps identifiers unique. Any other row holding the new, non-empty identifier is cleared and
	 * marked modified, then this row is set, all in one transaction. cv is reused, so this row is also
	 * marked modified.
	 */
	public void setAssetIdentifier(SQLiteDatabase db, String newAssetIdentifier) {
		db.beginTransaction();
		try
		{
			String[] whereArgs = new String[1];
			ContentValues cv = new ContentValues();
			cv.put("asset_identifier", "");
			cv.put("modified", 1);		
			whereArgs[0] = newAssetIdentifier;
			// An empty identifier is not unique, so other rows keep theirs.
			if (newAssetIdentifier.length() != 0) db.update("Asset", cv, "\"asset_identifier\" = ?", whereArgs);
			cv.put("asset_identifier", newAssetIdentifier);
			whereArgs[0] = Integer.toString(assetId);
			db.update("Asset", cv, "\"asset_id\" = ?", whereArgs);
			assetIdentifier = newAssetIdentifier;
			modified = true;
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}
	
	/**
	 * Check the AddEditBlocked flag. The result is cached.
	 * @param dbRW - Database.
	 * @return - True when the flag is set on neither this asset nor any parent (cached).
	 */
	public boolean isAddEditNotBlocked(SQLiteDatabase dbRW) {
		// -1 means not yet computed. The cache is never cleared for this object.
		if (addEditBlockedCache < 0) {
			addEditBlockedCache = (isFlagClearUpToRoot(dbRW, "isAddEditBlocked")) ? 1 : 0;
		}
		return (addEditBlockedCache != 0);
	}
	
	public boolean isEditable(SQLiteDatabase dbRW) {
		// parentId 0 means the root, which is never editable. Any nonzero agentState blocks
		// editing, while auditing is blocked only by states 2 and 3.
		if (parentId == 0) return false;
		KbpEntry kbp = getKbp(dbRW);
		if (kbp.isRequired || kbp.isInvisible || agentState != 0) return false;
		return true;
	}
	
	public boolean isAuditable(SQLiteDatabase dbRW) {
		if (parentId == 0) return false;
		KbpEntry kbp = getKbp(dbRW);
		if (kbp.isRequired || kbp.isInvisible || agentState == 2 || agentState == 3) return false;
		return true;		
	}
	
	/**
	 * Check the AddEditBlocked flag to determine if editing is allowed.
	 * The result is cached.
	 * @param dbRW - Database.
	 * @return - True when the flag is set on neither this asset nor any parent (cached).
	 */
	public boolean isAddEditAllowed(SQLiteDatabase dbRW) {
		if (addEditBlockedCache < 0) {
			addEditBlockedCache = (isFlagClearUpToRoot(dbRW, "isAddEditBlocked")) ? 1 : 0;
		}
		return (addEditBlockedCache != 0);
	}
	
	/**
	 * Check the value of the KBP IsPaTestable flag.
	 * @param dbRW - Database.
	 * @return - Whether or not the KBP for the asset has the IsPaTestable flag.
	 */
	public boolean isKbpPaTestable(SQLiteDatabase dbRW) {
		KbpEntry kbp = getKbp(dbRW);
		return (kbp.isPaTestable);
	}

	/**
	 * Walk from this record up the tree to the root, checking a KBP flag.
	 * @param dbRW - database
	 * @param columnName - name of the KBPList column containing a boolean
	 * flag.
	 * @return - True if the root is reached without finding the flag set,
	 * false if the flag is set on this record or a parent, or a record is missing.
	 */
	public boolean isFlagClearUpToRoot(SQLiteDatabase dbRW, String columnName) {
		// Follows parent_id until it reaches 0. A parent chain that loops never ends. The INNER
		// JOIN makes an asset with no KBPList row count as a missing record. The column name is
		// formatted into the SQL because identifiers cannot be bound as parameters.
		int currentAssetId = assetId;
		String sql = String.format("SELECT " +
				"\"Asset\".\"_id\"," +
				" \"KBPList\".\"%s\"," +
				" \"Asset\".\"parent_id\"" +
			" FROM \"Asset\"" +
			" INNER JOIN \"KBPList\"" +
			" ON \"KBPList\".\"kbpuuid\" = \"Asset\".\"kbpuuid\"" +
			" WHERE \"Asset\".\"asset_id\" = ?",
			columnName);
		
		String[] args = new String[1];
		
		while (currentAssetId != 0) {
			Cursor cursor = null;
			try {
				args[0] = Integer.toString(currentAssetId);
				cursor = dbRW.rawQuery(sql, args);
				cursor.moveToFirst();
				if (cursor.isAfterLast()) return false; // weird record error
				if (cursor.getInt(1) != 0) return false; // flag set on this record
				currentAssetId = cursor.getInt(2);
				cursor.close();
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		
		return true; // reached the root
	}
	
	/**
	 * Get the children of this asset that are not invisible.
	 * @param dbRW - Database.
	 * @return - Array of children. Null if there are none.
	 */
	public Asset[] getChildren(SQLiteDatabase dbRW) {
		return getChildrenNotInvisible(dbRW, assetId);
	}
	
	/**
	 * Create a content values object from this object.
	 */
	public ContentValues toContentValues() {		
		// Null name or identifier becomes "" to satisfy NOT NULL. Extra fields absent from
		// extraFields are left out rather than nulled, so an update keeps their stored values. _id
		// is never included, so an insert gets a new one.
		ContentValues contentValues = new ContentValues();
		contentValues.put("asset_id", assetId);
		contentValues.put("kbpuuid", kbpUuid);
		contentValues.put("parent_id", parentId);
		contentValues.put("modified", modified ? 1 : 0);
		contentValues.put("parent_modified", parentModified ? 1 : 0);
		contentValues.put("deleted", deleted);
		contentValues.put("agent_state", agentState);
		contentValues.put("icon", icon);
		contentValues.put("name", name == null ? "" : name);
		contentValues.put("asset_identifier", assetIdentifier == null ? "" : assetIdentifier);
		for (int i = 0; i < fieldLabels.length; ++i) {
			if (fieldLabels[i] == null) continue;
			final String value = extraFields.get(fieldLabels[i]);
			if (value != null) {
				contentValues.put(columnNames[i], value);
			}
		}
		
		return contentValues;
	}
	
	
}
