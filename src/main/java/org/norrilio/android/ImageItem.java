/*
 * Keeps each image of an asset as a row in the SQLite table "Images", with its full-size and
 * thumbnail files in the app's external pictures directory. Records are built from database rows
 * (Cursor constructor), from server dictionaries (Map constructor) or from a picked content Uri
 * (createFromUri), which copies or re-encodes the image and writes a 150-pixel JPEG thumbnail from
 * the stored copy. A row is keyed by the pair image_id and is_new. The sync methods set or clear
 * is_deleted, clear parago_id or drop rows, and the static delete helpers remove a row's files
 * before the row itself.
 */
package org.norrilio.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Fields mirror the table columns. isNew is true for images made on the device and false for
 * server records, and it is half of the row key with imageId, so a local row and a server row with
 * the same imageId can exist side by side.
 */
public class ImageItem {	
	public int assetId;
	public String imageId;
	public String created;
	public String caption;
	public String mimeTypeFull;
	public File fileFull;
	public String mimeTypeThumb;
	public File fileThumb;
	/**
	 * Longest side in pixels: the Map constructor takes the larger of height and width, and
	 * createFromUri takes the larger side of the stored full image.
	 */
	public int imageSize;

	public boolean isNew;
	public boolean isDeleted;
	/**
	 * Null until the row has a server id. The column is UNIQUE ON CONFLICT REPLACE, so inserting a
	 * second row with the same value replaces the first; deleteUnsynced and clearDeleted select
	 * rows where it is null.
	 */
	public Integer paragoId;
	/**
	 * True when a refresh must not store this record: ImageItem(Map) sets it when the server
	 * lists the image as deleted.
	 */
	public boolean skipStore;
	
	/**
	 * The Cursor constructor reads by position, so a cursor passed to it must project this array
	 * in this order. The table's own column order differs (image_Size comes before is_deleted), so
	 * a SELECT * cursor would not line up.
	 */
	public static String[] COLUMNS = {
		"_id",
		"asset_id",
		"image_id",
		"created",
		"caption",
		"mime_type_full",
		"file_full",
		"mime_type_thumb",
		"file_thumb",
		"is_new",
		"is_deleted",
		"image_Size",
		"parago_id"
	};
	
	/**
	 * getExternalFilesDir returns null when shared storage is unavailable, and every caller here
	 * checks for that before building a path.
	 */
	public static File getImagesDir(Context context) {
		return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	}
	
	public static void createTable(SQLiteDatabase db) {
		createTableNamed(db, "Images");
	}
	
	/**
	 * The name parameter lets upgradeTable build a second table, but the three index names are
	 * fixed whatever the table is called. The UNIQUE (image_id, is_new) ... ON CONFLICT REPLACE
	 * pair is what lets saveFullImage and saveThumbImage overwrite a record with a plain insert.
	 */
	private static void createTableNamed(SQLiteDatabase db, String name) {
		db.execSQL(	
			"CREATE TABLE \"" + name + "\" (" +
			"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"\"asset_id\" INTEGER NOT NULL, " +
			"\"image_id\" TEXT NOT NULL, " +
			"\"created\" TEXT NOT NULL DEFAULT '', " +
			"\"caption\" TEXT NOT NULL DEFAULT '', " +
			"\"mime_type_full\" TEXT DEFULT NULL, " +
			"\"file_full\" TEXT DEFAULT NULL, " +
			"\"mime_type_thumb\" TEXT DEFULT NULL, " +
			"\"file_thumb\" TEXT DEFAULT NULL, " +
			"\"is_new\" INTEGER NOT NULL DEFAULT 0, " +
			"\"image_Size\" INTEGER NOT NULL DEFAULT 0, " +
			"\"is_deleted\" INTEGER NOT NULL DEFAULT 0, " +
			
			"\"parago_id\" TEXT DEFAULT NULL UNIQUE ON CONFLICT REPLACE , " +
			"CONSTRAINT Images_image_id_new " +
			"UNIQUE (\"image_id\", \"is_new\") ON CONFLICT REPLACE);");
		
		db.execSQL("CREATE INDEX \"Images_asset_id\" ON \"" + name + "\" (\"asset_id\");");
		db.execSQL("CREATE INDEX \"Images_is_deleted\" ON \"" + name + "\" (\"is_deleted\");");
		db.execSQL("CREATE INDEX \"Images_parago_id\" ON \"" + name + "\" (\"parago_id\");");
	}
	
	/**
	 * Defaults for a local image that is not yet uploaded; createFromUri and upgradeTable fill in
	 * the rest.
	 */
	protected ImageItem() {
		assetId = 0;
		imageId = "";
		created = "";
		caption = "";
		mimeTypeFull = null;
		fileFull = null;
		mimeTypeThumb = null;
		fileThumb = null;
		isNew = true;
		isDeleted = false;
		imageSize = 0;
		paragoId = null;
	}
	
	/**
	 * Index 0 (_id) is skipped. Nullable columns are checked with isNull first, so an empty path
	 * becomes a null File rather than new File(null). The is_new and is_deleted flags are true for
	 * any non-zero value.
	 */
	public ImageItem(Cursor cursor) {
		assetId = cursor.getInt(1);
		imageId = cursor.getString(2);
		created = cursor.getString(3);
		caption = cursor.getString(4);
		mimeTypeFull = cursor.isNull(5) ? null : cursor.getString(5);
		fileFull = cursor.isNull(6) ?  null : new File(cursor.getString(6));
		mimeTypeThumb = cursor.isNull(7) ? null : cursor.getString(7);
		fileThumb = cursor.isNull(8) ? null : new File(cursor.getString(8));
		isNew = cursor.getInt(9) != 0;
		isDeleted = cursor.getInt(10) != 0;
		imageSize = cursor.getInt(11);
		paragoId = cursor.isNull(12) ? null : cursor.getInt(12);
	}

