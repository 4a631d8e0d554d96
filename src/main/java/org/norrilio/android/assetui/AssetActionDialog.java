/*
 * Shows a bottom sheet of actions for one asset and carries out the action the user taps. onCreate
 * reads the fragment arguments and caches the asset's permission flags and clipboard contents from
 * a readable database. setupDialog, which reads those cached fields, then decides which buttons to
 * keep. onClick opens a writable connection and either starts an activity, writes to the database,
 * or shows a follow-up dialog. For the install-test action the sheet passes itself to PaTestDialog
 * as its listener, so the result comes back later through onResult.
 */
package org.norrilio.android.assetui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;
import java.util.Map;

import org.norrilio.android.AppSettings;
import org.norrilio.android.Asset;
import org.norrilio.android.AssetAdd;
import org.norrilio.android.AssetDetails;
import org.norrilio.android.AssetEdit;
import org.norrilio.android.AssetView;
import org.norrilio.android.Audit;
import org.norrilio.android.Clipboard;
import org.norrilio.android.DatabaseHelper;
import org.norrilio.android.Image;
import org.norrilio.android.PaTestDialog;
import org.norrilio.android.PATest;
import org.norrilio.android.R;
import org.norrilio.android.SelectionGroupTable;
import org.norrilio.android.SettingsDatabase;
import org.norrilio.android.DateValue;
import org.norrilio.android.ValueChangeListener;

/**
 * Bottom sheet of actions for a single asset. Button visibility comes from state cached in onCreate,
 * while onClick re-reads the database where the outcome matters.
 */
public class AssetActionDialog extends BottomSheetDialogFragment implements View.OnClickListener, PaTestDialog.ResultListener {
    @Override
    public void setupDialog(Dialog dialog, int style) {


        View contentView = View.inflate(getContext(), R.layout.dialog_modal, null);
        dialog.setContentView(contentView);

        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());
        // Hiding is allowed, and a swipe down to the hidden state dismisses the fragment, so the
        // sheet cannot stay attached while invisible.
        mBehavior.setHideable(true); mBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onSlide(View view, float v) {}

