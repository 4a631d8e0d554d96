/*
 * Collects the fields for a new asset under a parent, validates them and writes the asset rows in
 * one database transaction. The quantity field switches between two modes, tracked by editable. At
 * quantity 1 the asset id, serial number and images are available and one row is inserted. Above 1
 * those fields are cleared and hidden, and the same values are inserted once per unit. Images are
 * staged in ImageItem slot 0 and moved to the new id on save. The type comes from a picker started
 * with request code 5349, and barcode results reach the field named by scanTarget. Scan target,
 * dates and type survive recreation through the instance state.
 */
package org.norrilio.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Set;

/**
 * Handles clicks on its own buttons, watches the quantity text and receives barcode results from
 * BarcodeHelper, so all the form's input paths end up in this one object.
 */
public class AssetAdd extends AppCompatActivity
	implements android.view.View.OnClickListener, android.text.TextWatcher, BarcodeHelper.BarcodeListener {
	/**
	 * Records which text field the pending barcode scan should fill. The value is stored by name
	 * in the instance state and set back to None as soon as any barcode result arrives.
	 */
	private static enum ScanTarget {
		None,
		AssetId,
		SerialNo
	};

	private DatabaseHelper dbHelper;

	/**
	 * Comes from the "parent_id" extra. A value of 0 means there is no parent, and saveAsset then
	 * refuses to save.
	 */
	private int parentId = 0;
	/**
	 * Passed unchanged to the type picker as its "selection_group" extra.
	 */
	private int selectionGroup = 0;
	/**
	 * Holds the chosen type. A value of 0 means none is chosen yet, and the Done button then asks
	 * for a type instead of saving. It is restored from "KBPUUID".
	 */
	private int kbpUuid = 0;
	/**
	 * When true, the quantity is fixed at 1 with its row hidden, and afterTextChanged ignores
	 * every edit.
	 */
	private boolean singleOnly = false;
	/**
	 * Holds the entry for kbpUuid. onActivityResult compares the name with its label to decide
	 * whether a new type may overwrite the name.
	 */
	private KbpEntry selectedKbp = null;
	/**
	 * True while one asset is being added. saveAsset uses it to choose between one insert with id,
	 * serial and images and several plain inserts.
	 */
	private boolean editable = true;
	private ScanTarget scanTarget = ScanTarget.None;
	/**
	 * Holds the type whose icon is currently shown, so refreshIcon can skip reloading the file
	 * when the type has not changed.
	 */
	private int shownKbpUuid = 0;
	private TextView assetTypeView = null;
	private ImageButton setTypeButton = null;
	private Button addImageButton = null;
	private TextView quantityView = null;
	/**
	 * Sets the upper limit of the quantity. QuantityFilter enforces it while typing, and saveAsset
	 * checks it again.
	 */
	private int maxQuantity = 30;
	private TextView nameView = null;
	private View assetIdRow = null;
	private TextView assetIdView = null;
	private View serialRow = null;
	private TextView serialView = null;
	ImageButton scanAssetButton = null;
	ImageButton scanSerialButton = null;
	/**
	 * Index 0 of both arrays is the purchase date and index 1 the last audit date. A null calendar
	 * means no date. The arrays are shared by reference with both DateSetListener objects, so a
	 * picked date lands here directly.
	 */
	private TextView[] dateViews = { null, null };
	private java.util.Calendar[] dates = { null, null };
	private DateSetListener purchaseDateListener = null;
	private DateSetListener lastAuditListener = null;
	/**
	 * True when ImageItem slot 0 was nonzero at restore, or after an image import. A switch to
	 * quantity above 1 then needs confirmation.
	 */
	private boolean pendingChanges = false;
	ImageButton purchaseDateButton;
	ImageButton lastAuditButton;

	//
	// Save asset data to database.
	//
	private boolean saveAsset(boolean repairDup) {
		SQLiteDatabase db = null;
		Asset asset;
		int newId = 0;
		try {
			if (parentId == 0) {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.assetadd_error_title);
				builder.setMessage(R.string.assetadd_error_noparent);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.assetadd_error_positive_button, null);
				builder.show();
				return false;
			}

			asset = new Asset();
			asset.parentId = parentId;
			asset.kbpUuid = kbpUuid;
			// Serial No and Cost are put as empty strings first so the keys exist even when the
			// fields are hidden or left blank.
			asset.assetIdentifier = "";

			asset.extraFields.put("Serial No", "");
			asset.extraFields.put("Cost", "");

			asset.name = (nameView != null) ? nameView.getText().toString().trim() : "";
			// Category is stored only when the "#Category" setting exists. The value is the
			// spinner's selected item as text, or an empty string if nothing is selected.
			if (AppSettings.getInstance(this).hasSetting("#Category")) {
				Spinner categoryView = (Spinner) findViewById(R.id.asset_category);
				Object categoryItem = (categoryView != null) ? categoryView.getSelectedItem() : null;
				asset.extraFields.put("#Category", (categoryItem != null) ? String.valueOf(categoryItem) : "");
			}

			// Identifier and serial are read only in single mode, because disableFields has
			// already emptied them when the quantity is above 1.
			if (editable) {
				asset.assetIdentifier = (assetIdView != null) ? assetIdView.getText().toString().trim() : "";
				asset.extraFields.put("Serial No", (serialView != null) ? serialView.getText().toString().trim() : "");
			}

			TextView modelView = (TextView) findViewById(R.id.asset_model);
			asset.extraFields.put("Product", (modelView != null) ? modelView.getText().toString().trim() : "");
			TextView manufacturerView = (TextView) findViewById(R.id.asset_manufacturer);
			asset.extraFields.put("Manufacturer", (manufacturerView != null) ? manufacturerView.getText().toString()
				.trim() : "");

			asset.extraFields.put("Last Audit Date", DateValue.formatUtc(dates[1]));
			asset.extraFields.put("Purchase Date", DateValue.formatUtc(dates[0]));

			TextView costView = (TextView) findViewById(R.id.asset_cost);
			if (costView != null) {
				String costValue = costView.getText().toString().trim();
				if (!costValue.isEmpty()) {
					try {
						// Locale.ROOT keeps a dot as the decimal separator on every device locale.
						// For example, an input of "12.5" is stored as "12.50".
						asset.extraFields.put("Cost", String.format(java.util.Locale.ROOT, "%.2f", Float.parseFloat(costValue)));
					} catch (NumberFormatException e) {
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
						builder.setTitle(R.string.assetadd_error_title);
						builder.setMessage(getString(R.string.assetadd_error_invalid_value, "Cost"));
						builder.setCancelable(true);
						builder.setPositiveButton(R.string.assetadd_error_positive_button, null);
						builder.show();
						return false;
					}
				}
			}

			if (AppSettings.getInstance(this).hasSetting("#Capitalised")) {
				Spinner capitalisedView = (Spinner) findViewById(R.id.asset_capitalised_edit_value);
				if (capitalisedView != null) {
					// Stores the selected spinner position, converted to text by
					// Asset.paTestPassedToString.
					asset.extraFields.put("#Capitalised", Asset.paTestPassedToString(capitalisedView.getSelectedItemPosition()));
				}
			}

			if (AppSettings.getInstance(this).hasSetting("#Current Value")) {
				asset.extraFields.put("#Current Value", "");

				TextView currentValueView = findViewById(R.id.asset_current_value);
				if (currentValueView != null) {
					String currentValueText = currentValueView.getText().toString().trim();
					if (!currentValueText.isEmpty()) {
						try {
							asset.extraFields.put("#Current Value", String.format(java.util.Locale.ROOT, "%.2f", Float
								.parseFloat(currentValueText)));
						} catch (NumberFormatException e) {
							// The label in the error is setting string 0, the same text onCreate
							// shows as the label of the current value row.
							String label = AppSettings.getInstance(this).getSettingString(0);
							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
							builder.setTitle(R.string.assetadd_error_title);
							builder.setMessage(getString(R.string.assetadd_error_invalid_value, label));
							builder.setCancelable(true);
							builder.setPositiveButton(R.string.assetadd_error_positive_button, null);
							builder.show();
							return false;
						}
					}
				}
			}

			TextView notesView = (TextView) findViewById(R.id.asset_notes);
			asset.extraFields.put("Notes", (notesView != null) ? notesView.getText().toString().trim() : "");

			// If not editable, the quantity may be more than 1.
			int quantity = 1;
			if (!editable) {
				String quantityText = (quantityView != null) ? quantityView.getText().toString().trim() : "";
				if (quantityText.length() != 0) {
					try {
						quantity = Integer.parseInt(quantityText, 10);
					} catch (NumberFormatException e) {
					}
				}

				if (quantity < 1 || quantity > maxQuantity) {
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
					builder.setTitle(R.string.assetadd_quantity_invalid_title);
					if (quantity >= 1) {
						builder.setMessage(getString(R.string.assetadd_quantity_invalid_maximum_message, maxQuantity));
					} else {
						builder.setMessage(R.string.assetadd_quantity_invalid_noparse_message);
					}
					builder.setCancelable(true);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.show();
					return false;
				}
			}

			// All right, value data is valid. Now open the database.
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			newId = 0;
			if (editable) {
				if (repairDup) {
					// Removes the identifier from existing assets so the new asset can take it.
					// The user confirmed this in the repair dialog started from onClick.
					Asset.clearAssetIdentifier(db, asset.assetIdentifier);
				}

				newId = asset.insertNew(db, true);
				// Records the new id under ImageItem slot 0, the slot reset in onCreate.
				ImageItem.reassignAssetId(db, 0, newId);
			} else {
				// Runs one insert per unit of quantity, so quantity 3 gives three calls. newId
				// stays 0 here, so the result intent carries no new_asset_id.
				for (int ix = 0; ix < quantity; ++ix) {
					asset.insertNew(db, true);
				}
			}

			// Records the chosen type as recently used, inside the same transaction as the asset
			// rows.
			RecentKbpTable.addRecentKbp(db, asset.kbpUuid);

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			// db is cleared after a successful commit so the finally block does not end the
			// transaction a second time.
			db = null;

			Intent result = new Intent();
			// The new id is returned only when exactly one asset was inserted with a known id.
			if (newId != 0) {
				result.putExtra("new_asset_id", newId);
			}
			setResult(RESULT_OK, result);
		} catch (SQLException e) {
			ExtraMessageDialog dialog = new ExtraMessageDialog(this);
			dialog.setTitleResource(R.string.assetadd_error_title);
			dialog.setMessageResource(R.string.assetadd_error_dbupdate);
			dialog.setExtraMessage(e.getMessage());
			dialog.show();
			return false;
		} catch (Exception e) {
			ExtraMessageDialog dialog = new ExtraMessageDialog(this);
			dialog.setTitleResource(R.string.assetadd_error_title);
			dialog.setMessageResource(R.string.assetadd_error_unknown);
			dialog.setExtraMessage(e.getMessage());
			dialog.show();
			return false;
		} finally {
			// This is reached only when an exception left a database open. Ending the transaction
			// without setTransactionSuccessful rolls back every insert made so far.
			if (db != null) {
				db.endTransaction();
				db.close();
				db = null;
			}
		}

		return true;
	}

	/**
	 * Builds the icon path from the icons directory and the type id, for example
	 * "<iconsDir>/icon_42.png" for type 42, and uses icon_unknown when that file is absent. A
	 * forceUpdate of true reloads the icon even if the type has not changed.
	 */
	private void refreshIcon(boolean forceUpdate) {
		if (forceUpdate || kbpUuid != shownKbpUuid) {
			String iconsDirPath = AppSettings.getInstance(this).getIconsDir();
			String iconPath = iconsDirPath + "/icon_" + kbpUuid + ".png";
			final java.io.File iconPathFile = new java.io.File(iconPath);
			if (iconPathFile.exists()) {
				setTypeButton.setBackground(Drawable.createFromPath(iconPath));
			} else {
				setTypeButton.setBackgroundResource(R.drawable.icon_unknown);
			}

			// The type label is refreshed only when selectedKbp matches the current type.
			// Otherwise the label is left as it is.
			if (selectedKbp != null && selectedKbp.kbpuuid == kbpUuid) {
				assetTypeView.setText(selectedKbp.label);
			}

			shownKbpUuid = kbpUuid;
		}
	}

	/**
	 * Switches the form to several-asset mode. It clears and locks the asset id and serial, locks
	 * the image and scan buttons, and hides the id and serial rows. It does nothing when the form
	 * is already locked.
	 */
	protected void disableFields() {
		if (editable) {
			// Clear and lock the fields that only apply to a single asset.
			if (addImageButton != null) {
				addImageButton.setEnabled(false);
				addImageButton.setFocusable(false);
				addImageButton.setFocusableInTouchMode(false);
				addImageButton.setClickable(false);
			}

			if (assetIdView != null) {
				assetIdView.setText("");
				assetIdView.setEnabled(false);
				assetIdView.setInputType(InputType.TYPE_NULL);
				assetIdView.setFocusable(false);
				assetIdView.setFocusableInTouchMode(false);
				assetIdView.setClickable(false);
			}

			if (scanAssetButton != null) {
				scanAssetButton.setEnabled(false);
				scanAssetButton.setFocusable(false);
				scanAssetButton.setFocusableInTouchMode(false);
				scanAssetButton.setClickable(false);
			}

			if (serialView != null) {
				serialView.setText("");
				serialView.setEnabled(false);
				serialView.setInputType(InputType.TYPE_NULL);
				serialView.setFocusable(false);
				serialView.setFocusableInTouchMode(false);
				serialView.setClickable(false);
			}

			if (scanSerialButton != null) {
				scanSerialButton.setEnabled(false);
				scanSerialButton.setFocusable(false);
				scanSerialButton.setFocusableInTouchMode(false);
				scanSerialButton.setClickable(false);
			}

			if (assetIdRow != null) {
				assetIdRow.setVisibility(View.GONE);
			}

			if (serialRow != null) {
				serialRow.setVisibility(View.GONE);
			}

			editable = false;
		}
	}

	/**
	 * Undoes disableFields, but the id and serial text it cleared is not restored.
	 */
	protected void enableFields() {
		if (!editable) {
			// This re-enables fields disabled in disableFields().

			if (addImageButton != null) {
				addImageButton.setEnabled(true);
				addImageButton.setFocusable(true);
				addImageButton.setFocusableInTouchMode(true);
				addImageButton.setClickable(true);
			}

			if (assetIdView != null) {
				assetIdView.setEnabled(true);
				assetIdView.setInputType(InputType.TYPE_CLASS_TEXT);
				assetIdView.setFocusable(true);
				assetIdView.setFocusableInTouchMode(true);
				assetIdView.setClickable(true);
			}

			if (scanAssetButton != null) {
				scanAssetButton.setEnabled(true);
				scanAssetButton.setFocusable(true);
				scanAssetButton.setFocusableInTouchMode(true);
				scanAssetButton.setClickable(true);
			}

			if (serialView != null) {
				serialView.setEnabled(true);
				serialView.setInputType(InputType.TYPE_CLASS_TEXT);
				serialView.setFocusable(true);
				serialView.setFocusableInTouchMode(true);
				serialView.setClickable(true);
			}

			if (scanSerialButton != null) {
				scanSerialButton.setEnabled(true);
				scanSerialButton.setFocusable(true);
				scanSerialButton.setFocusableInTouchMode(true);
				scanSerialButton.setClickable(true);
			}

			if (assetIdRow != null) {
				assetIdRow.setVisibility(View.VISIBLE);
			}

			if (serialRow != null) {
				serialRow.setVisibility(View.VISIBLE);
			}

			editable = true;
		}
	}

	/**
	 * Rejects quantity edits whose result is not a whole number from 1 to maxValue, and shows a
	 * dialog when typing goes past the maximum. The context is held through a WeakReference, and
	 * if it is gone the input is still rejected without a dialog.
	 */
	protected static class QuantityFilter
		implements InputFilter {
		private WeakReference<Context> contextRef = null;
		private int titleResId = 0;
		private int messageResId = 0;
		private int buttonResId = 0;
		private int maxValue = 0;

		public QuantityFilter(Context context, int maxValue, int titleResId, int messageResId, int buttonResId) {
			super();

			contextRef = new WeakReference<Context>(context);
			this.titleResId = titleResId;
			this.messageResId = messageResId;
			this.buttonResId = buttonResId;
			this.maxValue = maxValue;
		}

		/**
		 * Follows the InputFilter contract, where null accepts the edit and "" drops the inserted
		 * text. It first builds the text the edit would produce. For example, with dest "12",
		 * typing "5" at position 2 gives "125", which is above 30, so a dialog is shown and the
		 * edit is dropped.
		 */
		public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
			String originalString = dest.toString();

			String destString = originalString.substring(0, dstart);
			if (start != end) {
				destString = destString.concat(source.subSequence(start, end).toString());
			}

			if (dend < dest.length()) {
				destString = destString.concat(originalString.substring(dend));
			}

			destString = destString.trim();
			// An empty result is accepted so the user can clear the field. afterTextChanged then
			// treats it as 1.
			if (destString.length() == 0) {
				return null;
			}

			for (int ix = 0; ix < destString.length(); ++ix) {
				char ch = destString.charAt(ix);
				// Rejects any non-digit and a leading zero, such as "07". A pure deletion (start
				// equal to end) is never blocked here.
				if (!Character.isDigit(ch) || ch == '0' && ix == 0) {
					return (start != end) ? "" : null;
				}
			}

			// A digit string too long for an int throws, and then falls through to the final
			// return.
			try {
				int value = Integer.parseInt(destString, 10);
				if (value >= 1 && value <= maxValue) {
					return null;
				}

				// Only insertions past the maximum produce the dialog. For a deletion, start
				// equals end and the final return accepts it.
				if (value > maxValue && start != end) {
					Context context = contextRef.get();
					if (context != null) {
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
						builder.setTitle(titleResId);
						builder.setMessage(context.getResources().getString(messageResId, maxValue));
						builder.setCancelable(true);
						builder.setPositiveButton(buttonResId, null);
						builder.show();
					}

					return "";
				}
			} catch (NumberFormatException e) {
			}

			return (start != end) ? "" : null;
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The type, scan target and dates are restored before the views are filled, so the icon
		// and date text reflect the restored state.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assetadd);

		String parentName = "";
		String assetIdentifier = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			singleOnly = extras.getBoolean("single_only", false);
			parentId = extras.getInt("parent_id");
			selectionGroup = extras.getInt("selection_group");
			parentName = extras.getString("parent_name");
			assetIdentifier = extras.getString("asset_identifier");
		}

		AppSettings appSettings = AppSettings.getInstance(this);


		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(parentName);
		}

		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		Button doneButton = (Button) findViewById(R.id.done_button);
		addImageButton = (Button) findViewById(R.id.add_image);
		purchaseDateButton = (ImageButton) findViewById(R.id.purchasedate_picker);
		lastAuditButton = (ImageButton) findViewById(R.id.lastaudit_picker);
		scanAssetButton = (ImageButton) findViewById(R.id.scanAssetBarcode);
		scanSerialButton = (ImageButton) findViewById(R.id.scanSerialBarcode);
		assetTypeView = (TextView) findViewById(R.id.asset_type);
		setTypeButton = (ImageButton) findViewById(R.id.set_type);

		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}

		if (doneButton != null) {
			doneButton.setOnClickListener(this);
		}

		if (addImageButton != null) {
			addImageButton.setOnClickListener(this);
		}

		if (purchaseDateButton != null) {
			purchaseDateButton.setOnClickListener(this);
		}

		if (lastAuditButton != null) {
			lastAuditButton.setOnClickListener(this);
		}

		if (assetTypeView != null) {
			assetTypeView.setOnClickListener(this);
		}

		if (setTypeButton != null) {
			setTypeButton.setOnClickListener(this);
		}

		if (scanAssetButton != null) {
			scanAssetButton.setOnClickListener(this);
		}

		if (scanSerialButton != null) {
			scanSerialButton.setOnClickListener(this);
		}

		// The scan and image buttons start hidden, and onRequestPermissionsResult decides whether
		// to show them.
		if (scanAssetButton != null) {
			scanAssetButton.setVisibility(View.GONE);
		}

		if (scanSerialButton != null) {
			scanSerialButton.setVisibility(View.GONE);
		}

		if (addImageButton != null) {
			addImageButton.setVisibility(View.GONE);
		}

		quantityView = (TextView) findViewById(R.id.asset_quantity);
		nameView = (TextView) findViewById(R.id.asset_name);

		assetIdRow = findViewById(R.id.asset_id_row);
		assetIdView = (TextView) findViewById(R.id.asset_id);
		serialRow = findViewById(R.id.asset_serial_row);
		serialView = (TextView) findViewById(R.id.asset_serial);

		dateViews[0] = (TextView) findViewById(R.id.purchasedate);
		dateViews[1] = (TextView) findViewById(R.id.lastaudit);
		dateViews[0].setOnClickListener(this);
		dateViews[1].setOnClickListener(this);

		java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);

		// Each listener writes into one index of the shared dates and dateViews arrays.
		purchaseDateListener = new DateSetListener(dateFormat, dates, dateViews, 0);
		lastAuditListener = new DateSetListener(dateFormat, dates, dateViews, 1);

		dbHelper = new DatabaseHelper(this);
		if (savedInstanceState != null) {
			String scanTargetStr = savedInstanceState.getString("ScanTarget");
			if (scanTargetStr != null) {
				try {
					// An unknown saved name falls back to None instead of crashing the restore.
					scanTarget = ScanTarget.valueOf(scanTargetStr);
				} catch (IllegalArgumentException e) {
					scanTarget = ScanTarget.None;
				}
			}

			kbpUuid = savedInstanceState.getInt("KBPUUID", 0);
		}

		String[] categoryValues = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// A fresh start clears slot 0 of ImageItem. After recreation its value decides
			// whether changes are pending.
			if (savedInstanceState == null) {
				// A fresh start discards images left in slot 0 by an earlier unsaved form. After
				// recreation the staged images are kept, and their presence sets pendingChanges.
				ImageItem.deleteForAsset(db, 0);
				pendingChanges = false;
			} else {
				pendingChanges = (ImageItem.countForAsset(db, 0) != 0);
			}

			categoryValues = AssetCategoryDao.getNames(db);

			if (kbpUuid != 0) {
				// The restored type's entry is loaded so the icon label and the name replacement
				// logic work right after recreation.
				selectedKbp = KbpEntry.find(db, kbpUuid, true);
			}
		} finally {
			if (db != null) {
				db.close();
				db = null;
			}
		}

		// The filter and the text watcher are attached only when several assets are allowed. In
		// single mode the quantity is pinned to "1" and its row is hidden.
		if (!singleOnly) {
			if (quantityView != null) {
				InputFilter[] filters = { new QuantityFilter(this, maxQuantity, R.string
					.assetadd_quantity_invalid_title, R.string.assetadd_quantity_invalid_maximum_message, android.R.string
					.ok), };

				quantityView.setFilters(filters);
				quantityView.addTextChangedListener(this);
			}
		} else {
			if (quantityView != null) {
				quantityView.setText("1");
				quantityView.setEnabled(false);
				quantityView.setInputType(InputType.TYPE_NULL);
				quantityView.setFocusable(false);
				quantityView.setFocusableInTouchMode(false);
				quantityView.setClickable(false);
			}

			View quantityRow = findViewById(R.id.asset_quantity_row);
			if (quantityRow != null) {
				quantityRow.setVisibility(View.GONE);
			}
		}

		if (assetIdView != null && assetIdentifier != null) {
			assetIdView.setText(assetIdentifier);
		}

		// Set up a category drop-down for the category catalog.
		String categoryName = appSettings.getSettingString(1);
		if (categoryName != null) {
			View categoryRow = findViewById(R.id.asset_category_row);
			TextView categoryLabel = (TextView) findViewById(R.id.asset_category_label);
			Spinner categoryView = (Spinner) findViewById(R.id.asset_category);
			if (categoryRow != null && categoryLabel != null && categoryView != null) {
				categoryLabel.setText(categoryName);
				categoryRow.setVisibility(View.VISIBLE);

				CategorySpinnerAdapter categoryValuesAdapter
					= new CategorySpinnerAdapter(this, categoryValues, null);

				categoryView.setAdapter(categoryValuesAdapter);
				categoryView.setPrompt(categoryName);
			}
		}

		// Set up the capitalisation string.
		String capitalisedName = appSettings.getSettingString(2);
		if (capitalisedName != null) {
			View capitalisedRow = findViewById(R.id.asset_capitalised_edit_row);
			TextView capitalisedLabel = (TextView) findViewById(R.id.asset_capitalised_edit_label);
			Spinner capitalisedValue = (Spinner) findViewById(R.id.asset_capitalised_edit_value);
			if (capitalisedRow != null && capitalisedLabel != null && capitalisedValue != null) {
				capitalisedLabel.setText(capitalisedName);
				capitalisedRow.setVisibility(View.VISIBLE);

				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.vartype_yesno_labels,
					R.layout.custom_spinner_dropdown);

				adapter.setDropDownViewResource(R.layout.custom_spinner_item);
				capitalisedValue.setAdapter(adapter);
				capitalisedValue.setPrompt(capitalisedName);
				// Selects the first item by default, so a value is always chosen when saveAsset
				// reads the position.
				capitalisedValue.setSelection(0);
			}
		}

		// Set up the current value string.
		String currentValueName = appSettings.getSettingString(0);
		if (currentValueName != null) {
			View currentValueRow = findViewById(R.id.asset_current_value_row);
			TextView currentValueLabel = (TextView) findViewById(R.id.asset_current_value_label);
			if (currentValueRow != null && currentValueLabel != null) {
				currentValueLabel.setText(currentValueName);
				currentValueRow.setVisibility(View.VISIBLE);
			}
		}

		// Retrieve updated parameter values from saved state.
		if (savedInstanceState != null) {
			// onSaveInstanceState writes an empty string for a missing date. A null calendar here
			// leaves the matching text empty.
			dates[0] = new DateValue(savedInstanceState.getString("PurchaseDate")).toCalendar();
			dates[1] = new DateValue(savedInstanceState.getString("LastAuditDate")).toCalendar();
		} else {
			dates[0] = null;
			dates[1] = null;
		}

		if (dates[0] == null) {
			dateViews[0].setText("");
		} else {
			dateViews[0].setText(dateFormat.format(dates[0].getTime()));
		}

		if (dates[1] == null) {
			dateViews[1].setText("");
		} else {
			dateViews[1].setText(dateFormat.format(dates[1].getTime()));
		}

		// Forced, because on a fresh start kbpUuid and shownKbpUuid are both 0. Without the force,
		// no icon, not even icon_unknown, would be set.
		refreshIcon(true);

		Set<String> permissions = Image.collectPermissions(appSettings, null);
		// Calls the handler directly with empty arrays so the button visibility is set from the
		// current state at once. The real permission result later runs the same code with request
		// code 1.
		onRequestPermissionsResult(1, new String[] {}, new int[] {});
		if (!permissions.isEmpty()) {
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);
		}
	}

	/**
	 * Applies a date from ClearableDatePickerDialog to one index of the shared arrays. All three
	 * values being 0 means the date was cleared. Months are zero-based as in java.util.Calendar.
	 */
	protected static class DateSetListener
		implements ClearableDatePickerDialog.OnDateSetListener {
		private DateFormat dateFormat = null;
		private java.util.Calendar[] dates = null;
		private TextView[] dateViews = null;
		private int index = 0;

		public DateSetListener(DateFormat dateFormat, java.util.Calendar[] dates, TextView[] dateViews, int index) {
			this.dateFormat = dateFormat;
			this.dates = dates;
			this.dateViews = dateViews;
			this.index = index;
		}

		@Override
		public void onDateSet(DatePicker picker, int year, int month, int day) {
			if (index >= 0 && index < dates.length) {
				if (year == 0 && month == 0 && day == 0) {
					dates[index] = null;
				} else if (dates[index] == null) {
					dates[index] = new java.util.GregorianCalendar(year, month, day);
				} else {
					// An existing calendar is changed in place, and fields other than the date
					// keep their values.
					dates[index].set(year, month, day);
				}
			}

			if (index >= 0 && index < dateViews.length && dateViews[index] != null) {
				if (year == 0 && month == 0 && day == 0) {
					dateViews[index].setText("");
				} else {
					java.util.Calendar calendar = new java.util.GregorianCalendar(year, month, day);
					dateViews[index].setText(dateFormat.format(calendar.getTime()));
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden each time the activity comes back to the front.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// These keys must match the ones onCreate reads back. Null dates are written as empty
		// strings.
		savedInstanceState.putString("ScanTarget", scanTarget.name());
		if (dates[0] == null) {
			savedInstanceState.putString("PurchaseDate", "");
		} else {
			savedInstanceState.putString("PurchaseDate", DateValue.formatUtc(dates[0]));
		}
		if (dates[1] == null) {
			savedInstanceState.putString("LastAuditDate", "");
		} else {
			savedInstanceState.putString("LastAuditDate", DateValue.formatUtc(dates[1]));
		}
		savedInstanceState.putInt("KBPUUID", kbpUuid);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			// The Up button behaves like Back, so the activity finishes with RESULT_CANCELED.
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(android.view.View view) {
		switch (view.getId()) {
			case R.id.cancel_button: {
				setResult(RESULT_CANCELED);
				finish();
				break;
			}

			// Saving needs a chosen type. If the entered identifier already belongs to any asset,
			// a repair dialog is shown instead of saving. For example, with 2 matches the plural
			// message gets the count 2, and pressing OK saves with repairDup set to true.
			case R.id.done_button: {
				if (kbpUuid != 0) {
					String assetIdText = (assetIdView != null) ? assetIdView.getText().toString().trim() : "";

					boolean saved = false;
					boolean identifierUsed = false;
					if (!assetIdText.isEmpty()) {
						SQLiteDatabase db = dbHelper.getReadableDatabase();
						Asset[] assets = null;
						try {
							assets = Asset.findByIdentifier(db, assetIdText);
						} finally {
							if (db != null) {
								db.close();
								db = null;
							}
						}

						if (assets != null && assets.length != 0) {
							identifierUsed = true;

							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
							android.content.res.Resources resources = getResources();
							builder.setTitle(R.string.assetrepair_title);
							builder
								.setMessage(resources.getQuantityString(R.plurals.assetrepair_message, assets.length, assetIdText,
									assets.length));

							builder.setCancelable(true);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									if (saveAsset(true)) {
										finish();
									}
								}
							});
							builder.setNegativeButton(android.R.string.cancel, null);
							builder.show();
						}
					}

					// identifierUsed stops a save before the user answers the repair dialog. The
					// dialog's OK button saves and finishes on its own.
					if (!identifierUsed) {
						saved = saveAsset(false);
					}

					if (saved) {
						finish();
					}
				} else {
					// Without a type, the dialog's OK button opens the same picker as the type
					// button, with request code 5349.
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
					builder.setTitle(R.string.assetadd_warning_no_type_title);
					builder.setMessage(R.string.assetadd_warning_no_type_message);
					builder.setCancelable(true);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							Intent intent = new Intent(getBaseContext(), org.norrilio.android.activity
								.SelectKBPTabActivity.class);
							intent.putExtra("selection_group", selectionGroup);
							startActivityForResult(intent, 5349);
						}
					});

					builder.show();
				}

				break;
			}

			// Tapping the date text acts like tapping its picker button.
			case R.id.purchasedate:
				purchaseDateButton.performClick();
				break;

			case R.id.purchasedate_picker: {
				// The picker opens on today's date when no date is set yet.
				java.util.Calendar calendar = dates[0];
				if (calendar == null) {
					calendar = java.util.GregorianCalendar.getInstance();
				}

				android.app.AlertDialog dialog = new ClearableDatePickerDialog(this, purchaseDateListener, calendar.get
					(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH), calendar.get(java.util.Calendar
					.DAY_OF_MONTH));

				dialog.show();

				break;
			}

			case R.id.lastaudit:
				lastAuditButton.performClick();
				break;

			case R.id.lastaudit_picker: {
				java.util.Calendar calendar = dates[1];
				if (calendar == null) {
					calendar = java.util.GregorianCalendar.getInstance();
				}

				android.app.AlertDialog dialog = new ClearableDatePickerDialog(this, lastAuditListener, calendar.get
					(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH), calendar.get(java.util.Calendar
					.DAY_OF_MONTH));

				dialog.show();
				break;
			}

			case R.id.asset_type:
			case R.id.set_type: {
				Intent intent = new Intent(getBaseContext(), org.norrilio.android.activity.SelectKBPTabActivity.class);
				intent.putExtra("selection_group", selectionGroup);
				startActivityForResult(intent, 5349);
				break;
			}

			case R.id.add_image: {
				// Images belong to a single new asset, so the button does nothing while several
				// assets are being added.
				if (!editable) {
					return;
				}

				Image.showSourcePicker(this);
				break;
			}

			case R.id.scanAssetBarcode: {
				// The target is remembered so onBarcodeEntered knows which field the result
				// belongs to.
				scanTarget = ScanTarget.AssetId;
				BarcodeHelper.scanBarcode(this, null);
				break;
			}

			case R.id.scanSerialBarcode: {
				scanTarget = ScanTarget.SerialNo;
				BarcodeHelper.scanBarcode(this, null);
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			// BarcodeHelper gets the first chance at every result, and true means it consumed it.
			if (BarcodeHelper.onBarcodeResult(this, requestCode, resultCode, intent)) {
				return;
			}

			// Request codes 1001 (capture) and 1002 (pick) import the image into slot 0. A
			// successful import sets pendingChanges, so a later quantity above 1 needs
			// confirmation.
			if (requestCode == 1001) {
				if (resultCode == RESULT_OK && Image.importCaptureIntoDb(this, dbHelper, 0)) {
					pendingChanges = true;
				}

				return;
			} else if (requestCode == 1002) {
				if (resultCode == RESULT_OK && Image.importPickedIntoDb(this, dbHelper, intent, 0)) {
					pendingChanges = true;
				}

				return;
			} else if (requestCode == 5349) {
				if (resultCode == RESULT_OK && intent != null) {
					int newKbpUuid = intent.getIntExtra("kbpuuid", 0);
					if (newKbpUuid == kbpUuid) {
						return;
					}

					KbpEntry newKbp = null;
					SQLiteDatabase db = dbHelper.getReadableDatabase();
					try {
						newKbp = KbpEntry.find(db, newKbpUuid, true);
					} finally {
						if (db != null) {
							db.close();
							db = null;
						}
					}

					if (newKbp == null) {
						return;
					}

					if (nameView != null) {
						String nameText = nameView.getText().toString().trim();
						// The name is replaced only when it is empty or still equals the old
						// type's label, so a name the user typed is kept. For example, "Drill"
						// from type Drill becomes "Saw", while "My drill" stays.
						if (nameText.length() == 0 || (selectedKbp != null && nameText.equals(selectedKbp.label))) {
							nameView.setText(newKbp.label);
						}
					}

					if (assetTypeView != null) {
						assetTypeView.setText(newKbp.label);
					}

					kbpUuid = newKbpUuid;
					selectedKbp = newKbp;
					refreshIcon(false);
					return;
				}

				return;
			}

			// Request codes not handled above go to the superclass.
			super.onActivityResult(requestCode, resultCode, intent);
		} catch (Exception e) {
			// Any exception from the handlers above is shown by ErrorDialogs instead of
			// propagating.
			ErrorDialogs.showException(this, e);
			return;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Text that does not parse is ignored, and empty text counts as 1. Quantity 1 or less restores
	 * single mode. Above 1, the user must confirm first when an identifier is entered or images
	 * are staged.
	 */
	@Override
	public void afterTextChanged(android.text.Editable s) {
		if (singleOnly) {
			return;
		}

		String quantityText = s.toString().trim();
		int quantity = 1;
		if (quantityText.length() != 0) {
			try {
				quantity = Integer.parseInt(quantityText);
			} catch (NumberFormatException e) {
				return;
			}
		}

		if (quantity <= 1) {
			enableFields();
			addImageButton.setVisibility(View.VISIBLE);
			return;
		}

		if (editable && (assetIdView.getText().length() != 0 || pendingChanges)) {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.assetadd_warning_quantity_title);
			builder.setMessage(R.string.assetadd_warning_quantity_message);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Confirming switches to several-asset mode and deletes the images staged in
					// slot 0.
					disableFields();
					addImageButton.setVisibility(View.GONE);

					SQLiteDatabase db = dbHelper.getWritableDatabase();
					ImageItem.deleteForAsset(db, 0);
					quantityView.requestFocus();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Cancelling puts "1" back, which runs this watcher again and keeps single
					// mode.
					quantityView.setText("1");
					quantityView.requestFocus();
				}
			});
			builder.show();
		} else {
			// Nothing would be lost, so the form switches to several-asset mode without asking.
			disableFields();
			addImageButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBarcodeEntered(String barcode, boolean fromKeyboard) {
		ScanTarget oldTarget = scanTarget;
		// The target is cleared before any check so a later result cannot reuse a stale target.
		scanTarget = ScanTarget.None;

		if (barcode == null || barcode.length() == 0) {
			return;
		}

		TextView view = null;
		switch (oldTarget) {
			case AssetId:
				// Identifier and serial results are dropped while several assets are being added,
				// because those fields are locked.
				if (!editable) {
					return;
				}

				view = assetIdView;
				break;

			case SerialNo:
				if (!editable) {
					return;
				}

				view = serialView;
				break;

			default:
				return;
		}

		if (view == null) {
			return;
		}

		view.setText(barcode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request code 1 matches both the direct call in onCreate and the permission request made
		// there.
		switch (requestCode) {
			case 1: {
				AppSettings settings = AppSettings.getInstance(getApplicationContext());
				// Stores the permission results in the settings, then reloads the image sources.
				// The image button is shown only when Image.hasSources reports any.
				settings.setPermissionResults(permissions, grantResults);

				Image.loadSources(this, settings, true);
				if (addImageButton != null) {
					addImageButton.setVisibility(Image.hasSources() ? View.VISIBLE : View.GONE);
				}

				// The scan buttons are shown only when getCameraState returns 2. Any other state
				// hides them.
				if (settings.getCameraState() == 2) {
					if (scanAssetButton != null) {
						scanAssetButton.setVisibility(View.VISIBLE);
					}

					if (scanSerialButton != null) {
						scanSerialButton.setVisibility(View.VISIBLE);
					}
				} else {
					if (scanAssetButton != null) {
						scanAssetButton.setVisibility(View.GONE);
					}

					if (scanSerialButton != null) {
						scanSerialButton.setVisibility(View.GONE);
					}
				}
			}

			default:
				break;
		}
	}
}
