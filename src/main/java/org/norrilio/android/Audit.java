/*
 * Runs an on-screen audit of one parent asset: it lists the parent's visible child assets, lets
 * the user tick each as found by tapping it or scanning its barcode, and writes the result to the
 * database when the audit is done. onCreate loads the parent, its children and any ids already
 * recorded as found, and fills the FlaggedAssetAdapter, which holds all per-item state and is
 * saved and restored under the "Audit_" prefix. Scans arrive in onBarcodeEntered, which either
 * ticks a listed child or shows a ScannedDialog whose MOVE, NEW and RESCAN actions return through
 * onAction. NEW starts AssetAdd, whose result comes back through onActivityResult. finishAudit
 * checks the counts for unlikely results and may ask for confirmation before saveAudit writes
 * everything in one transaction.
 */
package org.norrilio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.List;
import java.util.Set;

public class Audit extends AppCompatActivity implements View.OnClickListener, ScannedDialog.ScannedActionHandler, BarcodeHelper.BarcodeListener
{
    /**
     * Id of the asset being audited; stays 0 unless the launch intent carries an "asset_id" extra
     * read in onCreate.
     */
    int assetId=0;
    /**
     * Loaded in onCreate from assetId; if no asset has that id it stays null, the list stays empty
     * and onBarcodeEntered ignores every scan.
     */
    private Asset auditAsset = null;
    private DatabaseHelper dbHelper;
    /**
     * Kept as a field so the RESCAN action can reopen the scanner by simulating a click on it.
     */
    LinearLayout scanButton;
    /**
     * Holds the only copy of the on-screen tick state; saveAudit, the counting methods and the
     * scan handling all read and change the items in it.
     */
    private FlaggedAssetAdapter itemAdapter = null;

    public Audit()
    {
        // The returned camera state is not stored or used here.
        AppSettings.getInstance(this).getCameraState();
    }

    /**
     * Keeps the window's other attributes by copying them first, then sets only width and height
     * to wrap the content; each caller invokes it right after show().
     */
    private static void sizeDialogToContent(final Dialog dialog)
    {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * problemType selects the message: 1 for half or more unticked, 2 for none ticked, 3 for
     * unticked items whose page marks an audit unlikely, with count used for the plural form.
     * Confirming saves and closes the screen; cancelling leaves the audit open for more ticking.
     */
    private void showAuditWarning(int problemType, int count)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get message text:
        Resources res = getResources();
        builder.setTitle(R.string.audit_unlikely_title);
        switch (problemType)
        {
            case 1:
                builder.setMessage(R.string.audit_unlikely_large_number_missing);
                break;
            case 2:
                builder.setMessage(R.string.audit_unlikely_none_selected);
                break;
            case 3:
                String message = res.getQuantityString(R.plurals.audit_unlikely_message_unlikely, count, count);
                builder.setMessage(message);
                break;
            default:
                // No dialog is shown, so nothing is saved for an unknown type.
                return; // Unrecognised problemType.
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Called if person ignores warning and wants to save anyway:
                saveAudit();
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null); // Allow user to cancel out.

        builder.setCancelable(true); // Can bail out of dialog.
        builder.show();
    }

