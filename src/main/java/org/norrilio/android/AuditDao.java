package org.norrilio.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * DAO providing data access for audit data.
 * <p>
 * NOTE: Apart from {@link #remapAssetIds(SQLiteDatabase, SparseIntArray)}, no
 * functions call {@link SQLiteDatabase#beginTransaction()}. This is the
 * responsibility of the calling code to wrap one of the calls in a
 * transaction if it contains multiple requests to improve performance.
 */
public class AuditDao {
	/**
	 * Index order is relied on by loadAuditTree: 0 is _id, 1 is asset_id, 2 is audit_time.
	 */
	public static String[] auditColumns = { "_id", "asset_id", "audit_time" };
	/**
	 * loadAuditTree reads index 1 as audit_id and index 2 as asset_id.
	 */
	public static String[] auditFoundColumns = { "_id", "audit_id", "asset_id", "audit_time" };
	
	/**
	 * Clear all of the audit tables in the database.
	 * 
	 * @param db the DB handle
	 */
	public static void clearAll(SQLiteDatabase db) {
		db.delete("Audit", null, null);
		db.delete("AuditFound", null, null);
	}
	
	/**
	 * Delete all audits where the the audited asset (i.e. parentId) needs
	 * to be assigned.
	 * 
	 * @param db the DB handle
	 */
	public static void deleteUnassigned(SQLiteDatabase db) {
		// A negative asset_id is a tentative ID that has not been assigned yet.
		db.delete("Audit", "\"asset_id\" < 0", null);
		db.delete("AuditFound", "\"asset_id\" < 0", null);
	}
	
	/**
	 * Count the number of audits in the database.
	 * 
	 * @param db the DB handle
	 * @return the number of audits
	 */
	public static int countAudits(SQLiteDatabase db) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT COUNT(1) FROM \"Audit\"", null);
			// COUNT returns exactly one row, even on an empty table.
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * Create a table for tracking assets found during an audit.
	 * 
	 * @param db the DB handle
	 * @param table the table name
	 */
	private static void createFoundTable(SQLiteDatabase db, String table) {
		db.execSQL("CREATE TABLE \"" + table + "\" (" +
			"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"\"audit_id\" INTEGER NOT NULL, " +
			"\"asset_id\" INTEGER NOT NULL, " +
			"\"audit_time\" TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP" +
		");");
	}
	
	/**
	 * Create a table for containing audit metadata (in most cases, this
	 * corresponds with an asset being found).
	 * 
	 * @param db the DB handle
	 * @param table the table name
	 */
	private static void createAuditTable(SQLiteDatabase db, String table) {
		db.execSQL("CREATE TABLE \"" + table + "\" (" +
			"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"\"asset_id\" INTEGER NOT NULL, " +
			"\"audit_time\" TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP" +
		");");
	}
	
	/**
	 * Create the Audit and AuditFound tables.
	 * 
	 * @param db the DB handle
	 */
	public static void createTables(SQLiteDatabase db) {
		createAuditTable(db, "Audit");
		createFoundTable(db, "AuditFound");
		createDeleteTrigger(db);
	}

	/**
	 * The delete trigger ensures that when an audit is deleted, the "found"
	 * entries associated with the audit are also deleted.
	 * 
	 * @param db the DB handle
	 */
	private static void createDeleteTrigger(SQLiteDatabase db) {
		// Without this trigger, deleting an Audit row would leave its AuditFound rows orphaned;
		// loadAuditTree skips those.
		db.execSQL("CREATE TRIGGER AuditDeleteTrigger AFTER DELETE ON \"Audit\" BEGIN " +
			"DELETE FROM \"AuditFound\" WHERE \"audit_id\" = old.\"_id\"; " +
		"END;");
	}
	
	/**
	 * Insert a new "found" record into the AuditFound table unless it was
	 * already inserted.
	 * 
	 * @param db the DB handle
	 * @param audit_id the audit
	 * @param asset_id the asset
	 * @param hasTimestamp if false, the audit time is stored empty
	 */
	public static void insertFoundIfAbsent(SQLiteDatabase db, long audit_id, int asset_id, boolean hasTimestamp) {
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		values.put("audit_id", audit_id);
		values.put("asset_id", asset_id);
		if (!hasTimestamp) {
			// An empty string is stored so the CURRENT_TIMESTAMP default does not apply. Readers
			// treat an empty time as "no timestamp", and it sorts before every real time.
			values.put("audit_time", "");
		}
		
		try {
			cursor = db.query("AuditFound",
					auditFoundColumns,
					"\"audit_id\" = ? AND \"asset_id\" = ?",
					new String[] { Long.toString(audit_id), Integer.toString(asset_id) },
					null, null, null);
			// Nothing in the table stops duplicate (audit_id, asset_id) pairs; only this check
			// does. Check and insert are separate statements unless the caller wraps them in a
			// transaction.
			if (cursor.getCount() == 0) {
				db.insertOrThrow("AuditFound", null, values);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Find the audit ID for the requested Asset ID.
	 * 
	 * @param db
	 * @param asset_id
	 * @return an existing audit ID (-1 if not found);
	 */
	public static long findAuditId(SQLiteDatabase db, int asset_id) {
		Cursor cursor = null;
		long audit_id = -1L;
		try {
			cursor = db.query("Audit",
				new String[] { "_id" },
				"\"asset_id\" = ?",
				new String[] { Integer.toString(asset_id) },
				null, null, null
			);
			// No ORDER BY is given, so if several audits share an asset_id, whichever row SQLite
			// returns first is used.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				audit_id = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return audit_id;
	}

	/**
	 * Load all audits stored in the database.
	 * 
	 * @param db
	 * @return the audits, or <code>null</code> if there are none
	 */
	/*
	 * There is a complex relationship between the Audits and AuditsFound tables
	 * so this utility function handles all the grouping work.
	 */
	public static List<Object> loadAuditTree(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			// Query all audits on the device in chronological order.
			cursor = db.query("Audit", 
					auditColumns, 
					null, null, null, null, "audit_time ASC");
			cursor.moveToFirst();
			// When there are no audits the method returns null, not an empty list.
			if (cursor.isAfterLast()) {
				cursor.close();
				return null;
			}
			
			// Create a modifiable list
			ArrayList<Object> auditList = new ArrayList<Object>(cursor.getCount());
			// Also create an index of each audit to group the elements
			TreeMap<Long, ArrayList<Integer>> auditChildren = new TreeMap<Long, ArrayList<Integer>>();
			
			// Process each item in the cursor
			while (!cursor.isAfterLast()) {
				HashMap<String, Object> audit = new HashMap<String, Object>();
				audit.put("parent_id", (cursor.getInt(1)));
				String timestamp = cursor.getString(2);
				if (timestamp.length() != 0) {
					audit.put("audit_time", timestamp);
				} else {
					// No timestamp recorded for this audit
					audit.put("asset_time", "1");
				}
				
				ArrayList<Integer> children = new ArrayList<Integer>();
				audit.put("children", children);
				auditList.add(audit);
				// The map is keyed by the audit's _id, which is what AuditFound.audit_id refers
				// to.
				auditChildren.put(cursor.getLong(0), children);
				
				cursor.moveToNext();
			}
			cursor.close();

			// Grab the all the rows from the table of found asset IDs
			cursor = db.query("AuditFound", 
					auditFoundColumns, 
					null, null, null, null, "audit_id ASC");
			cursor.moveToFirst();
			
			// Process all "found" records
			while (!cursor.isAfterLast()) {
				ArrayList<Integer> children = auditChildren.get(cursor.getLong(1));
				// Quietly ignore orphaned records (however they could remain
				// undetected)
				if (children != null) {
					children.add(cursor.getInt(2));
				}
				cursor.moveToNext();
			}
			cursor.close();
			
			return auditList;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Iterate over the found table and create a flat array of IDs in the same
	 * order as the found table.
	 * 
	 * @param db
	 * @param asset_id the audited asset
	 * @return the IDs of the assets found in the asset's audit
	 */
	public static List<Integer> getFoundAssetIds(SQLiteDatabase db, int asset_id) {
		List<Integer> auditList;
		Cursor cursor = null;
		try {
			// When no audit exists this is -1. AUTOINCREMENT ids are positive, so the query
			// matches nothing and an empty list is returned.
			long requestedAuditId = AuditDao.findAuditId(db, asset_id);
			
			cursor = db.query("AuditFound", 
					new String[] { "_id", "asset_id" }, 
					"\"audit_id\" = ?", new String[] { Long.toString(requestedAuditId) }, 
					null, null, null);
			
			auditList = new ArrayList<Integer>(cursor.getCount());
			
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				auditList.add(cursor.getInt(1));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return auditList;
	}
	
	/**
	 * Remap all assigned negative tentative IDs into proper asset IDs.
	 *
	 * A tentative ID is a negative value that has not been assigned a real
	 * asset ID yet. All records where this field has not been updated are
	 * removed.
	 * 
	 * @param db
	 * @param remap
	 */
	public static void remapAssetIds(SQLiteDatabase db, SparseIntArray remap) {
		// One transaction covers the remap and the deletion, so either both apply or neither does.
		db.beginTransaction();
		try {
			// Update records whose negative IDs have been assigned
			ContentValues tentativeValues = new ContentValues();
			ContentValues confirmValues = new ContentValues();
			String[] valueArgs = new String[1];
			for (int i = 0, n = remap.size(); i < n; ++i) {
				int tentativeIdKey = remap.keyAt(i);
				// Only entries that map a negative key to a positive ID are applied. Anything else
				// stays negative and is removed below.
				if (tentativeIdKey < 0 && remap.valueAt(i) > 0) {
					// Assigned tentative ID
					tentativeValues.put("asset_id", remap.valueAt(i));
					confirmValues.put("asset_id", remap.valueAt(i));
					valueArgs[0] = Integer.toString(tentativeIdKey);
					// Keys are negative and targets are positive, so a row remapped here cannot be
					// matched again by a later key.
					db.update("Audit", tentativeValues, "\"asset_id\" = ?", valueArgs);
					db.update("AuditFound", confirmValues, "\"asset_id\" = ?", valueArgs);
				}
			}
	
			// Remove all unassigned audits
			AuditDao.deleteUnassigned(db);
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Insert a new Audit record.
	 * 
	 * @param db the DB handle
	 * @param asset_id the asset audited
	 * @param hasTimestamp if false, the audit time is stored empty
	 * @return the newly created Audit ID 
	 */
	public static long insertAudit(SQLiteDatabase db, int asset_id, boolean hasTimestamp) {
		ContentValues values = new ContentValues();
		values.put("asset_id", asset_id);
		if (!hasTimestamp) {
			values.put("audit_time", "");
		}
		return db.insertOrThrow("Audit", null, values);
	}
	
	/**
	 * Updates the database.
	 * 
	 * <p>NOTE: Calls {@link #createDeleteTrigger(SQLiteDatabase)} when handling
	 * an upgrade to enable the Audit deletion trigger.
	 * 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
		// In version 1 each row records one found asset. Rows sharing (auditOrder, parentId)
		// become one Audit. The sort makes equal pairs adjacent, so a change in either value
		// starts a new audit.
		if (newVersion >= 2 && oldVersion <= 1) {
			// V1 database didn't have a "found" table so it has to be created from scratch
			createAuditTable(db, "Audit_TEMP");
			createFoundTable(db, "AuditFound");
			Cursor cursor = null;
			try {
				// Order the query correctly to be efficient
				cursor = db.query("Audit", 
						new String[] { "_id", "parentId", "identifier", "auditOrder" }, 
						null, null, null, null, "auditOrder ASC, parentId ASC");
				cursor.moveToFirst();
				Long activeAuditId = null;
				Integer activeAuditOrder = null;
				Integer activeAuditParent = null;
				ContentValues auditValues = null, foundValues = null;
				// Process old records
				while (!cursor.isAfterLast()) {
					// Rows with any null field are skipped and create neither an audit nor a found
					// record.
					if (cursor.isNull(1) || cursor.isNull(2) || cursor.isNull(3)) {
						// Corrupt data
						cursor.moveToNext();
						continue;
					}
					
					// Build and insert a new Audits table entry when values
					// change in the old table.
					Integer myAuditParent = cursor.getInt(1);
					Integer myAuditOrder = cursor.getInt(3);
					if (activeAuditId == null ||
							activeAuditOrder == null ||
							!activeAuditOrder.equals(myAuditOrder) ||
							activeAuditParent == null ||
							!activeAuditParent.equals(myAuditParent)) {

						// Insert record and find the new Audit id
						if (auditValues == null) {
							auditValues = new ContentValues();
						}
						auditValues.put("asset_id", myAuditParent);
						long insertedAuditId = db.insertOrThrow("Audit_TEMP", null, auditValues);
						if (insertedAuditId < 0) {
							cursor.moveToNext();
							continue;
						}
						activeAuditId = insertedAuditId;

						// Update the foreign key for found assets
						if (foundValues != null) {
							// foundValues is reused across rows, so its audit_id must follow each
							// new audit.
							foundValues.put("audit_id", activeAuditId);
						}
						activeAuditParent = myAuditParent;
						activeAuditOrder = myAuditOrder;
					}
					
					// Insert a new AuditFound record here
					if (activeAuditId != null) {
						try {
							// A non-numeric identifier drops only that found record. The audit row
							// already inserted is kept.
							int asset_id = Integer.parseInt(cursor.getString(2));
							// Create a default object on demand to reduce work
							if (foundValues == null) {
								foundValues = new ContentValues();
								foundValues.put("audit_id", activeAuditId);
							}
							foundValues.put("asset_id", asset_id);
							db.insertOrThrow("AuditFound", null, foundValues);
						} catch (NumberFormatException e) {
							// Invalid asset
						}
					}
					
					// Move to next entry in the old Audits data
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			// Remove the old table, copy in the upgraded one and create the audit delete trigger
			db.execSQL("DROP TABLE IF EXISTS \"Audit\";");
			db.execSQL("ALTER TABLE \"" + "Audit_TEMP" + "\" RENAME TO \"" + "Audit" + "\";");
			// The trigger refers to "Audit" by name, so it is created after the rename. Dropping
			// the old table also drops any trigger on it.
			createDeleteTrigger(db);
		}
	}
}