	/**
	 * Validates a server record and throws IllegalArgumentException on a missing required key or
	 * any wrong type. The server's "image_name" becomes imageId and the server's "image_id"
	 * becomes paragoId; caption, is_deleted, height and width are optional.
	 */
	public ImageItem(Map<String, Object> dictionary) {
		assetId = 0;
		imageId = "";
		created = "";
		caption = "";
		mimeTypeFull = null;
		fileFull = null;
		mimeTypeThumb = null;
		fileThumb = null;
		isNew = false;
		isDeleted = false;
		imageSize = 0;
		paragoId = null;
		Object o;
		
		// get plus a null check treats a missing key and a null value alike as "not found", while
		// the later keys use containsKey, so a null value there is reported as "invalid".
		o = dictionary.get("asset_id");
		if (o == null)
			throw new IllegalArgumentException("asset_id not found");
		if (!(o instanceof Integer))
			throw new IllegalArgumentException("asset_id is invalid");
		assetId = (Integer)o;
		
		if (!dictionary.containsKey("image_name"))
			throw new IllegalArgumentException("image_name not found");
		o = dictionary.get("image_name");
		if (!(o instanceof String))
			throw new IllegalArgumentException("image_name is invalid");
		imageId = (String)o;
		
		if (!dictionary.containsKey("created"))
			throw new IllegalArgumentException("created not found");
		o = dictionary.get("created");
		if (!(o instanceof Date))
			throw new IllegalArgumentException("created is invalid");
		created = DateValue.formatUtcDate((Date)o);
		
		if (dictionary.containsKey("caption")) {
			o = dictionary.get("caption");
			if (!(o instanceof String))
				throw new IllegalArgumentException("caption is invalid");
			caption = (String)o;
		}
		
		if (dictionary.containsKey("is_deleted")) {
			o = dictionary.get("is_deleted");
			if (!(o instanceof Boolean))
				throw new IllegalArgumentException("is_deleted is invalid");
			isDeleted = (Boolean)o;
		}
		skipStore = isDeleted;
		
		// Height and width both raise imageSize, so height 1200 and width 1600 give 1600; values
		// of 0 or less leave it at 0.
		if (dictionary.containsKey("height")) {
			o = dictionary.get("height");
			if (!(o instanceof Integer))
				throw new IllegalArgumentException("height is invalid");
			int h = (Integer)o;
			if (imageSize < h)
				imageSize = h;
		}
		
		if (dictionary.containsKey("width")) {
			o = dictionary.get("width");
			if (!(o instanceof Integer))
				throw new IllegalArgumentException("width is invalid");
			int w = (Integer)o;
			if (imageSize < w)
				imageSize = w;
		}
		// Accepts an Integer or a decimal String: "42" gives 42, while "abc", a Long or a Double
		// are rejected.
		if (!dictionary.containsKey("image_id"))
			throw new IllegalArgumentException("image_id not found");
		o = dictionary.get("image_id");
		if (o instanceof Integer)
			paragoId = (Integer)o;
		else if (o instanceof String) {
			try {
				paragoId = Integer.parseInt((String)o);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("image_id is invalid");
			}
		} else
			throw new IllegalArgumentException("image_id is invalid");
	}
	