            @Override
            public void onStateChanged(View view, int newState)
            {
                if (newState == BottomSheetBehavior.STATE_HIDDEN)
                {
                    dismiss();
                }
            }
        });


        GridLayout mGridLayout = (GridLayout) contentView.findViewById(R.id.gridlayoutView);

        LinearLayout layout_home = (LinearLayout) contentView.findViewById(R.id.layout_home);
        LinearLayout layout_add_asset = (LinearLayout) contentView.findViewById(R.id.layout_add_asset);
        LinearLayout layout_view_details = (LinearLayout) contentView.findViewById(R.id.layout_view_details);


        LinearLayout layout_audit = (LinearLayout) contentView.findViewById(R.id.layout_audit);
        LinearLayout layout_mark_audited = (LinearLayout) contentView.findViewById(R.id.layout_mark_audited);

        LinearLayout layout_patest = (LinearLayout) contentView.findViewById(R.id.layout_patest);
        LinearLayout layout_patest_location = (LinearLayout) contentView.findViewById(R.id.layout_patest_location);

        LinearLayout layout_cut = (LinearLayout) contentView.findViewById(R.id.layout_cut);
        LinearLayout layout_clear = (LinearLayout) contentView.findViewById(R.id.layout_clear);
        LinearLayout layout_paste = (LinearLayout) contentView.findViewById(R.id.layout_paste);

        LinearLayout layout_edit_asset = (LinearLayout) contentView.findViewById(R.id.layout_edit_asset);
        LinearLayout layout_gallery = (LinearLayout) contentView.findViewById(R.id.layout_gallery);
        LinearLayout layout_delete_asset = (LinearLayout) contentView.findViewById(R.id.layout_delete_asset);

        // Every button shares this fragment as its listener, so onClick tells them apart by view
        // id.
        layout_home.setOnClickListener(this);
        layout_add_asset.setOnClickListener(this);
        layout_view_details.setOnClickListener(this);

        layout_audit.setOnClickListener(this);
        layout_mark_audited.setOnClickListener(this);

        layout_patest.setOnClickListener(this);
        layout_patest_location.setOnClickListener(this);

        layout_cut.setOnClickListener(this);
        layout_clear.setOnClickListener(this);
        layout_paste.setOnClickListener(this);

        layout_edit_asset.setOnClickListener(this);
        layout_gallery.setOnClickListener(this);
        layout_delete_asset.setOnClickListener(this);


        // Hide all buttons not applicable to this context.
        Map<LinearLayout, String> display = new HashMap<LinearLayout, String>();
        // Every button starts marked "remove" and is switched to "show" only when its rule below
        // holds, so a button with no matching rule is removed from the grid.
        display.put(layout_home, "remove");
        display.put(layout_add_asset, "remove");
        display.put(layout_view_details, "remove");
        display.put(layout_audit, "remove");
        display.put(layout_mark_audited, "remove");
        display.put(layout_patest, "remove");
        display.put(layout_patest_location, "remove");
        display.put(layout_cut, "remove");
        display.put(layout_clear, "remove");
        display.put(layout_paste, "remove");
        display.put(layout_edit_asset, "remove");
        display.put(layout_gallery, "remove");
        display.put(layout_delete_asset, "remove");

        // Adding a child needs an editable asset whose kbp has a nonzero selection group, because
        // onClick passes that group to AssetAdd as "selection_group".
        if (editable &&
                asset != null &&
                asset.kbp != null &&
                asset.kbp.selectionGroup != 0) {
            display.put(layout_add_asset, "show");
        } else {
            display.put(layout_add_asset, "remove");
        }

        // Home button: always present.
        if (layout_home != null) {
            display.put(layout_home, "show");
        }

        // Cut button: present if nothing is on the clipboard and
        // the item is eligible for cutting
        if (layout_cut != null &&
                clipboard == null &&
                asset.isAuditable(db)) {
            display.put(layout_cut, "show");
        }

        // Clear button: always present when there is a clipboard.
        if (layout_clear != null &&
                clipboard != null) {
            display.put(layout_clear, "show");
        }

        // Paste button: present if there's a clipboard and the
        // destination is editable and the clipboard's page
        // fits in the destination's selection group.
        if (layout_paste != null &&
                clipboard != null &&
                editable &&
                movable &&
                clipboard.parentId != asset.assetId &&
                SelectionGroupTable.containsPage(db,
                        asset.getKbp(db).selectionGroup,
                        clipboard.getKbp(db))) {
            display.put(layout_paste, "show");
        }

        // Audit button: present if the asset is editable,
        // auditable and movable.
        if (layout_audit != null &&
                editable &&
                auditable &&
                movable) {
            display.put(layout_audit, "show");
        }

        // Mark as Audited button: present if the asset is editable and
        // auditable.
        if (layout_mark_audited != null &&
                editable &&
                auditable) {
            display.put(layout_mark_audited, "show");
        }

        // PA Test Location button: present if the PA test feature is enabled
        // and the asset is editable and movable.
        if (layout_patest_location != null &&
                patestEnabled &&
                editable &&
                movable) {
            display.put(layout_patest_location, "show");
        }

        // Install Test button: present if the PA test feature is
        // enabled, the asset is editable and PA testing is allowed
        // for it.
        if (layout_patest != null &&
                patestEnabled &&
                editable &&
                patestAllowed) {
            display.put(layout_patest, "show");
        }

        // Delete Item button: present if the asset is "deletable".
        if (layout_delete_asset != null &&
                asset != null &&
                asset.isEditable(db)) {
            display.put(layout_delete_asset, "show");
        }

        // Item Details button: always present.
        display.put(layout_view_details, "show");

        // Edit Item button: always present.
        display.put(layout_edit_asset, "show");

        // Gallery button: always present.
        display.put(layout_gallery, "show");

        // The identity comparison works because every value in the map is one of the two string
        // literals, and Java interns literals.
        for(Map.Entry<LinearLayout, String> entry : display.entrySet()) {
            if (entry.getValue() == "remove") {
                mGridLayout.removeView(entry.getKey());
            }
        }
    }



    @Override
    public void onClick(View v) {
        // Cases that break out of the switch leave an Intent in i, which the shared tail dismisses
        // and starts; cases that return handle everything themselves.
        Intent i = null;

        // Each click opens a writable connection and stores it in the db field, replacing the
        // readable one opened in onCreate.
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        db = dbHelper.getWritableDatabase();

        switch (v.getId()) {
            case R.id.layout_home:
                dismiss();
                // A child asset stores its own id as the return point, and a top-level asset
                // (parentId 0) stores 0, before the activity finishes.
                SettingsDatabase.setReturnToAsset(db, asset.parentId != 0 ? asset.assetId : 0);
                getActivity().finish();
                return;

            case R.id.layout_add_asset:
                // The new child's parent is this asset, and single_only false lets the add screen
                // create more than one item.
                i = new Intent(getActivity(), AssetAdd.class);
                i.putExtra("parent_id", asset.assetId);
                i.putExtra("selection_group", asset.kbp.selectionGroup);
                i.putExtra("single_only", false);
                i.putExtra("parent_name", asset.name);
                break;

            case R.id.layout_view_details:
                i = new Intent(getActivity(), AssetDetails.class);
                i.putExtra("asset_id", asset.assetId);
                i.putExtra("account_token", accountToken);
                break;

            case R.id.layout_audit:
                i = new Intent(getActivity().getBaseContext(), Audit.class);
                i.putExtra("asset_id", asset.assetId);
                break;

            case R.id.layout_mark_audited:
                // Stamps the current time as the last audit date and closes the sheet without
                // leaving the screen.
                asset.setLastAuditDate(db, DateValue.now());
                dismiss();
                return;

            case R.id.layout_patest:
                // The sheet is dismissed right after showing the test dialog, and the outcome
                // arrives later in onResult through the listener set here.
                PaTestDialog dialog = new PaTestDialog(getActivity(), asset);
                dialog.setResultListener(this);
                dialog.show();
                dismiss();
                return;

            case R.id.layout_patest_location:
                i = new Intent(getActivity().getBaseContext(), PATest.class);
                i.putExtra("asset_id", asset.assetId);
                break;

            case R.id.layout_cut:
                // Eligibility is checked again at click time. If the asset is no longer auditable,
                // the clipboard is cleared instead of filled.
                if (asset.isAuditable(db)) {
                    Clipboard.setClipboardAsset(db, asset);
                } else {
                    Clipboard.clearClipboard(db);
                }
                dismiss();
                return;

            case R.id.layout_clear:
                Clipboard.clearClipboard(db);
                dismiss();
                return;

            case R.id.layout_paste:
                Asset screenAsset = asset;
                // The clipboard is re-read here instead of using the onCreate snapshot, and the
                // permission and selection-group checks are repeated against current data.
                Asset clipboardAsset = Clipboard.getClipboardAsset(db);
                int selectionGroup = screenAsset.getKbp(db).selectionGroup;

                if (clipboardAsset != null && screenAsset.isAddEditAllowed(db) &&  selectionGroup != 0 && SelectionGroupTable.containsPage(db, selectionGroup, clipboardAsset.getKbp(db))) {
                    // When the clipped item already has this asset as its parent, no insert
                    // happens, but the clipboard is still cleared.
                    if (clipboardAsset.parentId != screenAsset.assetId) {
                        clipboardAsset.insertAsChild(db, screenAsset);
                        if (host != null) {
                            // Only a real move notifies the host, so the screen refreshes for this
                            // asset.
                            host.onValueChanged(asset);
                        }
                    }
                    Clipboard.clearClipboard(db);
                    dismiss();
                    return;
                } else {
                    dismiss();
                    return;
                }

            case R.id.layout_edit_asset:
                i = new Intent(getActivity().getBaseContext(), AssetEdit.class);
                i.putExtra("asset_id", asset.assetId);
                // Edit and Gallery start their activity before dismissing, while the cases that
                // break do it in the other order in the shared tail.
                startActivity(i);
                dismiss();
                return;

            case R.id.layout_gallery:
                i = new Intent(getActivity().getBaseContext(), Image.class);
                i.putExtra("asset_id", asset.assetId);
                i.putExtra("account_token", accountToken);
                i.putExtra("assetname", asset.name);
                startActivity(i);
                dismiss();
                return;

            case R.id.layout_delete_asset:
                if (!asset.isEditable(db) || asset == null) {
                    return;
                }
                // An audit-unlikely kind that still has children gets an informational dialog with
                // only a dismiss button, so no deletion can start from it. Example: childCount 3
                // shows the plural message for 3 and deletes nothing.
                if (asset.kbp != null && asset.kbp.isAuditUnlikely && childCount != 0) {
                    Resources res = getResources();
                    AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

                    ad.setTitle(R.string.delete_asset_cant_title);
                    ad.setCancelable(true);

                    ad.setMessage(res.getQuantityString(R.plurals.delete_asset_cant_message, childCount, childCount));

                    ad.setNegativeButton(R.string.delete_asset_cant_negative_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                    ad.show();
                } else {
                    AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

                    ad.setTitle(R.string.delete_asset_title);
                    ad.setCancelable(true);

                    // The confirmation shows a child count only when there are children. With
                    // childCount 0 the dialog has a title and buttons only.
                    if (childCount > 0) {
                        Resources res = getResources();
                        ad.setMessage(res.getQuantityString(R.plurals.delete_asset_message, childCount, childCount));
                    }

                    ad.setPositiveButton(R.string.delete_asset_positive_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The confirmed delete opens its own connection from onClick's
                            // dbHelper and closes it in finally, even when markDeletedRecursively
                            // throws.
                            SQLiteDatabase db = dbHelper.getWritableDatabase();

                            try {
                                if (asset != null) {
                                    asset.markDeletedRecursively(db);
                                }
                            } finally {
                                if (db != null) {
                                    db.close();
                                }
                            }

                            dismiss();
                            // After the recursive delete, the sheet closes and the activity goes
                            // back, so the screen of the deleted asset is left.
                            getActivity().onBackPressed();
                        }
                    });
                    ad.setNegativeButton(R.string.delete_asset_negative_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    ad.show();
                }
                return;

            default:
                return;
        }

        dismiss();
        startActivity(i);
    }

    @Override
    public void onResult(Asset asset, boolean pass, String output) {
        // Uses a separate connection that is closed in finally whether or not recordPaTest
        // succeeds. The result is recorded with the username from AppSettings and the current
        // time. The sheet was dismissed when the dialog opened, so the host stands for the
        // activity.
        SQLiteDatabase db = null;

        try {
            // The host field was set from getActivity() in onCreate, so the cast gives the
            // activity as the Context for both the helper and AppSettings.
            db = (new DatabaseHelper((AssetView) host)).getWritableDatabase();
            asset.recordPaTest(db,
                    pass,
                    output,
                    AppSettings.getInstance((AssetView) host).getUsername(),
                    DateValue.now());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Taken from the "parago" argument and used by onCreate for the readable connection. onClick
     * builds its own local helper instead.
     */
    DatabaseHelper dbHelper;
    /**
     * Clipboard contents as of onCreate. They are used only to choose visible buttons, and onClick
     * re-reads the clipboard where it matters.
     */
    Asset clipboard;

    Asset asset = null;
    /**
     * Replaced in onCreate by the "enable_patest" argument, which Bundle.getBoolean reads as false
     * when the key is absent.
     */
    boolean patestEnabled = true;
    /**
     * True only when the feature is enabled and the asset's kbp allows PA testing. It gates the
     * Install Test button.
     */
    boolean patestAllowed = false;
    boolean editable = false;
    boolean auditable = false;
    boolean movable = false;

    /**
     * Holds the readable connection from onCreate until the first click replaces it with a
     * writable one.
     */
    SQLiteDatabase db = null;

    String accountToken;

    /**
     * The number of children passed by the caller. It picks the delete dialog variant and fills
     * its plural messages.
     */
    int childCount = 0;

    ValueChangeListener host = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every flag below calls a method on this asset, so the "asset" argument must be present.
        asset = (Asset) getArguments().getSerializable("asset");
        dbHelper = (DatabaseHelper) getArguments().getSerializable("parago");
        patestEnabled = getArguments().getBoolean("enable_patest");
        host = (AssetView) getActivity();
        accountToken = getArguments().getString("currentAccountToken");
        childCount = getArguments().getInt("childcount");
        // The flags are computed here because setupDialog, which builds the buttons from them,
        // runs after onCreate.
        db = dbHelper.getReadableDatabase();
        editable = asset.isAddEditAllowed(db);
        auditable = asset.isAddEditNotBlocked(db);
        movable = asset.hasSelectionGroup(db);
        patestAllowed = patestEnabled && asset.isKbpPaTestable(db);
        clipboard = Clipboard.getClipboardAsset(db);

        super.onCreate(savedInstanceState);
    }

}