    /**
     * All writes share one transaction, so an exception from any DAO call skips
     * setTransactionSuccessful and endTransaction rolls back the audit row, the found rows and the
     * date changes together.
     */
    private void saveAudit()
    {
        SQLiteDatabase db = null;
        try
        { 
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // Create new audit record:
            long auditId = AuditDao.findAuditId(db, assetId);
            // An existing audit row for this asset is reused, so saving the same asset twice adds
            // to that audit instead of creating a second one.
            if (auditId == -1)
            {
                auditId = AuditDao.insertAudit(db, assetId, false);
            }

            // Record parent's audit date:
            DateValue today = DateValue.now();
            // The parent's own audit date is set to the moment of saving, whatever the ticks are.
            auditAsset.setLastAuditDate(db, today);

            // Add all "found" entries, recording each asset's audit date:
            int count = itemAdapter.getCount();
            for (int i=0; i<count; i++)
            {
                FlaggedAsset item = itemAdapter.getItem(i); 
                // Only ticked items are written; crossed items get no row, so a missing found row
                // is what records an asset as not found.
                if (item != null && item.state == FlaggedAsset.FlagState.TICK && item.asset != null)
                {
                    // Going by its name, this call adds a found row only when one is missing, so
                    // items already recorded as found when the screen opened can be written again
                    // on save.
                    AuditDao.insertFoundIfAbsent(db, auditId, item.asset.assetId, false);
                    // flagDate holds the time the item was ticked. Items without one are recorded
                    // as found, but their own audit date is not changed.
                    if (item.flagDate != null)
                    {
                        item.asset.setLastAuditDate(db, item.flagDate);
                    }
                }
            }

            db.setTransactionSuccessful();
        }
        finally
        {
            if (db != null)
            {
                // Must run before close; it commits when setTransactionSuccessful was reached and
                // rolls back otherwise.
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Updates the entry with the same assetId in place if there is one; otherwise inserts the item
     * so the list stays ordered by name, then by assetId when names match. Items without an asset
     * are ignored.
     */
    public void addOrUpdateItem(FlaggedAsset itemToAdd)
    {
        if (itemToAdd == null || itemToAdd.asset == null)
        {
            return;
        }
        // Ensure list is sorted correctly:
        int insertPosition = -1;
        // Walks the whole list from the end without stopping early, so a matching id anywhere is
        // found, and insertPosition ends at the lowest index whose item sorts after the new one.
        // Example: names A, C, E and new D gives 2 at E, none at C or A, so D goes in at index 2.
        for (int i=itemAdapter.getCount()-1; i>=0; i--)
        {
            FlaggedAsset fa = itemAdapter.getItem(i);
            if (fa == null || fa.asset == null)
            {
                continue;
            }
            // Equal ids are handled here before comparing, so the id tie-break below never has to
            // yield 0.
            if (fa.asset.assetId == itemToAdd.asset.assetId)
            {
                // This is the copy in our list that needs updating.
                fa.state = itemToAdd.state;
                fa.note = itemToAdd.note;
                fa.highlighted = itemToAdd.highlighted;
                fa.flagDate = itemToAdd.flagDate;
                itemAdapter.notifyDataSetChanged();
                return;
            }
            int compareResult = fa.asset.name.compareTo(itemToAdd.asset.name);
            if (compareResult == 0)
            {
                // Names are same, so compare IDs so that IDs processed in order.
                compareResult = fa.asset.assetId > itemToAdd.asset.assetId ? 1 : -1;
            }

            if (compareResult > 0)
            {
                insertPosition = i;
                continue;
            }
        }
        // No item sorts after the new one, so it belongs last.
        if (insertPosition < 0) // Append at end.
        {
            itemAdapter.add(itemToAdd);
        }
        else
        {
            itemAdapter.insert(itemToAdd, insertPosition);
        }
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Return number of items not yet ticked.
     * @return Number of unticked items
     */
    public int countUnchecked()
    {
        int count = 0;
        int listCount = itemAdapter.getCount();
        for (int i=0; i<listCount; i++)
        {
            FlaggedAsset item = itemAdapter.getItem(i); 
            // Entries without an asset are skipped, so they count neither as ticked nor unticked.
            if (item != null && item.asset != null && item.state != FlaggedAsset.FlagState.TICK)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Return number of items whose page marks an audit as unlikely and which are not yet ticked.
     * @return Number of such unticked items
     */
    protected int countFlaggedUnchecked()
    {
        int count = 0;
        int listCount = itemAdapter.getCount();
        for (int i=0; i<listCount; i++)
        {
            FlaggedAsset item = itemAdapter.getItem(i); 
            // Needs the asset's page entry to be loaded; assets whose kbp is still null are not
            // counted.
            if (item != null && item.asset != null && item.state != FlaggedAsset.FlagState.TICK && item.asset.kbp != null && item.asset.kbp.isAuditUnlikely)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Flips one row between tick and cross when it is tapped; the row comes from the ListView so
     * it is the same object the adapter holds.
     */
    protected void toggleItemState(ListView parent, View v, int position, long id)
    {
        // Store as object we can modify in place.
        FlaggedAsset fa = (FlaggedAsset) parent.getItemAtPosition(position);
        if (fa == null)
        {
            return;
        }
        // We don't store state for highlighted fields, so don't modify them.
        if (fa.highlighted)
        {
            return;
        }
        // Toggle found/not found:
        fa.flagDate = null;
        if (fa.state != FlaggedAsset.FlagState.TICK)
        {
            fa.state = FlaggedAsset.FlagState.TICK;
            fa.flagDate = DateValue.now();
        }
        else
        {
            fa.state = FlaggedAsset.FlagState.CROSS;
        }
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Checks run in a fixed order: unlikely-page items first, then nothing ticked, then the share
     * unticked. Example: 10 items with 5 unticked gives 0.5, which reaches the limit and warns;
     * with 4 unticked it saves at once.
     */
    public void finishAudit()
    {
        // Check for problems:
        int count = itemAdapter.getCount();
        int unchecked = countUnchecked();
        int flagged = countFlaggedUnchecked();

        // Returning here also keeps the ratio below from dividing by zero.
        if (count <= 0)
        {
            return; // Nothing to do anyway!
        }
        if (flagged != 0)
        {
            showAuditWarning(3, flagged);
        }
        else if (count == unchecked)
        {
            showAuditWarning(2, 0);
        }
        else if ((double)unchecked / (double)count >= 0.5)
        {
            showAuditWarning(1, 0);
        }
        else
        {
            saveAudit();
            finish();
        }
    }

    /**
     * Perform required action for scan dialogue.
     *
     * @param sd     The scan dialog
     * @param action The action selected
     */
    @Override
    public void onAction(ScannedDialog sd, ScannedDialog.ScannedAction action)
    {
        switch (action)
        {
            // Makes the scanned asset a child of the audited asset in the database, then shows it
            // ticked with the current time as its audit date.
            case MOVE:
            {
                // Switch asset into this audit:
                Asset item = sd.getMatchedAsset();
                if (item == null)
                {
                    return;
                }
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try
                { 
                    // The database change is made at once, outside the audit transaction, so it
                    // stays even if the audit is later discarded.
                    item.insertAsChild(db, auditAsset);
                }
                finally
                {
                    if (db != null)
                    {
                        db.close();
                    }
                }
                addOrUpdateItem(new FlaggedAsset(item, FlaggedAsset.FlagState.TICK, DateValue.now()));
            }
            break;

            // Starts AssetAdd for a new child of the audited asset, passing the scanned code when
            // there is one; the new asset arrives in onActivityResult under request code 5545.
            case NEW:
            {
                String code = sd.getCode();
                Intent intent = new Intent(getBaseContext(), AssetAdd.class);
                intent.putExtra("parent_id", auditAsset.assetId);
                intent.putExtra("selection_group", auditAsset.kbp.selectionGroup);
                intent.putExtra("single_only", true); // Force a single only.
                if (code != null)
                {
                    intent.putExtra("asset_identifier", code);
                }
                startActivityForResult(intent, 5545);
            }
            break;

            case RESCAN:
                // Goes through onClick, which starts a new barcode scan.
                scanButton.performClick();
                break;

            default:
                break;
        }
    }

    /**
     * Looks the code up as an asset identifier and then either ticks a listed child or explains in
     * a ScannedDialog why it cannot, offering only the actions that apply.
     */
    @Override
    public void onBarcodeEntered(String code, boolean isManualInput)
    {
        if (code == null || code.length() == 0)
        {
            return;
        }

        // See if we can work out what asset this represents:
        if (auditAsset == null)
        {
            return;
        } // Can't do anything since no id available.

        Asset[] assetList = null;
        Asset newGroupChild = null;
        String parentName = "";
        int foundCount = 0;
        KbpEntry kbp = null;
        boolean canCopyToAudit = false;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try
        {
            assetList = Asset.findByIdentifier(db, code);

            kbp = auditAsset.kbp;
            if (kbp == null)
            {
                // Loads the page entry when the audited asset does not have one yet.
                kbp = auditAsset.getKbp(db); // Get KBP for current page.
            }
            // Moving is offered only when this page has a nonzero selection group, the code
            // matches exactly one asset, that asset is not already a child here, it has a page
            // entry, it is auditable, and the group contains its page.
            if (kbp != null && kbp.selectionGroup != 0 && assetList != null && assetList.length == 1 && assetList[0].parentId != auditAsset.assetId)
            {
                KbpEntry assetKbp = assetList[0].getKbp(db);
                if (assetKbp != null && assetList[0].isAuditable(db))
                {
                    canCopyToAudit = SelectionGroupTable.containsPage(db, kbp.selectionGroup, assetKbp);
                }
            }

            // Only a single match gives a usable asset; with none or several, check stays null and
            // the multiple or not-found messages are used.
            if (assetList != null && assetList.length == 1)
            {
                newGroupChild = assetList[0];
                Asset parent = Asset.getById(db, newGroupChild.parentId);
                // A top-level asset has no parent record; parentName then stays "".
                if (parent != null)
                {
                    parentName = parent.name;
                }
                newGroupChild.getKbp(db);
            }
            foundCount = 0;
            if (assetList != null)
            {
                foundCount = assetList.length;
            }
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }
        // If the asset is already in the current group, then check it off as found:
        Asset check = foundCount == 1 ? assetList[0] : null;
        if (check != null && check.parentId == auditAsset.assetId)
        {
            boolean found = false;
            // The child exists in the database under this parent, but it is ticked only if it is
            // also in the list.
            for (int i=itemAdapter.getCount()-1; i>=0; i--)
            {
                FlaggedAsset fa = itemAdapter.getItem(i);
                if (fa != null && fa.asset != null && fa.asset.assetId == check.assetId)
                {
                    // This is the copy in our list that needs updating.
                    fa.state = FlaggedAsset.FlagState.TICK;
                    fa.flagDate = DateValue.now();
                    found = true;
                    break;
                }
            }
            if (found)
            {
                itemAdapter.notifyDataSetChanged();
                ScannedDialog sd = new ScannedDialog(this, getString(R.string.dialog_scanned_message_found, code), auditAsset, code, check, foundCount);
                sd.setActionHandler(ScannedDialog.ScannedAction.RESCAN, this);
                sd.show();
                Audit.sizeDialogToContent(sd);
            }
            else
            {
                // Asset exists, but doesn't belong in this table:
                ScannedDialog sd = new ScannedDialog(this, getString(R.string.dialog_scanned_message_not_auditable_here, code), auditAsset, code, check, foundCount);
                sd.setActionHandler(ScannedDialog.ScannedAction.RESCAN, this);
                sd.show();
                Audit.sizeDialogToContent(sd);
            }
        }
        else
        {
            // Only allow asset movement if this is within same group.
            ScannedDialog sd = new ScannedDialog(this, null, auditAsset, code, check, foundCount);
            if (foundCount == 0)
            {
                String msg;
                // Creating a new asset is offered only when the page has a nonzero selection
                // group; otherwise the message says it cannot be added.
                if (kbp != null && kbp.selectionGroup != 0)
                {
                    msg = getString(R.string.dialog_scanned_message_not_found, code);
                    sd.setMessage(msg);
                    sd.setActionHandler(ScannedDialog.ScannedAction.NEW, this);
                }
                else
                {
                    msg = getString(R.string.dialog_scanned_message_cant_add, code);
                    sd.setMessage(msg);
                }
                sd.setActionHandler(ScannedDialog.ScannedAction.RESCAN, this);

                sd.show();
                Audit.sizeDialogToContent(sd);
            }
            else if (foundCount == 1 && check != null)
            {
                // A blocked asset gets only the rescan option, even when moving would otherwise be
                // allowed.
                if (check.kbp.isAuditBlocked)
                {
                    String msg = getString(R.string.dialog_scanned_message_not_auditable_elsewhere, code, parentName);
                    sd.setMessage(msg);
                    sd.setActionHandler(ScannedDialog.ScannedAction.RESCAN, this);
                    sd.show();
                    Audit.sizeDialogToContent(sd);
                }
                else if (canCopyToAudit)
                {
                    sd.setMessage(getString(R.string.dialog_scanned_message_one_asset_other, check.name, parentName));
                    sd.setActionHandler(ScannedDialog.ScannedAction.RESCAN, this);
                    sd.setActionHandler(ScannedDialog.ScannedAction.MOVE, this);
                }
                else
                {
                    // No action handlers are set here, so the dialog only shows the message.
                    String msg = getString(R.string.dialog_scanned_message_cant_move, check.name, parentName);
                    sd.setMessage(msg);
                }
            }
            else // Multiple responses:
            {
                String msg = getString(R.string.dialog_scanned_message_multiple, code);
                sd.setMessage(msg);
            }
            sd.show();
            Audit.sizeDialogToContent(sd);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        try
        {
            if (BarcodeHelper.onBarcodeResult(this, requestCode, resultCode, intent))
            {
                return; // Handled.
            }
            else if (requestCode == 5545) // Add item:
            {
                // Result is 0 if item wasn't added:
                if (resultCode != RESULT_OK || intent == null)
                {
                    return;
                }

                // Process new asset:
                int newAssetId = intent.getIntExtra("new_asset_id", 0);
                // An id of 0 is the getIntExtra default, used here to mean no asset was created.
                if (newAssetId != 0)
                {
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    try
                    {
                        Asset asset = Asset.getById(db, newAssetId);
                        if (asset != null)
                        {
                            asset.getKbp(db);
                            // The newly created asset is shown as found, timed now.
                            addOrUpdateItem(new FlaggedAsset(asset, FlaggedAsset.FlagState.TICK, DateValue.now()));
                        }

                    }
                    finally
                    {
                        if (db != null)
                        {
                            db.close();
                        }
                    }
                }
            }
            else
            {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
        catch (Exception ex)
        {
            ErrorDialogs.showException(this, ex);
        }
    }

    @Override
    public void onBackPressed()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.discard_changes_title);
        builder.setMessage(R.string.discard_changes_message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Chain back to parent now:
                Audit.super.onBackPressed();
            }
        });
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.scan_button:
                BarcodeHelper.scanBarcode(this, null);
                break;

            case R.id.audit_done_button:
                finishAudit();
                break;

            case R.id.audit_cancel_button:
                // Closes without confirmation and without saving.
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auditview);

        // Read launch parameters:
        Intent intent = getIntent();

        // Get useful bits:
        AppSettings cfg = AppSettings.getInstance(this);
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowTitleEnabled(true);
            bar.setTitle(""); // Default to no title - will be replaced below.
        }

        // Assign widgets:
        scanButton = findViewById(R.id.scan_button);
        Button doneButton = findViewById(R.id.audit_done_button);
        Button cancelButton = findViewById(R.id.audit_cancel_button);

        // Set up events:
        if (scanButton != null)
        {
            scanButton.setOnClickListener(this);
        }
        if (doneButton != null)
        {
            doneButton.setOnClickListener(this);
        }
        if (cancelButton != null)
        {
            cancelButton.setOnClickListener(this);
        }

        dbHelper = new DatabaseHelper(this);

        // Set up list adapter:
        itemAdapter = new FlaggedAssetAdapter(this, R.layout.flaggedasset_item, Audit.this);
        itemAdapter.setUnknownDescription(getString(R.string.assettype_unknown));
        itemAdapter.setTickDescription(getString(R.string.flaggedasset_tick_audit_cd));
        itemAdapter.setCrossDescription(getString(R.string.flaggedasset_cross_audit_cd));

        // Also tick/cross item when tapped:
        final ListView lst = findViewById(R.id.auditList);
        lst.setAdapter(itemAdapter);
        AdapterView.OnItemClickListener clicker = (parent, v, position, id) -> toggleItemState(lst, v, position, id);
        lst.setOnItemClickListener(clicker);

        // Restore page id:
        Bundle bnd = intent.getExtras();
        if (bnd != null)
        {
            assetId = bnd.getInt("asset_id");
        }
        // Load the asset being audited:
        Asset[] assets = null;
        List<Integer> found = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try
        {
            // auditAsset may be null after this; found is read even then, but is only used when
            // children were loaded.
            auditAsset = Asset.getById(db, assetId);
            found = AuditDao.getFoundAssetIds(db, assetId);
            if (auditAsset != null) // Get child assets, display in list.
            {
                if (bar != null)
                {
                    bar.setTitle(auditAsset.name);
                }
                auditAsset.getKbp(db);
                assets = Asset.getVisibleChildren(db, auditAsset.assetId);
                Asset.loadKbps(db, assets);
            }
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }

        if (assets != null && assets.length != 0)
        {
            itemAdapter.clear();
            for (Asset asset : assets)
            {
                // Children that already have a found row start ticked; all others start crossed.
                if (found.indexOf(asset.assetId) != -1) // Mark items that are already in audit:
                {
                    itemAdapter.add(new FlaggedAsset(asset, FlaggedAsset.FlagState.TICK, true));
                }
                else
                {
                    itemAdapter.add(new FlaggedAsset(asset, FlaggedAsset.FlagState.CROSS));
                }
            }

            // Now restore state (if present)
            itemAdapter.restoreState(savedInstanceState, "Audit_");
        }
        else
        {
            // Clear list view:
            itemAdapter.clear();
        }
        itemAdapter.notifyDataSetChanged();

        Set<String> permissionsRequired = Image.collectPermissions(cfg, null);
        // Records empty permission results in the settings before any real request is made.
        onRequestPermissionsResult(1, new String[] {}, new int[] {});
        if (permissionsRequired.isEmpty() == false)
        {
            // Uses request code 1, the only code onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this, permissionsRequired.toArray(new String[]{}), 1);
        }
    }

    /**
     * Handle clicks on options menu.
     * @param item The item clicked
     * @return Result of other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // The up arrow goes through the same discard confirmation as the back button before the
        // parent class handles the item.
        if (itemId == android.R.id.home)
        {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Results for other request codes are ignored.
        if (requestCode != 1)
        {
            return;
        }

        AppSettings cfg = AppSettings.getInstance(getApplicationContext());
        cfg.setPermissionResults(permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the per-item state under the same prefix that onCreate restores from.
        itemAdapter.saveState(outState, "Audit_");
    }
}
