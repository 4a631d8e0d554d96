/*
 * Keeps one copied asset by storing its id in the "clipboard_asset" setting, where the empty
 * string means the clipboard is empty.
 */
package org.norrilio.android;

import android.database.sqlite.SQLiteDatabase;

public class Clipboard {

	public static void clearClipboard(SQLiteDatabase db)
	{
		SettingsDatabase.insertSetting(db, "clipboard_asset", "");
	}

	/**
	 * Returns null when the setting is empty, is not a decimal number, or the lookup throws.
	 */
	public static Asset getClipboardAsset(SQLiteDatabase db)
	{
		String copiedAssetId = SettingsDatabase.getSetting(db, "clipboard_asset", "");
		if (copiedAssetId.length() == 0)
			return null;

		int assetId;
		try {
			assetId = Integer.parseInt(copiedAssetId, 10);
			return Asset.getById(db, assetId);
		}catch (Exception e) {
			return null;
		}
	}

	public static void setClipboardAsset(SQLiteDatabase db, Asset asset)
	{
		SettingsDatabase.insertSetting(db, "clipboard_asset", (asset != null) ? Integer.toString(asset.assetId, 10) : "");
	}

}
