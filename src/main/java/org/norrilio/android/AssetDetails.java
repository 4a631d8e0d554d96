/*
 * An Android screen that shows one asset read from the local database, chosen by the integer id
 * passed in the "asset_id" intent extra. onCreate reads that id and wires up the edit button.
 * onResume calls loadAsset, which opens the database, reads the asset and its related data, closes
 * the database, and then fills the text views and the action bar title. Three optional rows appear
 * only when the app settings supply a label for them. onPause clears the loaded flag, so each
 * return to the screen reloads the asset and shows changes made in the edit screen.
 */
package org.norrilio.android;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

public class AssetDetails extends AppCompatActivity implements
        View.OnClickListener {

    /**
     * Created in onCreate; loadAsset opens and closes a readable database through it on each load.
     */
    private DatabaseHelper dbHelper;
    /**
     * Stays 0 when the intent carries no extras.
     */
    int assetId = 0;
    /**
     * Guards loadAsset so it fills the views at most once per resume; onPause resets it.
     */
    private boolean dataLoaded = false;
    /**
     * Number of child assets. It is counted only when the asset has a selection group, and is 0
     * otherwise or when getChildren returns null.
     */
    int attachmentCount = 0;

    LinearLayout editButton = null;

    /**
     * Does all database work first and closes the database in the finally block. The view filling
     * afterwards uses only the asset's fields and its getFloat and getDate lookups, which take no
     * database. Any new query that needs db must go inside the try.
     */
    private void loadAsset() {

        if (dataLoaded)
            return;

        dataLoaded = true;

        TextView assetName = null;
        TextView assetIdentifier = null;
        TextView assetManufacturer = null;
        TextView assetProduct = null;
        TextView assetSerial = null;
        TextView assetCost = null;
        TextView assetPurchaseDate = null;
        TextView assetLastAuditDate = null;
        TextView assetNotes = null;
        boolean editable = false;

        AppSettings appSettings = AppSettings.getInstance(this);

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Asset asset;

        // If getById throws, the database is still closed and the exception leaves the method
        // before any view is touched. That is why asset can be used below without an initial
        // value.
        try {
            asset = Asset.getById(db, assetId);

            if (asset != null) {
                asset.getKbp(db);
                editable = asset.isAddEditAllowed(db);

                boolean hasKbp = asset.isEditable(db);
                if (asset.hasSelectionGroup(db)) {
                    Asset[] children = asset.getChildren(db);
                    attachmentCount = (children != null ? children.length : 0);
                } else {
                    attachmentCount = 0;
                }
                if (hasKbp && asset.kbp != null) {
                    if (asset.kbp.isAuditUnlikely && attachmentCount == 0) {

                    }
                }
            }
        } finally {
            if (db != null)
                db.close();
        }

        assetName = (TextView)findViewById(R.id.asset_name);
        assetIdentifier = (TextView)findViewById(R.id.asset_assetid);
        assetSerial = (TextView)findViewById(R.id.asset_serial);
        assetCost = (TextView)findViewById(R.id.asset_cost);
        assetPurchaseDate = (TextView)findViewById(R.id.asset_purchased);
        assetLastAuditDate = (TextView)findViewById(R.id.asset_lastaudit);
        assetProduct = (TextView)findViewById(R.id.asset_model);
        assetManufacturer = (TextView)findViewById(R.id.asset_manufacturer);
        assetNotes = (TextView)findViewById(R.id.asset_notes);

        // Setting 1 is the label for an optional category row. When it is null, the code leaves
        // the row, its separator and its label untouched, so they keep their layout visibility.
        // The same pattern repeats for settings 0 and 2 below.
        String labelText = appSettings.getSettingString(1);
        if (labelText != null) {
            View row = findViewById(R.id.asset_category_row);
            View sep = findViewById(R.id.asset_category_sep);
            TextView label = (TextView)findViewById(R.id.asset_category_label);
            TextView assetCategory = (TextView)findViewById(R.id.asset_category);
            if (label != null) {
                label.setText(labelText);
            }
            if (row != null) {
                row.setVisibility(View.VISIBLE);
            }
            if (sep != null) {
                sep.setVisibility(View.VISIBLE);
            }
            if (assetCategory != null) {
                // With no asset, the category shows as empty text rather than stale text.
                String categoryText = "";
                if (asset != null) {
                    String category = asset.extraFields.get("#Category");
                    if (category != null) {
                        // The raw "#Category" value is passed through Asset.encodeTab before
                        // display.
                        categoryText = Asset.encodeTab(category);
                    }
                }
                assetCategory.setText(categoryText);
            }
        }

        labelText = appSettings.getSettingString(0);
        if (labelText != null) {
            View row = findViewById(R.id.asset_current_value_row);
            View sep = findViewById(R.id.asset_current_value_sep);
            TextView label = (TextView)findViewById(R.id.asset_current_value_label);
            TextView assetCurrentValue = (TextView)findViewById(R.id.asset_current_value);
            if (label != null) {
                label.setText(labelText);
            }
            if (row != null) {
                row.setVisibility(View.VISIBLE);
            }
            if (sep != null) {
                sep.setVisibility(View.VISIBLE);
            }
            if (assetCurrentValue != null) {
                String localisedCost = "";

                if (asset != null) {
                    Float cost = asset.getFloat("#Current Value");
                    if (cost != null) {
                        // A localise setting of 0 uses the default locale's currency format. For
                        // example, 12.5 shows as "$12.50" in a US locale. Any other value gives a
                        // plain two-decimal number in the default locale, such as "12.50", or
                        // "12,50" in a German locale.
                        if (appSettings.getLocaliseCosts() == 0) {
                            NumberFormat formatter = NumberFormat.getCurrencyInstance();
                            localisedCost = formatter.format(cost);
                        } else {
                            localisedCost = String.format(Locale.getDefault(), "%.2f", cost);
                        }
                    }
                }
                assetCurrentValue.setText(localisedCost);

            }
        }

        labelText = appSettings.getSettingString(2);
        if (labelText != null) {
            View row = findViewById(R.id.asset_capitalised_cost_row);
            View sep = findViewById(R.id.asset_capitalised_cost_sep);
            TextView label = (TextView)findViewById(R.id.asset_capitalised_cost_label);
            TextView assetCapitalisedCost = (TextView)findViewById(R.id.asset_capitalised_cost_value);
            if (label != null) {
                label.setText(labelText);
            }
            if (row != null) {
                row.setVisibility(View.VISIBLE);
            }
            if (sep != null) {
                sep.setVisibility(View.VISIBLE);
            }
            if (assetCapitalisedCost != null) {
                String result = "";

                if (asset != null) {
                    // The parsed "#Capitalised" value is used directly as an index into the yes/no
                    // label array. Its result must lie within that array's bounds.
                    int yesno = Asset.paTestPassedFromString(asset.extraFields.get("#Capitalised"));
                    String[] yesnostrings = getResources().getStringArray(R.array.vartype_yesno_labels2);
                    result = yesnostrings[yesno];
                }
                assetCapitalisedCost.setText(result);

            }

        }

        if (asset != null) {

            // A null name becomes an empty string, and it is used both as the action bar title and
            // as the name field.
            String title = asset.name;
            if (title == null) {
                title = "";
            }

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle(title);
            }

            if (assetName != null) {
                assetName.setText(title);
            }

            String value = asset.assetIdentifier;
            if (value == null) {
                value = "";
            }

            if (assetIdentifier != null) {
                assetIdentifier.setText(value);
            }

            // Manufacturer, product and serial come from extraFields by exact key. A missing key
            // shows as empty text.
            String manufacturer = asset.extraFields.get("Manufacturer");

            if (manufacturer == null) {
                manufacturer = "";
            }

            if (assetManufacturer != null) {
                assetManufacturer.setText(manufacturer);
            }

            String product = asset.extraFields.get("Product");

            if (product == null) {
                product = "";
            }

            if (assetProduct != null) {
                assetProduct.setText(product);
            }

            String serial = asset.extraFields.get("Serial No");
            if (serial == null) {
                serial = "";
            }

            if (assetSerial != null) {
                assetSerial.setText(serial);
            }

            if (assetCost != null) {
                String localisedCost = "";
                // This uses the same two formatting modes as the current value above, applied to
                // the "Cost" field.
                Float cost = asset.getFloat("Cost");
                if (cost != null) {
                    if (appSettings.getLocaliseCosts() == 0) {
                        NumberFormat formatter = NumberFormat.getCurrencyInstance();
                        localisedCost = formatter.format(cost);
                    } else {
                        localisedCost = String.format(Locale.getDefault(), "%.2f", cost);
                    }
                }
                assetCost.setText(localisedCost);
            }

            if (assetPurchaseDate != null) {
                String localisedDate = "";
                // A null Calendar leaves the field empty. Otherwise the date is formatted in the
                // user's medium date format, which follows the device locale settings.
                Calendar purchaseDate = asset.getDate("Purchase Date").toCalendar();
                if (purchaseDate != null) {
                    localisedDate = DateFormat.getMediumDateFormat(this).format(purchaseDate.getTime());
                }
                assetPurchaseDate.setText(localisedDate);
            }

            if (assetLastAuditDate != null) {
                String localisedDate = "";
                Calendar lastAuditDate = asset.getDate("Last Audit Date").toCalendar();
                if (lastAuditDate != null) {
                    localisedDate = DateFormat.getMediumDateFormat(this).format(lastAuditDate.getTime());
                }
                assetLastAuditDate.setText(localisedDate);
            }

            if (assetNotes != null) {
                String notes = asset.extraFields.get("Notes");
                if (notes == null) {
                    notes = "";
                }
                // Web addresses in the notes become tappable links. The text stays selectable, so
                // it can be copied. The mask is set first, as setText applies it.
                assetNotes.setAutoLinkMask(Linkify.WEB_URLS);
                assetNotes.setText(notes);
                assetNotes.setTextIsSelectable(true);
            }

            // Editing is offered only when isAddEditAllowed returned true. INVISIBLE keeps the
            // button's space in the layout, unlike GONE, so the rows do not shift.
            editButton.setEnabled(editable);
            editButton.setVisibility(editable ? View.VISIBLE : View.INVISIBLE);

        } else {
            // For example, id 42 with no matching row shows "Unknown asset 42". The optional rows
            // were already set to empty text above, so only the fixed fields are cleared here.
            if (assetName != null) {
                assetName.setText("Unknown asset " + assetId);
            }
            if (assetManufacturer != null) {
                assetManufacturer.setText("");
            }
            if (assetProduct != null) {
                assetProduct.setText("");
            }
            if (assetIdentifier != null) {
                assetIdentifier.setText("");
            }
            if (assetSerial != null) {
                assetSerial.setText("");
            }
            if (assetCost != null) {
                assetCost.setText("");
            }
            if (assetPurchaseDate != null) {
                assetPurchaseDate.setText("");
            }
            if (assetLastAuditDate != null) {
                assetLastAuditDate.setText("");
            }
            if (assetNotes != null) {
                assetNotes.setText("");
            }
            editButton.setEnabled(false);
            editButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes this screen directly; no result is returned to the caller.
        finish();
    }

    @Override
    public void onClick(View v) {
        // Passes the same id so the edit screen opens this asset. On return, onResume reloads it
        // because onPause reset dataLoaded.
        if (v.getId() == R.id.edit_button) {
            Intent myIntent = new Intent(getBaseContext(), AssetEdit.class);
            myIntent.putExtra("asset_id", assetId);
            startActivity(myIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the edit button.
        setContentView(R.layout.assetdetails);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
        }

        editButton = (LinearLayout)findViewById(R.id.edit_button);
        // A layout without the button simply gets no click listener here.
        if (editButton != null)
            editButton.setOnClickListener(this);

        dbHelper = new DatabaseHelper(this);

        Bundle extras = getIntent().getExtras();

        if  (extras != null) {
            // getInt returns 0 when the key is missing from the extras.
            assetId = extras.getInt("asset_id");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's up arrow behaves like back and finishes the screen. The item is still
        // passed to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Clearing the flag before leaving makes the next onResume read the asset again.
        dataLoaded = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return to the screen, so edits made elsewhere are shown.
        loadAsset();
    }
}
