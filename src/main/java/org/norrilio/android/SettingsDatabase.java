/*
 * Stores settings as name/value text rows. The ViaHelper variants open the helper's writable
 * database for one call and close it afterwards. Storing null deletes a row, and the typed getters
 * parse text back to numbers, falling back to 0 when a value is missing or not numeric.
 * readSettings fills only the keys the caller has already put in the map, so the map carries both
 * the names wanted and their defaults. Meta variables keep a type column so that Integer values
 * come back as Integer. Device facts sit alongside: the model with its Android ID, the camera
 * focus level, and whether the network policy allows a download.
 */
package org.norrilio.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Key/value settings table, plus a typed table for the account's meta variables. The account
 * cache, kt version, metatag version and return-to-asset are rows of the key/value table.
 */
public class SettingsDatabase {

	public enum ConnectionPolicy { YES, ASK, NO }

	/**
	 * The account whose data is held in the local tables.
	 */
	public static class CacheInfo {
		/**
		 * token starts empty rather than null, so hasToken is false on a new object.
		 */
		public String token = "";
		public int version;
		public int imagesVersion;
		public long date;
		public int ktVersion;
		public String name;
		public int dbVersion;
		public String extra;

		public boolean hasToken() {
			return token != null && token.length() != 0;
		}
	}

	/**
	 * readCacheInfo asks for these names and resetCache deletes them; writeCacheInfo writes the
	 * same set plus cachedtoken, which resetCache clears on its own.
	 */
	private static final String[] CACHE_KEYS = { "cache_token", "cache_version", "cache_images_version", "cache_date",
			"cache_kt_version", "cache_name", "cache_db_version", "cache_extra" };

	public static void createSettingsTable(SQLiteDatabase db) {
		// IF NOT EXISTS lets upgradeSchema call this on every upgrade without failing on tables
		// that exist, and their rows are kept.
		db.execSQL("CREATE TABLE IF NOT EXISTS \"Setting\" (\"name\" TEXT PRIMARY KEY NOT NULL, \"value\" TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS \"VarMeta\" (\"name\" TEXT PRIMARY KEY NOT NULL, \"type\" TEXT NOT NULL, \"value\" TEXT)");
	}

	public static void upgradeSchema(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both version numbers are ignored; only missing tables get created.
		createSettingsTable(db);
	}

	public static void readSettings(SQLiteDatabase db, Map<String, String> settings) {
		Cursor cursor = db.query("Setting", new String[] { "name", "value" }, null, null, null, null, null);
		try {
			// The first moveToNext steps onto the first row and returns false at once on an empty
			// table. Example: a map of {kt_version: "0"} with stored rows kt_version=7 and x=1
			// ends as {kt_version: "7"}, and x never enters the map.
			while (cursor.moveToNext()) {
				if (settings.containsKey(cursor.getString(0)))
					settings.put(cursor.getString(0), cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
	}

	public static void insertSettings(SQLiteDatabase db, Map<String, String> settings) {
		// If any statement throws before setTransactionSuccessful, endTransaction rolls back every
		// write in the map.
		db.beginTransaction();
		try {
			for (Map.Entry<String, String> entry : settings.entrySet())
				insertSetting(db, entry.getKey(), entry.getValue());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public static void insertSetting(SQLiteDatabase db, String name, String value) {
		// After a delete, later reads return the caller's default; resetCache relies on this to
		// clear keys.
		if (value == null) {
			db.delete("Setting", "name = ?", new String[] { name });
			return;
		}
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		// CONFLICT_REPLACE on the name primary key makes this an upsert: a name that exists gets
		// the new value.
		db.insertWithOnConflict("Setting", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static String getSetting(SQLiteDatabase db, String name, String defValue) {
		// When no row exists, the default put here is what comes back.
		Map<String, String> settings = new HashMap<>();
		settings.put(name, defValue);
		readSettings(db, settings);
		return settings.get(name);
	}

	public static void readSettingsViaHelper(DatabaseHelper helper, Map<String, String> settings) {
		// The database is closed in finally, even when the read throws.
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			readSettings(db, settings);
		} finally {
			db.close();
		}
	}

	public static void insertSettingsViaHelper(DatabaseHelper helper, Map<String, String> settings) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			insertSettings(db, settings);
		} finally {
			db.close();
		}
	}

	public static void insertSettingViaHelper(DatabaseHelper helper, String name, String value) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			insertSetting(db, name, value);
		} finally {
			db.close();
		}
	}

	public static String getSettingViaHelper(DatabaseHelper helper, String name, String defValue) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			return getSetting(db, name, defValue);
		} finally {
			db.close();
		}
	}