	/**
	 * Copies in 8 KB chunks until read returns -1; neither stream is closed, so the caller owns
	 * both.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192]; 
		int len;
		while((len = is.read(buffer)) != -1)
			os.write(buffer, 0, len);
	}
	
	/**
	 * First decodes only the bounds to learn the type and size, then rewinds or reopens the stream
	 * and stores either a byte copy or a re-encoded JPEG. A thumbnail is then made from the stored
	 * file. Each file it creates is deleted in the finally block unless the method returns, and
	 * any failure surfaces as IOException.
	 */
	public static ImageItem createFromUri(Context context, int assetId, Uri uri) throws IOException {
		OutputStream output = null;
		InputStream input = null;
		File outputFile = null;
		File outputFileThumb = null;
		Bitmap bitmap = null;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			File imagesDir = getImagesDir(context);
			if (imagesDir == null)
				throw new IOException("Unable to find image directory");
			
			input = contentResolver.openInputStream(uri);
			if (input == null)
				throw new FileNotFoundException("Unable to open image");
			
			// The 64 KB mark lets the bounds pass be rewound; if the decoder reads past it, reset
			// throws below and the Uri is opened again.
			if (input.markSupported())
				input.mark(65536);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds the decoder fills options and allocates no pixels, so bitmap
			// is normally null here; the recycle checks cover the case where it is not.
			bitmap = BitmapFactory.decodeStream(input, null, options);
			if (options.outMimeType == null || options.outWidth <= 0 || options.outHeight <= 0)
				throw new IOException("Unable to read image");
			
			String mime = options.outMimeType;
			
			// The copy must start at byte 0. An unmarkable stream jumps straight to the catch,
			// which closes it so it is reopened just after.
			try {
				if (!input.markSupported())
					throw new IOException();
				input.reset();
			} catch (IOException e) {
				try { input.close(); } catch (IOException e2) { }
				input = null;
			}
			if (input == null) {
				input = contentResolver.openInputStream(uri);
				if (input == null)
					throw new FileNotFoundException("Unable to open image");
			}
			
			ImageItem item = new ImageItem();
			item.assetId = assetId;
			// The current time in milliseconds, as decimal text, is the record key and also part
			// of both file names.
			item.imageId = Long.toString(System.currentTimeMillis());
			item.created = DateValue.formatUtc(GregorianCalendar.getInstance());
			item.isNew = true;
			
			String ext = extensionForMime(mime);
			// A max of 0 or less means no limit: setting it to the image's own size makes the size
			// > max test below false.
			int max = AppSettings.getInstance(context).getImageMaxDimension();	
			int size = Math.max(options.outHeight, options.outWidth);
			if (max <= 0)
				max = size;
			
			// Re-encodes when the type is not JPEG, PNG or GIF, or when the image is too large.
			// Example: a 4000x3000 PNG with max 1600 goes through scaleToJpeg and becomes a
			// 1600x1200 JPEG with imageSize 1600, while an 800x600 PNG is copied byte for byte as
			// .png.
			if (ext == null  || size > max) {
				outputFile = new File(imagesDir, "new_full_" + item.imageId + ".jpg");
				output = new FileOutputStream(outputFile);
				
				Pair<Integer, Integer> outputSize = scaleToJpeg(input, options.outWidth, options.outHeight, max, output);
				// The thumbnail pass below reads the stored file, so it needs that file's
				// dimensions rather than the source's.
				options.outWidth = outputSize.first;
				options.outHeight = outputSize.second;
				item.mimeTypeFull = "image/jpeg";
				item.fileFull = outputFile;
				size = Math.max(outputSize.first, outputSize.second);
			} else {
				outputFile = new File(imagesDir, "new_full_" + item.imageId + ext);
				output = new FileOutputStream(outputFile);
				copyStream(input, output);
				item.mimeTypeFull = mime;
				item.fileFull = outputFile;
			}
			
			// Both streams are closed before the stored file is reopened, so everything written to
			// it is flushed first.
			input.close();
			input = null;
			output.close();
			output = null;
			
			ext = ".jpg";
			outputFileThumb = new File(imagesDir, "new_thumb_" + item.imageId + ext);
			input = new FileInputStream(outputFile);
			output = new FileOutputStream(outputFileThumb);
			// From 1600x1200, inSampleSize is 1600/150 = 10, which decodes to 160x120, and that is
			// scaled to 150x112 (120*150/160 rounded down).
			scaleToJpeg(input, options.outWidth, options.outHeight, 150, output);
			
			item.mimeTypeThumb = "image/jpeg";
			item.fileThumb = outputFileThumb;
			item.imageSize = size;
			
			input.close();
			input = null;
			output.close();
			output = null;
			
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			
			// the files now belong to the item and must be kept
			outputFile = null;
			outputFileThumb = null;
			return item;
		}
		finally {
			// Runs on both paths; after a successful return the file references are already null,
			// so only a failure closes streams here and deletes the partial full and thumbnail
			// files.
			if (input != null) {
				input.close();
				input = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
			
			if (outputFile != null) {
				outputFile.delete();
				outputFile = null;
			}
			if (outputFileThumb != null) {
				outputFileThumb.delete();
				outputFileThumb = null;
			}
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	public static boolean isSupportedMime(String mime) {
		return extensionForMime(mime) != null;
	}
	
	/**
	 * Case-insensitive, so "IMAGE/PNG" also maps to ".png"; mime must not be null, because
	 * equalsIgnoreCase is called on it.
	 */
	public static String extensionForMime(String mime) {
		if (mime.equalsIgnoreCase("image/jpeg")) {
			return ".jpg";
		} else if (mime.equalsIgnoreCase("image/png")) {
			return ".png";
		} else if (mime.equalsIgnoreCase("image/gif")) {
			return ".gif";
		}
		return null;
	}
	
	/**
	 * Decodes the input at a reduced sample size and scales it so the longer side is 150, then
	 * writes a JPEG at quality 95. Returns false when the image cannot be read, compression fails
	 * or an IOException occurs, and the output file is deleted in those cases.
	 */
	public boolean createThumbnail(File input, File outputFileThumb) {
		Bitmap bitmap = null;
		Bitmap bitmapThumb = null;
		OutputStream output = null;
		try {
			String filePath = input.getAbsolutePath();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			if (options.outHeight == 0 || options.outWidth == 0) {
				return false;
			}
			
			options.inJustDecodeBounds = false;
			int size = Math.max(options.outHeight, options.outWidth);
			// Sampling keeps the decoded bitmap small but still near or above 300 pixels before
			// the final scaling; for example, a 3000-pixel side gives inSampleSize 10.
			options.inSampleSize = Math.max(size / 300, 1);
			
			bitmap = BitmapFactory.decodeFile(filePath, options);
			if (bitmap == null) {
				return false;
			}
			
			// Landscape images get width 150, so 400x300 becomes 150x112; portrait and square
			// images get height 150.
			if (bitmap.getWidth() > bitmap.getHeight()) {
				bitmapThumb = Bitmap.createScaledBitmap(bitmap, 150, bitmap.getHeight() * 150 / bitmap.getWidth(), true);
			} else {
				bitmapThumb = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 150 / bitmap.getHeight(), 150, true);
			}
			output = null;
			outputFileThumb.createNewFile();
			output = new FileOutputStream(outputFileThumb);
			if (!bitmapThumb.compress(Bitmap.CompressFormat.JPEG, 95, output))
				return false;
			output.close();
			output = null;

			// keep the written thumbnail
			outputFileThumb = null;
			return true;
		}
		catch (IOException e) {
			return false;
		}
		finally {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			
			if (bitmapThumb != null) {
				bitmapThumb.recycle();
				bitmapThumb = null;
			}
			
			if (output != null) {
				try { output.close(); } catch (IOException e) { }
				output = null;
			}
			
			// Still non-null only on the failure paths, including after createNewFile, so an empty
			// or partly written thumbnail is removed.
			if (outputFileThumb != null) {
				outputFileThumb.delete();
				outputFileThumb = null;
			}
		}
	}
 	
	/**
	 * The file paths are known only from the rows, so the files of every row are deleted before
	 * the rows themselves. A path whose file is already gone is skipped.
	 */
	public static void deleteAll(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.query("Images", new String[] { "_id", "file_full", "file_thumb" }, null, null, null, null, null);
			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				if (!cursor.isNull(1)) {
					File file = new File(cursor.getString(1));
					if (file.exists())
						file.delete();
					file = null;
				}
				
				if (!cursor.isNull(2)) {
					File file = new File(cursor.getString(2));
					if (file.exists())
						file.delete();
					file = null;
				}
				
				cursor.moveToNext();
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		db.delete("Images", null, null);
	}
	
	/**
	 * Same pattern as deleteAll, limited to rows without a server id: local images not yet
	 * uploaded and rows that markDeleted cleared.
	 */
	public static void deleteUnsynced(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.query("Images", new String[] { "_id", "file_full", "file_thumb" }, "\"parago_id\" IS NULL", null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				if (!cursor.isNull(1)) {
					File file = new File(cursor.getString(1));
					if (file.exists())
						file.delete();
					file = null;
				}
				
				if (!cursor.isNull(2)) {
					File file = new File(cursor.getString(2));
					if (file.exists())
						file.delete();
					file = null;
				}
				
				cursor.moveToNext();
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		db.delete("Images", "\"parago_id\" IS NULL", null);
	}
	
	/**
	 * Same pattern, limited to rows whose asset_id is negative.
	 */
	public static void deleteInvalidAsset(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.query("Images", new String[] { "_id", "file_full", "file_thumb" }, "\"asset_id\" < 0", null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				if (!cursor.isNull(1)) {
					File file = new File(cursor.getString(1));
					if (file.exists())
						file.delete();
					file = null;
				}
				
				if (!cursor.isNull(2)) {
					File file = new File(cursor.getString(2));
					if (file.exists())
						file.delete();
					file = null;
				}
				
				cursor.moveToNext();
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		db.delete("Images", "\"asset_id\" < 0", null);
	}
	
	/**
	 * The same args array drives both the query and the delete, so the files removed belong to
	 * exactly the rows removed.
	 */
	public static void deleteForAsset(SQLiteDatabase db, int assetId) {
		String[] args = new String[] { Integer.toString(assetId) };
		Cursor cursor = null;
		try {
			cursor = db.query("Images", new String[] { "_id", "file_full", "file_thumb" }, "\"asset_id\" = ?", args, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				if (!cursor.isNull(1)) {
					File file = new File(cursor.getString(1));
					if (file.exists())
						file.delete();
					file = null;
				}
				
				if (!cursor.isNull(2)) {
					File file = new File(cursor.getString(2));
					if (file.exists())
						file.delete();
					file = null;
				}
				
				cursor.moveToNext();
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		db.delete("Images", "\"asset_id\" = ?", args);
	}
	
	/**
	 * Clears the path and mime type together, so a later toContentValues writes NULL to both
	 * columns; the database is not touched here.
	 */
	public void deleteFullFile() {
		if (fileFull != null && fileFull.exists())
			fileFull.delete();
		fileFull = null;
		mimeTypeFull = null;
	}
	
	public void deleteThumbFile() {
		if (fileThumb != null && fileThumb.exists())
			fileThumb.delete();
		fileThumb = null;
		mimeTypeThumb = null;
	}
	
	/**
	 * Works on the object only; the stored row still names the old paths until it is rewritten or
	 * deleted.
	 */
	public void deleteFiles() {
		deleteFullFile();
		deleteThumbFile();
	}
	
	/**
	 * Returns true at once if a thumbnail file already exists; otherwise it builds one from the
	 * full file the same way createThumbnail does. The new path and mime type are set on this
	 * object only, so the caller must store the record (upgradeTable does so through
	 * toContentValues).
	 */
	public boolean ensureThumbnail(Context context) {
		if (fileThumb != null && mimeTypeThumb != null && fileThumb.exists())
			return true;
		
		if (fileFull == null || mimeTypeFull == null || !fileFull.exists())
			return false;
		
		File imagesDir = getImagesDir(context);
		if (imagesDir == null)
			return false;
		
		OutputStream output = null;
		File thumbFile = null;
	    Bitmap bitmap = null;
	    Bitmap bitmapThumb = null;
		try {
			String filePath = fileFull.getAbsolutePath();
						
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			if (options.outHeight == 0 || options.outWidth == 0) {
				return false;
			}
			
			options.inJustDecodeBounds = false;
			
			int size = Math.max(options.outHeight, options.outWidth);
			options.inSampleSize = Math.max(size / 300, 1);
			
			bitmap = BitmapFactory.decodeFile(filePath, options);
			if (bitmap == null) {
				return false;
			}
						
			if (bitmap.getWidth() > bitmap.getHeight()) {
				bitmapThumb = Bitmap.createScaledBitmap(bitmap, 150, bitmap.getHeight() * 150 / bitmap.getWidth(), true);
			} else {
				bitmapThumb = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 150 / bitmap.getHeight(), 150, true);
			}

			mimeTypeThumb = "image/jpeg";
			// The prefix follows isNew, so the thumbnail of a local image sorts with the other
			// "new_" files and that of a server image with the "cache_" files.
			thumbFile = new File(imagesDir, (isNew ? "new_thumb_" : "cache_thumb_") + imageId + ".jpg");
			thumbFile.createNewFile();
    		output = new FileOutputStream(thumbFile);
    		if (bitmapThumb.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
    			output.close();
    			output = null;
    			fileThumb = thumbFile;
    			// keep the written thumbnail
    			thumbFile = null;
    			return true;
    		}
    		
    		// Compression failed: the bitmaps are released, the stream closed and the partial file
    		// deleted before returning false.
    		if (bitmap != null) {
    			bitmap.recycle();
    			bitmap = null;
    		}
    		
    		if (bitmapThumb != null) {
    			bitmapThumb.recycle();
    			bitmapThumb = null;
    		}
    		
    		try {
    			output.close();
    		}
    		catch (IOException e) { }
    		output = null;
    			
    		thumbFile.delete();
    		return false;
		}
		catch (IOException e) {
			return false;
		}
		finally {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			
			if (bitmapThumb != null) {
				bitmapThumb.recycle();
				bitmapThumb = null;
			}
			
			if (output != null) {
				try { output.close(); } catch (IOException e) { }
				output = null;
			}
			
			if (thumbFile != null) {
				thumbFile.delete();
				thumbFile = null;
			}
		}
	}
	
	/**
	 * A local image has never reached the server, so its files and row are simply dropped. A
	 * server image is only flagged is_deleted = 1, which makes queryDeletedSynced return it so the
	 * deletion can be sent.
	 */
	public void removeOrMarkDeleted(SQLiteDatabase db) {
		String[] args = {
			imageId,
			isNew ? "1" : "0"
		};			
		if (isNew) {
			deleteFiles();
			db.delete("Images", "\"image_id\" = ? AND \"is_new\" = ?", args);
		} else {
			ContentValues values = new ContentValues();
			values.put("is_deleted", 1);			
			db.update("Images", values, "\"image_id\" = ? AND \"is_new\" = ?", args);
		}
	}
	
	/**
	 * Resets the flag on the stored row only; this object's isDeleted is left as it was.
	 */
	public void unmarkDeleted(SQLiteDatabase db) {
		String[] args = new String[] {
			imageId,
			isNew ? "1" : "0"
		};
		ContentValues values = new ContentValues();
		values.put("is_deleted", 0);
		db.update("Images", values, "\"image_id\" = ? AND \"is_new\" = ?", args);
	}

	/**
	 * Called once the server has deleted the image. The row stays flagged deleted, and its server
	 * id is cleared so that the deletion is not sent again; clearDeleted removes it afterwards.
	 */
	public void markDeleted(SQLiteDatabase db) {
		String[] args = new String[] {
			imageId,
			isNew ? "1" : "0"
		};
		ContentValues values = new ContentValues();
		values.put("is_deleted", 1);
		values.putNull("parago_id");
		db.update("Images", values, "\"image_id\" = ? AND \"is_new\" = ?", args);
		// The object now matches its row, so a later toContentValues writes the same values back.
		isDeleted = true;
		paragoId = null;
	}
	
	/**
	 * Called once the server holds the image. The local row and its files are dropped; the next
	 * image list brings the server's record, with its server id, in their place.
	 */
	public void markUploaded(SQLiteDatabase db) {
		removeFromDatabase(db);
	}
	
	/**
	 * Removes the rows that markDeleted left (deleted, without a server id), files first.
	 */
	public static void clearDeleted(SQLiteDatabase db) {
		Cursor cursor = db.query("Images", COLUMNS, "\"is_deleted\" <> 0 AND \"parago_id\" IS NULL", null, null, null, null);
		try {
			// Each row is rebuilt by the Cursor constructor, which relies on the COLUMNS
			// projection, so removeFromDatabase can delete its files and then its row by image_id
			// and is_new.
			while (cursor.moveToNext())
				new ImageItem(cursor).removeFromDatabase(db);
		}
		finally {
			cursor.close();
		}
	}

	/**
	 * The key args are read after deleteFiles, which changes only the file fields, so they still
	 * match the stored row.
	 */
	public void removeFromDatabase(SQLiteDatabase db) {
		deleteFiles();
		String[] args = {
			imageId,
			isNew ? "1" : "0"
		};
		db.delete("Images", "\"image_id\" = ? AND \"is_new\" = ?", args);
	}
	
	/**
	 * Deletes every file in the pictures directory whose name starts with prefix, such as the
	 * "new_" and "cache_" names built here; it does not touch the database. A missing directory or
	 * a failed listing does nothing.
	 */
	public static void deleteFilesWithPrefix(Context context, String prefix) {
		File imagesDir = getImagesDir(context);
		File[] candidates = imagesDir == null ? null : imagesDir.listFiles();
		if (candidates == null) return;
		for (File candidate : candidates) {
			if (candidate.getName().startsWith(prefix))
				candidate.delete();
		}
	}
	
	/**
	 * Writes the stream to a .tmp file, makes a thumbnail from it when none is set, inserts the
	 * new record inside a transaction and then renames the .tmp file to its final name. The
	 * transaction commits only when both the insert and the rename succeed. The fields change only
	 * after that, so on failure the object and the old row stay as they were and the temporary
	 * files are deleted.
	 */
	public boolean saveFullImage(Context context, SQLiteDatabase db, String mime, InputStream stream) {
		FileOutputStream output = null;
		File tempFile = null;
		File thumbFile = null;
		String extension = extensionForMime(mime);
		if (extension == null)
			return false;
		File imagesDir = getImagesDir(context);
		if (imagesDir == null)
			return false;
		db.beginTransaction();
		try {
			// Local images use "new_full_" and server images "cache_full_"; the final name swaps
			// ".tmp" for the extension of the mime type.
			tempFile = new File(imagesDir, (isNew ? "new_full_" : "cache_full_") + imageId + ".tmp");
			tempFile.createNewFile();
			output = new FileOutputStream(tempFile);
		    byte[] buffer = new byte[1024];
		    int len = 0;
		    while ((len = stream.read(buffer)) > 0) {
		        output.write(buffer, 0, len);
		    }
		    output.close();
		    
		    File outputFile = new File(imagesDir, (isNew ? "new_full_" : "cache_full_") + imageId + extension);
		    if (fileThumb == null) {
		    	thumbFile = new File(imagesDir, (isNew ? "new_thumb_" : "cache_thumb_") + imageId + ".jpg");
		    	// Only the temporary file exists at this point, so the thumbnail is made from it.
		    	if (!createThumbnail(tempFile, thumbFile))
		    		thumbFile = null;
		    }
			
			// All columns come from the current fields; then the full image columns are
			// overwritten with the new file, and the thumbnail columns too when one was made.
			ContentValues values = toContentValues();
			values.put("mime_type_full", mime);
			values.put("file_full", outputFile.toString());
			if (thumbFile != null) {
				values.put("mime_type_thumb", "image/jpeg");
				values.put("file_thumb", thumbFile.toString());
			}
			// An insert with an existing image_id and is_new replaces the old row under the
			// table's ON CONFLICT REPLACE rule; -1 means the insert failed.
			if (db.insert("Images", null, values) != -1) {
				// If the rename fails, setTransactionSuccessful is never reached, so
				// endTransaction rolls back the insert.
				if (tempFile.renameTo(outputFile)) {
					db.setTransactionSuccessful();
		    		// The old file goes only if its path differs, for example a .png replaced by a
		    		// .jpg; with the same path it would delete the file that was just renamed.
		    		if (fileFull != null && !fileFull.getCanonicalPath().equals(outputFile.getCanonicalPath()))
		    			fileFull.delete();
		    		mimeTypeFull = mime;
		    		fileFull = outputFile;
					if (thumbFile != null) {
						tempFile = null;
						mimeTypeThumb = "image/jpeg";
						fileThumb = thumbFile;
						// keep the thumbnail now referenced by this item
						thumbFile = null;
					}
					if (tempFile != null && tempFile.exists()) {
						tempFile.delete();
						tempFile = null;
					}

					return true;
				}
			}

			if (thumbFile != null && thumbFile.exists()) {
				thumbFile.delete();
				thumbFile = null;
			}
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
				tempFile = null;
			}
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			// endTransaction commits only if setTransactionSuccessful ran and rolls back
			// otherwise, and leftover thumbnail and temporary files are removed on any path.
			if (output != null) {
				try { output.close(); } catch (IOException e) { }
				output = null;
			}

			if (thumbFile != null && thumbFile.exists()) {
				thumbFile.delete();
			}
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
			
			db.endTransaction();
		}
	}
	
	/**
	 * Same steps as saveFullImage for the thumbnail alone, with no image generation; any type
	 * accepted by extensionForMime is stored as received.
	 */
	public boolean saveThumbImage(Context context, SQLiteDatabase db, String mime, InputStream stream) {
		FileOutputStream output = null;
		File tempFile = null;
		String extension = extensionForMime(mime);
		if (extension == null)
			return false;
		File imagesDir = getImagesDir(context);
		if (imagesDir == null)
			return false;
		db.beginTransaction();
		try {
			tempFile = new File(imagesDir, (isNew ? "new_thumb_" : "cache_thumb_") + imageId + ".tmp");
			tempFile.createNewFile();
			output = new FileOutputStream(tempFile);
		    byte[] buffer = new byte[1024];
		    int len = 0;
		    while ((len = stream.read(buffer)) > 0) {
		        output.write(buffer, 0, len);
		    }
		    output.close();
		    
		    File outputFile = new File(imagesDir, (isNew ? "new_thumb_" : "cache_thumb_") + imageId + extension);
		    
			ContentValues values = toContentValues();
			values.put("mime_type_thumb", mime);
			values.put("file_thumb", outputFile.toString());
			if (db.insert("Images", null, values) != -1) {
				// After the rename the .tmp path no longer exists, so the finally block's exists
				// check skips it.
				if (tempFile.renameTo(outputFile)) {
					db.setTransactionSuccessful();
		    		if (fileThumb != null && !fileThumb.getCanonicalPath().equals(outputFile.getCanonicalPath()))
		    			fileThumb.delete();
		    		mimeTypeThumb = mime;
		    		fileThumb = outputFile;

					return true;
				}
			}

			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
				tempFile = null;
			}
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			if (output != null) {
				try { output.close(); } catch (IOException e) { }
				output = null;
			}

			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
			
			db.endTransaction();
		}
	}
	
	/**
	 * Has no _id, so each insert gets a new one. The mime type and path pairs are written only
	 * together, and both become NULL if either field is null.
	 */
	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("asset_id", assetId);
		contentValues.put("image_id", imageId);
		contentValues.put("created", created);
		contentValues.put("caption", caption);
		contentValues.put("image_Size", imageSize);
		// Example: fileFull set but mimeTypeFull null gives NULL in both mime_type_full and
		// file_full.
		if (mimeTypeFull != null && fileFull != null) {
			contentValues.put("mime_type_full", mimeTypeFull);
			contentValues.put("file_full", fileFull.toString());
		} else {
			contentValues.putNull("mime_type_full");
			contentValues.putNull("file_full");
		}
		if (mimeTypeThumb != null && fileThumb != null) {
			contentValues.put("mime_type_thumb", mimeTypeThumb);
			contentValues.put("file_thumb", fileThumb.toString());
		} else {
			contentValues.putNull("mime_type_thumb");
			contentValues.putNull("file_thumb");
		}
		contentValues.put("is_new", isNew ? 1 : 0);
		contentValues.put("is_deleted", isDeleted ? 1 : 0);
		if (paragoId != null)	
			contentValues.put("parago_id", paragoId);
		else
			contentValues.putNull("parago_id");
		return contentValues;
	}
	
	/**
	 * Counts rows tied to a non-zero asset_id that are still new or flagged deleted.
	 */
	public static int countPending(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT COUNT(1) FROM \"Images\" WHERE \"asset_id\" <> 0 AND (\"is_new\" <> 0 OR \"is_deleted\" <> 0)", null);
			// COUNT returns a single row, so the 0 fallback is reached only if the query yields
			// none.
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
	
	/**
	 * Server rows that are not deleted and have no thumbnail; the caller must close the cursor,
	 * whose columns follow COLUMNS.
	 */
	public static Cursor queryMissingThumbs(SQLiteDatabase db) {
		return db.query("Images", COLUMNS, "\"is_new\" = 0 AND \"is_deleted\" = 0 AND \"file_thumb\" ISNULL", null, null, null, null);
	}
	
	/**
	 * Server rows flagged deleted whose asset_id is non-zero, as set by removeOrMarkDeleted.
	 */
	public static Cursor queryDeletedSynced(SQLiteDatabase db) {
		return db.query("Images", COLUMNS, "\"is_new\" = 0 AND \"is_deleted\" <> 0 AND \"asset_id\" <> 0", null, null, null, null);
	}
	
	/**
	 * Local rows that are not deleted and belong to a non-zero asset_id.
	 */
	public static Cursor queryPendingNew(SQLiteDatabase db) {
		return db.query("Images", COLUMNS, "\"is_new\" <> 0 AND \"is_deleted\" = 0 AND \"asset_id\" <> 0", null, null, null, null);
	}
	
	/**
	 * A null id returns null without a query. The UNIQUE column holds at most one match, which is
	 * read through the COLUMNS projection.
	 */
	public static ImageItem findByParagoId(SQLiteDatabase db, Integer paragoId) {
		if (paragoId == null)
			return null;
		String[] args = { paragoId.toString() };
		Cursor cursor = null;
		try {
			cursor = db.query("Images", COLUMNS, "\"parago_id\" = ?", args, null, null, null);
			cursor.moveToFirst();
			if (cursor.isAfterLast())
				return null;
			return new ImageItem(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
	
	/**
	 * Moves every row from one asset to the other. File names use only imageId, so no file needs
	 * renaming.
	 */
	public static void reassignAssetId(SQLiteDatabase db, int fromAssetId, int toAssetId) {
		String[] args = { Integer.toString(fromAssetId) };
		
		ContentValues values = new ContentValues();
		values.put("asset_id", toAssetId);
		db.update("Images", values, "\"asset_id\" = ?", args);
	}
	
	
	/**
	 * Rows are sorted by the created text in ascending order; the caller must close the cursor.
	 */
	public static Cursor queryForAsset(SQLiteDatabase db, int assetId, boolean includeDeleted) {
		return db.query("Images",
				COLUMNS,				
				includeDeleted ? "\"asset_id\" = ?" : "\"asset_id\" = ? AND \"is_deleted\" = 0",
				new String[] { Integer.toString(assetId) },
				null,
				null,
				"created");
	}
	
	/**
	 * Flagged rows are excluded, so the count matches queryForAsset with includeDeleted false.
	 */
	public static int countForAsset(SQLiteDatabase db, int assetId) {
		Cursor cursor = null;
		try {
			String[] args = { Integer.toString(assetId) };
			//return from db, select number of pics in image with asset id that are not marked as deleted
			cursor = db.rawQuery("SELECT COUNT(1) FROM \"Images\" WHERE \"asset_id\" = ? AND \"is_deleted\" = 0", args);
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				return cursor.getInt(0);
			}
			else
				return 0;
		}
		finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
	
	/**
	 * Each branch that runs returns at once, because the table it builds already has the latest
	 * layout. Only the image_Size step alters the table in place.
	 */
	public static void upgradeTable(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
		// The old layout has identifier, caption, mimeType, URI and isNew columns, and only new
		// rows are carried over. Rows missing an identifier or URI, with a blank URI, with no file
		// on disk or whose thumbnail fails are dropped.
		if (newVersion >= 2 && oldVersion <= 1) { // migrate pending images from the old table layout
			createTableNamed(db, "Images_TEMP");
			
			Cursor cursor = null;
			File imagesDir = null;
			try {
				cursor = db.query("Images",
						new String[] { "_id", "identifier", "caption", "mimeType", "URI" },
						"isNew <> 0",
						null,
						null,
						null,
						null);
				if (cursor.getCount() != 0) {
					ContentValues values = new ContentValues();
					values.putNull("image_id");
					values.putNull("file_thumb");
					values.put("is_new", 1);
					values.put("is_deleted", 0);
					
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						// The identifier column becomes assetId and the trimmed URI becomes
						// imageId, which also names the old file as imageId + ".jpg".
						if (cursor.isNull(1) || cursor.isNull(4)) {
							cursor.moveToNext();
							continue;
						}
						
					    ImageItem item = new ImageItem();
					    item.assetId = cursor.getInt(1);
					    
					    if (!cursor.isNull(2))
					    	item.caption = cursor.getString(2).trim();
					    
					    item.mimeTypeFull = cursor.getString(3);

					    String uri = cursor.getString(4).trim();
					    if (uri.length() == 0) {
					    	cursor.moveToNext();
					    	continue;
					    }
					    item.imageId = uri;
					    
					    
					    // The old directory is computed once, on the first row that reaches this
					    // point.
					    if (imagesDir == null)
					    	imagesDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/org.norrilio.android", context.getPackageName());
					    item.fileFull = new File(imagesDir, item.imageId + ".jpg");
					    // ensureThumbnail sets fileThumb and mimeTypeThumb before toContentValues
					    // runs, so the row gets both; insertOrThrow aborts the upgrade if an
					    // insert fails.
					    if (item.fileFull.exists() && item.ensureThumbnail(context)) {
							db.insertOrThrow("Images_TEMP", null, item.toContentValues());
					    }
						
					    cursor.moveToNext();
					}
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		
			// Rows that were not carried over disappear with the old table, but their files stay
			// on disk.
			db.execSQL("DROP TABLE IF EXISTS \"Images\";");
			db.execSQL("ALTER TABLE \"Images_TEMP\" RENAME TO \"Images\";");
			// The new table has the latest layout, so the later steps have nothing to add.
			return;
		}

		
		if (newVersion >= 4 && oldVersion <= 3) {
			// SQLite can't add a UNIQUE column, so the rows move to a new table of the latest layout.
			String copiedColumns = "\"_id\", \"asset_id\", \"image_id\", \"created\", \"caption\", \"mime_type_full\", \"file_full\", "
					+ "\"mime_type_thumb\", \"file_thumb\", \"is_new\", \"is_deleted\"";
			// Index names do not follow the table name, so the old indexes are dropped before
			// createTableNamed creates them again under the same names.
			db.execSQL("ALTER TABLE \"Images\" RENAME TO \"Images_OLD\";");
			db.execSQL("DROP INDEX IF EXISTS \"Images_asset_id\";");
			db.execSQL("DROP INDEX IF EXISTS \"Images_is_deleted\";");
			createTableNamed(db, "Images");
			// Only the eleven shared columns are copied; parago_id and image_Size take their
			// defaults, NULL and 0.
			db.execSQL("INSERT INTO \"Images\" (" + copiedColumns + ") SELECT " + copiedColumns + " FROM \"Images_OLD\";");
			db.execSQL("DROP TABLE \"Images_OLD\";");
			// image_Size is in the new layout too
			return;
		}
		
		// Runs only when no earlier branch returned.
		if(newVersion >= 7 && oldVersion <=6){
			db.execSQL("ALTER TABLE \"Images\" ADD COLUMN \"image_Size\" INTEGER NOT NULL DEFAULT 0;");			
		}

	}
	
	/**
	 * Decodes the image, scales it down to at most max pixels per side if max > 0,
	 * writes it as JPEG and returns the size of the written image.
	 */
	public static Pair<Integer, Integer> scaleToJpeg(InputStream input, int width, int height, int max, OutputStream output) throws IOException {
		Bitmap bitmap = null;
		Bitmap scaledBitmap = null;
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			int size = Math.max(width, height);
			// Integer division sets the sample size: 4000 with max 1600 gives 2, which decodes to
			// about 2000x1500 before the exact scaling below.
			if (max > 0 && size > max) {
				options.inSampleSize = Math.max(1, size / max);
			}
			bitmap = BitmapFactory.decodeStream(input, null, options);
			
			if (bitmap == null)
				throw new IOException("Unable to read image");
			
			// Sampling alone can leave the bitmap above max, so the longer side is scaled to
			// exactly max: 2000x1500 with max 1600 gives 1600x1200.
			if (max != 0 && (bitmap.getWidth() > max || bitmap.getHeight() > max)) {
				if (bitmap.getWidth() > bitmap.getHeight()) {
					scaledBitmap = Bitmap.createScaledBitmap(bitmap, max, bitmap.getHeight() * max / bitmap.getWidth(), true);
				} else {
					scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * max / bitmap.getHeight(), max, true);
				}
				
				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
				return Pair.create(scaledBitmap.getWidth(), scaledBitmap.getHeight());
			} else {
				// The returned size is that of the decoded bitmap, which after sampling can be
				// smaller than the width and height passed in.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
				return Pair.create(bitmap.getWidth(), bitmap.getHeight());
			}
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			if (scaledBitmap != null) {
				scaledBitmap.recycle();
				scaledBitmap = null;
			}
		}
	}
	
	/**
	 * Follows the same bounds, rewind and copy-or-re-encode steps as createFromUri, but writes
	 * identifier plus extension and makes no thumbnail or record. The returned file belongs to the
	 * caller; on failure it is deleted.
	 */
	public static File copyUriToFile(Context context, Uri uri, String identifier) throws IOException {
		InputStream input = null;
		OutputStream output = null;
		File outputFile = null;
		Bitmap bitmap = null;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			File imagesDir = getImagesDir(context);
			if (imagesDir == null)
				throw new IOException("Unable to find image directory");
			
			input = contentResolver.openInputStream(uri);
			if (input == null)
				throw new FileNotFoundException("Unable to open image");
			
			if (input.markSupported())
				input.mark(65536);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeStream(input, null, options);
			if (options.outMimeType == null || options.outWidth <= 0 || options.outHeight <= 0)
				throw new IOException("Unable to read image");
			
			String mime = options.outMimeType;
			
			try {
				if (!input.markSupported())
					throw new IOException();
				input.reset();
			} catch (IOException e) {
				try { input.close(); } catch (IOException e2) { }
				input = null;
			}
			if (input == null) {
				input = contentResolver.openInputStream(uri);
				if (input == null)
					throw new FileNotFoundException("Unable to open image");
			}
			
			String ext = extensionForMime(mime);
			
			int max = AppSettings.getInstance(context).getImageMaxDimension();
			int size = Math.max(options.outHeight, options.outWidth);
			if (max <= 0)
				max = size;
			
			// Same rule as createFromUri: an unsupported type or an image larger than max is
			// re-encoded as JPEG, and anything else is copied as is.
			if (ext == null  || size > max) {
				outputFile = new File(imagesDir, identifier + ".jpg");
				output = new FileOutputStream(outputFile);
				
				scaleToJpeg(input, options.outWidth, options.outHeight, max, output);
			} else {
				outputFile = new File(imagesDir, identifier + ext);
				output = new FileOutputStream(outputFile);
				copyStream(input, output);
			}
			
			input.close();
			input = null;
			output.close();
			output = null;
			
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			
			// the written file is handed to the caller and must be kept
			File result = outputFile;
			outputFile = null;
			return result;
		}
		finally {
			if (input != null) {
				input.close();
				input = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
			
			if (outputFile != null) {
				outputFile.delete();
				outputFile = null;
			}
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}
}
