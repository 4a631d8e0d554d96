/*
 * Edits one stored asset in a form. onCreate loads the asset whose id arrives in the intent
 * extras, fills every field, shows the optional rows only when their setting label exists, and
 * finishes at once if no asset is returned. collectChanges reads the form back into an
 * AssetChanges. On back navigation that object is compared with the stored row; on Done it is
 * applied to the loaded asset, which is then written inside a transaction. The dates and dateViews
 * arrays are shared by reference with two DateSelectionListener objects, so picker results land
 * where saving and onSaveInstanceState read them.
 */
package org.norrilio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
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

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Handles its own button clicks, and receives scan results through onBarcodeEntered once
 * BarcodeHelper has decoded a result passed to onActivityResult.
 */
public class AssetEdit extends AppCompatActivity implements
                                                 View.OnClickListener,
                                                 BarcodeHelper.BarcodeListener {

    /** Values entered in the form, compared with or applied to an asset. */
    private static class AssetChanges {
        /**
         * Null means the field was not read from the form, so both methods below leave the asset's
         * name untouched.
         */
        public String name = null;
        public String assetId = null;
        /**
         * Extra-field values keyed by field name; null keys and null values are skipped by both
         * methods.
         */
        public HashMap<String, String> fields = new HashMap<String, String>();

        public AssetChanges() {
        }

        /**
         * Reports whether applyTo would change anything, but without modifying the asset. It
         * checks name, then identifier, then each extra field, and returns true at the first
         * difference.
         */
        public boolean differsFrom(Asset asset) {
            if (null != name && !name.equals(asset.name)) {
                return true;
            }
            if (null != assetId && !assetId.equals(asset.assetIdentifier)) {
                return true;
            }
            for (Map.Entry<String, String> me : fields.entrySet()) {
                String key = me.getKey();

                if (null == key) {
                    continue;
                }

                String newValue = me.getValue();
                if (null == newValue) {
                    continue;
                }

                // A field the asset lacks counts as different even when the form value is empty:
                // with no stored "Notes" and a form value of "", this returns true.
                String currentValue = asset.extraFields.get(key);
                if (currentValue == null || !currentValue.equals(newValue)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Mirrors differsFrom exactly but writes each differing value into the asset, and keeps
         * looping so that every change is applied rather than only the first.
         */
        public boolean applyTo(Asset asset) {
            boolean modified = false;
            if (null != name && !name.equals(asset.name)) {
                asset.name = name;
                modified = true;
            }
            if (null != assetId && !assetId.equals(asset.assetIdentifier)) {
                asset.assetIdentifier = assetId;
                modified = true;
            }
            for (Map.Entry<String, String> me : fields.entrySet()) {
                String key = me.getKey();

                if (null == key) {
                    continue;
                }

                String newValue = me.getValue();
                if (null == newValue) {
                    continue;
                }

                String currentValue = asset.extraFields.get(key);
                if (currentValue == null || !currentValue.equals(newValue)) {
                    // Fields present on the asset but absent from this map are left as they are;
                    // nothing is ever removed.
                    asset.extraFields.put(key, newValue);
                    modified = true;
                }
            }
            return modified;
        }
    };

    // ----------
    // Data members
    // ----------

    ImageButton purchaseDateButton;
    ImageButton lastAuditButton;

    private DatabaseHelper dbHelper;
    /**
     * Database id from the "asset_id" intent extra; it stays 0 when no extras arrive.
     */
    int assetId = 0;
    /**
     * Loaded in onCreate and mutated in place by saveAsset; onBackPressed reloads a fresh copy
     * instead of using this one.
     */
    Asset asset = null;

    enum ScanTarget {
        None,
        AssetId,
        SerialNo,
    }

    /**
     * Set just before a scan is launched and consumed by onBarcodeEntered; it is saved in the
     * instance state so a result that arrives after the activity is recreated still reaches the
     * right field.
     */
    ScanTarget scanTarget = ScanTarget.None;

    TextView assetIdView = null;
    ImageButton scanAssetButton = null;
    TextView serialNoView = null;
    ImageButton scanSerialButton = null;

    /** Entry 0 is purchase date; entry 1 is last audit date. */
    TextView[] dateViews = { null, null };
    /**
     * Null entries mean no date is set; they are saved as empty strings and shown as blank text.
     */
    Calendar[] dates = { null, null };

    DateSelectionListener purchaseDateListener = null;
    DateSelectionListener lastAuditListener = null;

    /**
     * Builds the change set from the current widgets. A view that cannot be found leaves its entry
     * out, so that field is neither compared nor written. Text is trimmed before it is stored.
     */
    private AssetChanges collectChanges() {
        AppSettings settings = AppSettings.getInstance(this);
        AssetChanges changes = new AssetChanges();

        TextView tvName = (TextView)this.findViewById(R.id.asset_name);
        if (tvName != null) {
            changes.name = tvName.getText().toString().trim();
        }

        // The category and capitalised spinners are read only when the matching setting exists;
        // otherwise their stored values are kept.
        if (settings.hasSetting("#Category")) {
            Spinner cbCategoryValue =  (Spinner)this.findViewById(R.id.asset_category);
            if (cbCategoryValue != null) {
                changes.fields.put("#Category", String.valueOf(cbCategoryValue.getSelectedItem()));
            }
        }

        TextView tvManu = (TextView)this.findViewById(R.id.asset_manufacturer);
        if (tvManu != null) {
            changes.fields.put("Manufacturer", tvManu.getText().toString().trim());
        }

        TextView tvModel = (TextView)this.findViewById(R.id.asset_model);
        if (tvModel != null) {
            changes.fields.put("Product", tvModel.getText().toString().trim());
        }

        if (assetIdView != null) {
            changes.assetId = assetIdView.getText().toString().trim();
        }

        if (serialNoView != null) {
            changes.fields.put("Serial No", serialNoView.getText().toString().trim());
        }

        TextView tvCost = (TextView)this.findViewById(R.id.asset_cost);
        if (tvCost != null) {
            String text = tvCost.getText().toString().trim();
            // The do/while(false) lets a successful parse break past the fallback. For example,
            // "12.5" is stored as "12.50", while empty or unparsable text such as "abc" falls
            // through and stores "" instead.
            do {
                if (!text.isEmpty()) {
                    try {
                        float cost = Float.parseFloat(text);
                        changes.fields.put("Cost", String.format(Locale.ROOT, "%.2f", cost));
                        break;
                    } catch (NumberFormatException ignored) {
                    }
                }
                changes.fields.put("Cost", "");
            } while(false);
        }

        // The same parse-or-blank rule as Cost, applied to the optional current value.
        if (AppSettings.getInstance(this).hasSetting("#Current Value")) {
            TextView tvCurrentValue = (TextView)this.findViewById(R.id.asset_current_value);
            if (tvCurrentValue != null) {
                String text = tvCurrentValue.getText().toString().trim();
                do {
                    if (!text.isEmpty()) {
                        try {
                            float cost = Float.parseFloat(text);
                            changes.fields.put("#Current Value", String.format(Locale.ROOT, "%.2f", cost));
                            break;
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    changes.fields.put("#Current Value", "");
                } while (false);
            }
        }

        if (AppSettings.getInstance(this).hasSetting("#Capitalised")) {
            Spinner cbCapital = (Spinner)this.findViewById(R.id.asset_capitalised_edit_value);
            if (cbCapital != null) {
                // Stores the spinner position through Asset's string conversion, matching the
                // paTestPassedFromString call that selects the position in onCreate.
                changes.fields.put("#Capitalised",
                        Asset.paTestPassedToString(cbCapital.getSelectedItemPosition()));
            }
        }

        // Dates come from the shared arrays, not from the text views, so the pickers are the only
        // way to change them.
        changes.fields.put("Purchase Date", DateValue.formatUtc(dates[0]));
        changes.fields.put("Last Audit Date", DateValue.formatUtc(dates[1]));

        TextView tvNotes = (TextView)this.findViewById(R.id.asset_notes);
        if (tvNotes != null) {
            changes.fields.put("Notes", tvNotes.getText().toString().trim());
        }

        return changes;
    }

    /**
     * Applies the form to the loaded asset and writes it. When deleteAssetId is true,
     * clearAssetIdentifier runs first in the same transaction, with the identifier just copied
     * from the form.
     */
    private void saveAsset(boolean deleteAssetId) {
        if (null == asset) {
            return;
        }

        AssetChanges changes = collectChanges();

        // The modified flag is only ever raised here, never cleared, so an asset already marked
        // stays marked.
        if (changes.applyTo(asset)) {
            asset.modified = true;
        }

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            if (deleteAssetId) {
                Asset.clearAssetIdentifier(db, asset.assetIdentifier);
            }

            // insertOrThrow throws on failure, so setTransactionSuccessful is skipped and
            // endTransaction in the finally block rolls the transaction back; the exception still
            // propagates to the caller.
            db.insertOrThrow("Asset", null, asset.toContentValues());
            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    @Override
    public void onBarcodeEntered(String value, boolean manual) {
        // The target is read and reset before the value is checked, so an empty or cancelled scan
        // still clears the pending target.
        ScanTarget target = scanTarget;
        scanTarget = ScanTarget.None;

        if (null == value || 0 == value.length()) {
            return;
        }

        TextView view = null;
        switch (target) {
        case AssetId:
            view = assetIdView;
            break;
        case SerialNo:
            view = serialNoView;
            break;
        default:
            return;
        }

        if (null == view) {
            return;
        }

        view.setText(value);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BarcodeHelper gets the first chance at every result. Any exception from it or from the
        // superclass is shown in an error dialog instead of crashing the activity.
        try {
            if (BarcodeHelper.onBarcodeResult(this, requestCode, resultCode, data)) {
                return;
            }
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            ErrorDialogs.showException(this, e);
        }
    }

    @Override
    public void onBackPressed() {
        // Reloads the stored row so the form is compared with what is in the database, not with
        // the in-memory asset.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Asset asset = null;
        try {
            asset = Asset.getById(db, assetId);
        } finally {
            if (null != db) {
                db.close();
            }
        }

        AssetChanges changes = collectChanges();

        // If the asset can no longer be loaded, the activity is left without a prompt.
        boolean hasChanges = null != asset && changes.differsFrom(asset);

        if (null != asset && hasChanges) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Are you sure?");
            builder.setMessage("You have not saved the changes. If you continue all changes will be lost.");
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Calls the superclass directly; calling this class's onBackPressed would run
                    // the unsaved-changes check again.
                    AssetEdit.super.onBackPressed();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.cancel_button:
                finish();
                break;

            case R.id.done_button:
                // A missing view gives an empty identifier, which skips the duplicate check and
                // saves directly.
                String newAssetId = assetIdView != null ? assetIdView.getText().toString().trim() : "";
                if (!newAssetId.isEmpty()) {
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    Asset[] others = null;
                    try {
                        others = Asset.findByIdentifierExcept(db, newAssetId, asset);
                    } finally {
                        if (null != db) {
                            db.close();
                        }
                    }

                    // Other assets already use this identifier. The plural message receives the
                    // identifier and the count, and OK saves with deleteAssetId set to true before
                    // closing.
                    if (others != null && others.length > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        Resources resources = getResources();

                        builder.setTitle(R.string.assetrepair_title);
                        builder.setMessage(resources.getQuantityString(R.plurals.assetrepair_message,
                                others.length, newAssetId, others.length));
                        builder.setCancelable(true);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveAsset(true);
                                finish();
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.show();
                        // Leaves the switch without saving; saving then happens only if the
                        // dialog's OK is pressed.
                        break;
                    }
                }

                saveAsset(false);
                finish();
                break;

            case R.id.scanAssetBarcode:
                scanTarget = ScanTarget.AssetId;
                // The scan result returns asynchronously through onActivityResult, so the target
                // must be set before the scan starts.
                BarcodeHelper.scanBarcode(this, null);
                break;

            case R.id.scanSerialBarcode:
                scanTarget = ScanTarget.SerialNo;
                BarcodeHelper.scanBarcode(this, null);
                break;

            case R.id.purchasedate_picker:
            {
                Calendar date = dates[0];
                if (date == null) {
                    // With no stored date the picker opens on the current day; dates[0] itself
                    // stays null until a date is chosen.
                    date = GregorianCalendar.getInstance();
                }
                AlertDialog dlg = new ClearableDatePickerDialog(this, purchaseDateListener,
                        date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                dlg.show();
                break;
            }

            case R.id.purchasedate:
            {
                // Tapping the date text acts like tapping its picker button, so both open the same
                // dialog.
                purchaseDateButton.performClick();
                break;
            }

            case R.id.lastaudit_picker:
            {
                Calendar date = dates[1];
                if (date == null) {
                    date = GregorianCalendar.getInstance();
                }
                AlertDialog dlg = new ClearableDatePickerDialog(this, lastAuditListener,
                        date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                dlg.show();
                break;
            }

            case R.id.lastaudit:
            {
                lastAuditButton.performClick();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content must be set before any findViewById call below can return a view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assetedit);

        AppSettings settings = AppSettings.getInstance(this);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle("");
        }

        Button btnOK = (Button)this.findViewById(R.id.done_button);
        Button btnCancel = (Button)this.findViewById(R.id.cancel_button);

        scanAssetButton = (ImageButton)findViewById(R.id.scanAssetBarcode);
        scanSerialButton = (ImageButton)findViewById(R.id.scanSerialBarcode);

        purchaseDateButton = (ImageButton) findViewById(R.id.purchasedate_picker);
        lastAuditButton = (ImageButton) findViewById(R.id.lastaudit_picker);

        if (null != btnCancel) {
            btnCancel.setOnClickListener(this);
        }

        if (null != btnOK) {
            btnOK.setOnClickListener(this);
        }

        if (purchaseDateButton != null) {
            purchaseDateButton.setOnClickListener(this);
        }

        if (lastAuditButton != null) {
            lastAuditButton.setOnClickListener(this);
        }

        if (null != scanAssetButton) {
            scanAssetButton.setOnClickListener(this);
        }

        if (null != scanSerialButton) {
            scanSerialButton.setOnClickListener(this);
        }

        // Both scan buttons start hidden; onRequestPermissionsResult shows them later if the
        // camera state allows.
        if (null != scanAssetButton) {
            scanAssetButton.setVisibility(ImageButton.GONE);
        }

        if (null != scanSerialButton) {
            scanSerialButton.setVisibility(ImageButton.GONE);
        }

        assetIdView = (TextView) findViewById(R.id.asset_id);
        serialNoView = (TextView) findViewById(R.id.asset_serial);

        dateViews[0] = findViewById(R.id.purchasedate);
        dateViews[1] = findViewById(R.id.lastaudit);

        dateViews[0].setOnClickListener(this);
        dateViews[1].setOnClickListener(this);

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);

        // Both listeners hold references to the shared arrays, not copies, so the later
        // assignments to dates[0] and dates[1] are seen by them.
        purchaseDateListener = new DateSelectionListener(dateFormat, dates, dateViews, 0);
        lastAuditListener = new DateSelectionListener(dateFormat, dates, dateViews, 1);

        dbHelper = new DatabaseHelper(this);

        String[] categoryNames = null;

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            assetId = extras.getInt("asset_id");
        }

        if (null != savedInstanceState) {
            // Restores the pending scan target; an unknown name falls back to None instead of
            // failing.
            String targetName = savedInstanceState.getString("ScanTarget");
            if (null != targetName) {
                try {
                    scanTarget = ScanTarget.valueOf(targetName);
                } catch (IllegalArgumentException ignored) {
                    scanTarget = ScanTarget.None;
                }
            }
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            asset = Asset.getById(db, assetId);
            categoryNames = AssetCategoryDao.getNames(db);
        }
        finally {
            if (null != db) {
                db.close();
            }
        }

        // Everything after this point dereferences asset, so the activity ends here if nothing was
        // loaded.
        if (null == asset) {
            finish();
            return;
        }

        ((TextView)this.findViewById(R.id.asset_name)).setText(asset.name);
        if (ab != null) {
            ab.setTitle(asset.name);
        }

        // The category row is shown only when this setting returns a label; the label also serves
        // as the spinner prompt.
        String categoryLabel = settings.getSettingString(1);
        if (null != categoryLabel) {
            View categoryRow = this.findViewById(R.id.asset_category_row);
            TextView tvCategoryLabel = (TextView)this.findViewById(R.id.asset_category_label);
            Spinner cbCategoryValue =  (Spinner)this.findViewById(R.id.asset_category);

            tvCategoryLabel.setText(categoryLabel);
            categoryRow.setVisibility(View.VISIBLE);

            String category = asset.extraFields.get("#Category");
            if (category == null) {
                category = "";
            }

            // The adapter receives the asset's current category, and its position is selected
            // below only if it is found; for an empty category it may not be found, and the
            // spinner keeps its default position.
            ArrayAdapter<String> catAdapter =
                new CategorySpinnerAdapter(this, categoryNames, category);
            cbCategoryValue.setAdapter(catAdapter);
            cbCategoryValue.setPrompt(categoryLabel);

            int index = catAdapter.getPosition(category);
            if (index >= 0) {
                cbCategoryValue.setSelection(index);
            }
        }

        TextView tvModel = (TextView)this.findViewById(R.id.asset_model);
        String text = asset.extraFields.get("Product");
        if (null == text) {
            text = "";
        }
        tvModel.setText(text);

        TextView tvManufacturer = (TextView)this.findViewById(R.id.asset_manufacturer);
        text = asset.extraFields.get("Manufacturer");
        if (null == text) {
            text = "";
        }
        tvManufacturer.setText(text);

        assetIdView.setText(asset.assetIdentifier);

        text = asset.extraFields.get("Serial No");
        if (null == text) {
            text = "";
        }
        serialNoView.setText(text);

        TextView tvCost = (TextView)this.findViewById(R.id.asset_cost);
        // Cost is shown with two decimals, matching the format collectChanges writes, so loading
        // and saving an unchanged value does not register as a difference.
        Float cost = asset.getFloat("Cost");
        if (cost == null) {
            tvCost.setText("");
        } else {
            tvCost.setText(String.format(Locale.ROOT,"%.2f", cost));
        }

        String currentValueLabel = settings.getSettingString(0);
        if (null != currentValueLabel) {
            View currentValueRow = this.findViewById(R.id.asset_current_value_row);
            TextView tvCurrentValueLabel = (TextView)this.findViewById(R.id.asset_current_value_label);
            TextView tvCurrentValue = (TextView)this.findViewById(R.id.asset_current_value);

            tvCurrentValueLabel.setText(currentValueLabel);
            currentValueRow.setVisibility(View.VISIBLE);

            Float currentValue = asset.getFloat("#Current Value");
            if (currentValue == null) {
                tvCurrentValue.setText("");
            } else {
                tvCurrentValue.setText(String.format(Locale.ROOT, "%.2f", currentValue));
            }
        }

        String capitalisedLabel = settings.getSettingString(2);
        if (null != capitalisedLabel) {
            View capitalRow = this.findViewById(R.id.asset_capitalised_edit_row);
            TextView tvCapitalLabel = (TextView)this.findViewById(R.id.asset_capitalised_edit_label);
            Spinner cbCapital = (Spinner)this.findViewById(R.id.asset_capitalised_edit_value);

            tvCapitalLabel.setText(capitalisedLabel);
            capitalRow.setVisibility(View.VISIBLE);

            // The spinner position is the value itself: paTestPassedFromString gives the position
            // to select, and collectChanges converts the selected position back into a string.
            ArrayAdapter<CharSequence> capitalAdapter = ArrayAdapter.createFromResource(this,
                    R.array.vartype_yesno_labels, R.layout.custom_spinner_dropdown);
            capitalAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
            cbCapital.setAdapter(capitalAdapter);
            cbCapital.setPrompt(capitalisedLabel);

            int capitalState = Asset.paTestPassedFromString(asset.extraFields.get("#Capitalised"));
            cbCapital.setSelection(capitalState);
        }

        // After recreation the dates come from the saved state, so picks made before rotation are
        // not replaced by the stored values.
        if (savedInstanceState != null) {
            dates[0] = new DateValue(savedInstanceState.getString("PurchaseDate")).toCalendar();
            dates[1] = new DateValue(savedInstanceState.getString("LastAuditDate")).toCalendar();
        } else {
            dates[0] = asset.getDate("Purchase Date").toCalendar();
            dates[1] = asset.getDate("Last Audit Date").toCalendar();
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

        TextView tvNotes = (TextView)this.findViewById(R.id.asset_notes);
        text = asset.extraFields.get("Notes");
        if (null == text) {
            text = "";
        }
        tvNotes.setText(text);

        // Applies the current permission state at once through the result handler with empty
        // arrays, so the scan buttons and image sources are set up before any request completes;
        // the request is made only if permissions remain to be asked for.
        Set<String> permissions = Image.collectPermissions(settings, null);
        onRequestPermissionsResult(1, new String[0], new int[0]);
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button goes through the same unsaved-changes check as the Back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
        {
            // Records the grant results, reloads image sources, and then sets the scan buttons'
            // visibility from the resulting camera state.
            AppSettings settings = AppSettings.getInstance(this.getApplicationContext());
            settings.setPermissionResults(permissions, grantResults);

            Image.loadSources(this, settings, true);

            // Scan buttons are only shown while camera access is granted.
            if (settings.getCameraState() == 2) {
                if (null != scanAssetButton) {
                    scanAssetButton.setVisibility(ImageButton.VISIBLE);
                }
                if (null != scanSerialButton) {
                    scanSerialButton.setVisibility(ImageButton.VISIBLE);
                }
            } else {
                if (null != scanAssetButton) {
                    scanAssetButton.setVisibility(ImageButton.GONE);
                }
                if (null != scanSerialButton) {
                    scanSerialButton.setVisibility(ImageButton.GONE);
                }
            }
        }
        break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the keyboard from opening on its own each time the form resumes.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scan target and both dates are the only form state saved here; onCreate reads these
        // three keys back.
        outState.putString("ScanTarget", scanTarget.name());

        if (dates[0] == null) {
            outState.putString("PurchaseDate", "");
        } else {
            outState.putString("PurchaseDate", DateValue.formatUtc(dates[0]));
        }
        if (dates[1] == null) {
            outState.putString("LastAuditDate", "");
        } else {
            outState.putString("LastAuditDate", DateValue.formatUtc(dates[1]));
        }
    }

    /**
     * Writes a picker result into one slot of the shared arrays, chosen by index: 0 for the
     * purchase date and 1 for the last audit date.
     */
    protected static class DateSelectionListener implements ClearableDatePickerDialog.OnDateSetListener {
        private java.text.DateFormat formatter = null;
        private Calendar[] dates = null;
        private TextView[] dateViews = null;
        private int index = -1;

        public DateSelectionListener(java.text.DateFormat formatter, Calendar[] dates, TextView[] dateViews, int index) {
            this.formatter = formatter;
            this.dates = dates;
            this.dateViews = dateViews;
            this.index = index;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // An all-zero date means the date was cleared.
            if (0 <= index && index < dates.length) {
                // A null date is what collectChanges and onSaveInstanceState read as "no date".
                if (0 == year && 0 == monthOfYear && 0 == dayOfMonth) {
                    dates[index] = null;
                } else {
                    if (dates[index] == null) {
                        dates[index] = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                    } else {
                        // Updating an existing Calendar in place changes only year, month and day,
                        // so its other fields such as time of day are kept; a new calendar starts
                        // at midnight.
                        dates[index].set(year, monthOfYear, dayOfMonth);
                    }
                }
            }
            if (0 <= index && index < dateViews.length && dateViews[index] != null) {
                if (0 == year && 0 == monthOfYear && 0 == dayOfMonth) {
                    dateViews[index].setText("");
                } else {
                    // The text is formatted from a fresh calendar rather than from dates[index],
                    // so it shows the picked day even when index is out of range for dates.
                    Calendar date = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                    dateViews[index].setText(formatter.format(date.getTime()));
                }
            }
        }
    };
}