	/**
	 * Trimmed, without trailing slashes; null gives "".
	 */
	public static String normalizeHostname(String hostname) {
		String result = (hostname == null) ? "" : hostname.trim();
		while (result.endsWith("/"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	/**
	 * Trimmed, with one leading slash; null gives "".
	 */
	public static String normalizeServicePath(String service) {
		String result = (service == null) ? "" : service.trim();
		// Example: " api " gives "/api" and "/api" stays as it is; an empty value stays empty
		// rather than becoming "/". Trailing slashes are kept.
		if (result.length() != 0 && !result.startsWith("/"))
			result = "/" + result;
		return result;
	}

	public static Map<String, Object> readMetaVariablesViaHelper(DatabaseHelper helper) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			Map<String, Object> result = new HashMap<>();
			Cursor cursor = db.query("VarMeta", new String[] { "name", "type", "value" }, null, null, null, null, null);
			try {
				while (cursor.moveToNext()) {
					String value = cursor.getString(2);
					// Rows typed int are parsed back to Integer and any other type stays a String.
					// An int row whose value is null or not numeric throws NumberFormatException.
					result.put(cursor.getString(0), "int".equals(cursor.getString(1)) ? (Object) Integer.valueOf(value) : value);
				}
			} finally {
				cursor.close();
			}
			return result;
		} finally {
			db.close();
		}
	}

	/**
	 * Replaces the stored meta variables with the String and Integer values of the map.
	 */
	public static void writeMetaVariables(SQLiteDatabase db, Map<String, Object> variables) {
		// Old rows are deleted first, so names missing from the map are gone afterwards. If an
		// insert fails, the table stays partly written unless the caller holds a transaction.
		deleteMetaVariables(db);
		for (Map.Entry<String, Object> entry : variables.entrySet()) {
			// Other types, null included, are skipped. Example: {a: 5, b: "x", c: 2.0} stores a as
			// int "5" and b as string "x", and drops c.
			if (!(entry.getValue() instanceof String) && !(entry.getValue() instanceof Integer))
				continue;
			ContentValues values = new ContentValues();
			values.put("name", entry.getKey());
			values.put("type", (entry.getValue() instanceof Integer) ? "int" : "string");
			values.put("value", entry.getValue().toString());
			db.insertOrThrow("VarMeta", null, values);
		}
	}

	public static void deleteMetaVariables(SQLiteDatabase db) {
		db.delete("VarMeta", null, null);
	}

	/**
	 * Keeps the cached account but makes the next download a full one.
	 */
	public static void resetCachedVersion(SQLiteDatabase db) {
		// Only cache_version changes; the token and the other cache rows stay as they are.
		insertSetting(db, "cache_version", "0");
	}

	public static CacheInfo readCacheInfo(SQLiteDatabase db) {
		Map<String, String> values = new HashMap<>();
		for (String key : CACHE_KEYS)
			values.put(key, null);
		readSettings(db, values);
		CacheInfo info = new CacheInfo();
		info.token = (values.get("cache_token") == null) ? "" : values.get("cache_token");
		info.version = parseInt(values.get("cache_version"));
		info.imagesVersion = parseInt(values.get("cache_images_version"));
		// The other numbers fall back to 0 through parseInt, but cache_date goes through
		// Long.parseLong directly, so a non-numeric stored date throws instead.
		info.date = (values.get("cache_date") == null) ? 0 : Long.parseLong(values.get("cache_date"));
		info.ktVersion = parseInt(values.get("cache_kt_version"));
		info.name = values.get("cache_name");
		info.dbVersion = parseInt(values.get("cache_db_version"));
		info.extra = values.get("cache_extra");
		return info;
	}

	public static void writeCacheInfo(SQLiteDatabase db, CacheInfo info) {
		Map<String, String> values = new HashMap<>();
		values.put("cache_token", info.token);
		values.put("cache_version", Integer.toString(info.version));
		values.put("cache_images_version", Integer.toString(info.imagesVersion));
		values.put("cache_date", Long.toString(info.date));
		values.put("cache_kt_version", Integer.toString(info.ktVersion));
		// A null name or extra, or a null token, deletes that row instead of storing it.
		values.put("cache_name", info.name);
		values.put("cache_db_version", Integer.toString(info.dbVersion));
		values.put("cache_extra", info.extra);
		values.put("cachedtoken", info.token);
		insertSettings(db, values);
	}

	public static void resetCache(SQLiteDatabase db) {
		Map<String, String> values = new HashMap<>();
		for (String key : CACHE_KEYS)
			values.put(key, null);
		values.put("cachedtoken", null);
		insertSettings(db, values);
	}

	public static int getKtVersion(SQLiteDatabase db) {
		// With no row, getSetting returns the null default, which parseInt turns into 0.
		return parseInt(getSetting(db, "kt_version", null));
	}

	public static void setKtVersion(SQLiteDatabase db, int version) {
		insertSetting(db, "kt_version", Integer.toString(version));
	}

	public static int getMetaTagVersion(SQLiteDatabase db) {
		return parseInt(getSetting(db, "metatag_version", null));
	}

	public static void setMetaTagVersion(SQLiteDatabase db, int version) {
		insertSetting(db, "metatag_version", Integer.toString(version));
	}

	public static int getReturnToAsset(SQLiteDatabase db) {
		return parseInt(getSetting(db, "return_to_asset", null));
	}

	public static void setReturnToAsset(SQLiteDatabase db, int assetId) {
		insertSetting(db, "return_to_asset", Integer.toString(assetId));
	}

	public static String getDeviceDescription(ContentResolver resolver) {
		String androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
		// Example: a missing Android ID gives the model followed by "(unknown)".
		return android.os.Build.MODEL + " (" + ((androidId == null) ? "unknown" : androidId) + ")";
	}

	/**
	 * 0 without a camera, 2 when the back camera can focus for a barcode, 1 otherwise.
	 */
	public static int getCameraQuality() {
		if (Camera.getNumberOfCameras() <= 0)
			return 0;
		Camera camera = null;
		try {
			// Camera.open() opens the first back-facing camera and returns null when the device
			// has none.
			camera = Camera.open();
			if (camera == null)
				return 0;
			java.util.List<String> focusModes = camera.getParameters().getSupportedFocusModes();
			return (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) ? 2 : 1;
		} catch (RuntimeException e) {
			// open throws a RuntimeException when the camera is in use or unavailable, and that
			// also counts as 0.
			return 0;
		} finally {
			// The camera is released in finally, so it is freed on every path, including the early
			// returns.
			if (camera != null)
				camera.release();
		}
	}

	public static boolean isCameraUsable(int cameraState) {
		// Any other value, 0 included, means no usable camera.
		return cameraState == 1 || cameraState == 2;
	}

	/**
	 * Option 0 downloads, 1 asks, 2 downloads on an unmetered connection only; anything else
	 * downloads nothing.
	 */
	public static ConnectionPolicy resolveConnectionPolicy(Context context, int option) {
		switch (option) {
		case 0:
			return ConnectionPolicy.YES;
		case 1:
			return ConnectionPolicy.ASK;
		case 2:
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing connectivity service is treated like a metered network and gives NO.
			return (manager != null && !manager.isActiveNetworkMetered()) ? ConnectionPolicy.YES : ConnectionPolicy.NO;
		default:
			return ConnectionPolicy.NO;
		}
	}

	private static int parseInt(String value) {
		try {
			// Integer.parseInt does not trim, so " 5" also falls back to 0, as does a value
			// outside the int range.
			return (value == null) ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
