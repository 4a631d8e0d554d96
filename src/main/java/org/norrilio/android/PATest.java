package org.norrilio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import org.norrilio.android.ScannedDialog.ScannedAction;

import java.util.List;
import java.util.Set;

/**
 * Lists the PA-testable children of the asset passed in as "asset_id". Each child is ticked or
 * crossed, and scanned barcodes can reparent or create children. Results are written only by
 * saveAudit.
 */
public class PATest extends AppCompatActivity
		implements View.OnClickListener, PaTestDialog.ActionListener, ScannedDialog.ScannedActionHandler, BarcodeHelper.BarcodeListener {
	
	// Set once an asset has been ticked or crossed
	private boolean changed;

	// Passed in
	int assetId = 0;
	
	// Read
	private Asset asset = null; 

	// GUI
    LinearLayout scanButton;

    // Adapter
    private FlaggedAssetAdapter adapter = null;

    // DB connection
    private DatabaseHelper dbHelper;
    
    public PATest() {
    	AppSettings appSettings = AppSettings.getInstance(this); 
    	appSettings.getCameraState();
    	changed = false;
    }

    /**
     * Copies the current window attributes so that only width and height change. Every caller
     * applies it after show().
     */
    private static void sizeToWrapContent(Dialog dlg) {
    	WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        
    	wlp.copyFrom(dlg.getWindow().getAttributes());
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dlg.getWindow().setAttributes(wlp);    	
    }
    
	/**
	 * All found rows and test results are written in one transaction. Only items ticked or crossed
	 * on this screen (they carry a test date) are stored; NONE items and rows restored as already
	 * tested are skipped. An exception skips setTransactionSuccessful, so
	 * endTransaction rolls back everything.
	 */
	private void saveAudit() {
		SQLiteDatabase db = null;

		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			// -1 means no audit row exists for this parent yet.
			long id = PaTestDao.findPaTestIdByAsset(db, assetId);

			// Parent audit must exist
			if(id == -1)
				id = PaTestDao.insertPaTest(db, assetId, false);

			AppSettings appSettings = AppSettings.getInstance(this);
			String user = appSettings.getUsername();
			
			int cnt = adapter.getCount();
			for(int i = 0;i < cnt;i++) {
				FlaggedAsset item = adapter.getItem(i);
				
				// Be paranoid
				if(item == null)
					continue;
				
				Asset a = item.asset;

				// Be paranoid; untouched rows keep their stored result
				if(a == null || item.state == FlaggedAsset.FlagState.NONE || item.flagDate == null)
					continue;
				
				PaTestDao.addFoundAsset(db, id, a.assetId, false);
				a.recordPaTest(db, 
						item.state == FlaggedAsset.FlagState.TICK,
						item.note, 
						user,
						item.flagDate);
			}
			
			db.setTransactionSuccessful();
		}
		finally {
			if(db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Updates the list entry with the same assetId, or inserts newItem in sorted position. Returns
	 * the instance now held by the adapter.
	 */
	public FlaggedAsset addOrUpdateItem(FlaggedAsset newItem) {
		// Ignore null items
		if(newItem == null || newItem.asset == null)
			return newItem;
				
		int index = -1;
		int cnt = adapter.getCount() - 1;
		Asset a;
		
		// Walks from the end so that index ends as the lowest position whose item sorts after the
		// new one. This keeps the list ordered by name, then assetId. Example: names A, C, D and
		// new B give index 2 (D), then 1 (C), so B is inserted at 1.
		for(int i = cnt;i >= 0;i--) {
			FlaggedAsset item = adapter.getItem(i);
			
			if(item == null || (a = item.asset) == null)
				continue;
			
			// Copy information and return same item,
			// for this to work, it has to be called
			// for the same item, not a copy.
			if(a.assetId == newItem.asset.assetId) {
				// Copies into the list's own instance and returns that instance, so a dialog
				// opened on the result edits what the adapter shows.
				item.state = newItem.state;
				item.note = newItem.note;
				item.highlighted = newItem.highlighted;
				item.flagDate = newItem.flagDate;
        		adapter.notifyDataSetChanged();
        		
				return item;
			}
			
			int ret = a.name.compareTo(newItem.asset.name);
			
			if(ret == 0)
				ret = a.assetId > newItem.asset.assetId ? 1 : -1;
			if(ret > 0)
				index = i;
		}
		
		// No existing item sorts after the new one, so it goes at the end.
		if(index < 0)
			adapter.add(newItem);
		else
			adapter.insert(newItem, index);
		
		adapter.notifyDataSetChanged();
		
		return newItem;
	}
	
	protected void onItemClick(ListView l, View view, int position, long id) {
		FlaggedAsset item = (FlaggedAsset) l.getItemAtPosition(position);
		
		if(item == null)
			return;

		PaTestDialog dlg = new PaTestDialog(this, item);
		
		dlg.setListener(this);
		dlg.show();
	}

	@Override
	public void onAction(ScannedDialog dialog, ScannedAction action) {
		switch(action) {
			case RESCAN:
				// Restart the scan
		        scanButton.performClick();
				
				break;
			case MOVE: {
				// The scanned asset is reparented under the audited asset before the list is
				// updated.
				Asset a = dialog.getMatchedAsset();
				
				if(a == null)
					return;
				
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				
				try {
					a.insertAsChild(db, asset);
				}
				finally {
					if(db != null)
						db.close();
				}
				
				// Add the asset in, only after its parent has been set else
				// it will show in its source location
				FlaggedAsset item = new FlaggedAsset(a, FlaggedAsset.FlagState.NONE);
				
				addOrUpdateItem(item);

				PaTestDialog pt = new PaTestDialog(this, item);
				
				pt.setListener(this);
				pt.show();
				break;
			}
			case NEW: {
				String barcode = dialog.getCode();
				Intent newActivity = new Intent(getBaseContext(), AssetAdd.class);
				
				newActivity.putExtra("parent_id", asset.assetId);
				newActivity.putExtra("selection_group", asset.kbp.selectionGroup);
				newActivity.putExtra("single_only", true);
				if(barcode != null)
					newActivity.putExtra("asset_identifier", barcode);
				// This request code must match the case in onActivityResult.
				startActivityForResult(newActivity, 5545);
				break;
			}
			case CANCEL:
				// State 1: the scanned code was not found
				if(dialog.getState() == 1) {
					// Restart the scan
			        ((LinearLayout) findViewById(R.id.scan_button)).performClick();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Called by PATest dialog
	 */
	@Override
	public void onDone(FlaggedAsset item, boolean success, String comment, int mode) {
		// Any tick or cross counts as a change, so leaving asks whether to save.
		changed = true;
		if(success) {
			item.state = FlaggedAsset.FlagState.TICK;
			item.flagDate = DateValue.now();
			item.note = null;
			// 1 and 0 match the TICK and CROSS mapping used when onCreate rebuilds the list.
			item.asset.paTestPassed = 1;
		}
		else {
			item.state = FlaggedAsset.FlagState.CROSS;
			item.flagDate = DateValue.now();
			item.note = comment;
			item.asset.paTestPassed = 0;
		}

		adapter.notifyDataSetChanged();
		
		// If in scan (confirm) mode, do scan again.
		if(mode == 1)
	        BarcodeHelper.scanBarcode(this, null);
	}

	/**
	 * Barcode scan result of a PATest
	 */
	@Override
	public void onBarcodeEntered(String barcode, boolean manualInput) {
		// A null or empty barcode is ignored without any dialog.
		if(barcode == null)
			return;

		if(barcode.length() == 0) 
			return;
			
		// Search for barcode, ensure it is somewhere else
		Asset[] barcodeMatched = null;
		KbpEntry scanKbp = null;

		// Without a loaded parent asset there is nothing to compare the scan against.
		if(asset == null)
			return;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Asset a;
		boolean moveable = false;
		String pname = "";
		KbpEntry kbp = asset.kbp;
		
		try {
			// Look up barcode
			barcodeMatched = Asset.findByIdentifier(db, barcode);

			// Be paranoid
			if(kbp == null)
				kbp = asset.getKbp(db);

			// Can this asset be moved here? That is, is it part of a selection
			// group and same type as this parent?
			if (kbp != null && kbp.selectionGroup != 0 && barcodeMatched != null && barcodeMatched.length == 1) {
				// The asset may move here only if it has exactly one match, is not already a
				// child, the parent has a selection group, and the scanned asset's page belongs to
				// that group.
				if (barcodeMatched[0].parentId != asset.assetId) {
					scanKbp = barcodeMatched[0].getKbp(db);
					if (scanKbp != null && barcodeMatched[0].isAuditable(db))
						moveable = SelectionGroupTable.containsPage(db, kbp.selectionGroup, scanKbp);
				}
			}
			// Get parent information, just for output if required
			if (barcodeMatched != null && barcodeMatched.length == 1) {
				// The parent name is only used in the dialog messages below.
				// A top-level asset has no parent record; pname then stays "".
				Asset parent = Asset.getById(db, barcodeMatched[0].parentId);
				if (parent != null)
					pname = parent.name;
				barcodeMatched[0].getKbp(db);
			}
		}
		finally {
			if(db != null)
				db.close();
		}

		// Stays null unless the barcode matched exactly one asset.
		a = barcodeMatched != null && barcodeMatched.length == 1 ? barcodeMatched[0] : null;

		// Look in the audit list, remember to decrement the count as we run 0-cnt but we go cnt-0
		if(a != null && a.parentId == asset.assetId) {
			int cnt = adapter.getCount() - 1;
			boolean found = false;
			
			for(int i = cnt;i >= 0;i--) {
				FlaggedAsset item = adapter.getItem(i);
				
				// Be paranoid
				if(item == null)
					continue;
				
				Asset b = item.asset;
				
				// Be paranoid
				if(b == null)
					continue;
				
				if(b.assetId == a.assetId) {
					// Show in confirm mode, so a new scan starts when done
					PaTestDialog pt = new PaTestDialog(this, item);
					pt.setListener(this);
					pt.showForMode(1);
					found = true;
					break;
				}
			}
			
			// The asset is a child in the database but not in the list, which is filled from
			// PA-testable children only.
			if(!found) {
				// Say it doesn't fit here and not offer to add to this list.
				ScannedDialog dialog = new 
						ScannedDialog(this, 
								getString(R.string.dialog_scanned_message_not_pattestable_here, barcode),
								asset, barcode, a, barcodeMatched != null ? barcodeMatched.length : 0);
	
				dialog.setActionHandler(ScannedAction.RESCAN, this);
				dialog.show();
				sizeToWrapContent(dialog);
			}
			
			return;
		}
		
		// Pop up dialog
		ScannedDialog dialog = new 
				ScannedDialog(this, null,
						asset, barcode, a, barcodeMatched != null ? barcodeMatched.length : 0);

		dialog.setActionHandler(ScannedAction.RESCAN, this);
		dialog.show();

		String message;
		
		// NEW is offered only when the parent has a selection group to create the asset in.
		if(barcodeMatched == null || barcodeMatched.length == 0) {
			if(kbp != null && kbp.selectionGroup != 0) {
				message = getString(R.string.dialog_scanned_message_not_found, barcode);
				dialog.setMessage(message);
				dialog.setActionHandler(ScannedAction.NEW, this);
				dialog.setActionHandler(ScannedAction.CANCEL, this);
			}
			else {
				message = getString(R.string.dialog_scanned_message_cant_add, barcode);
				dialog.setMessage(message);
			}
			dialog.setActionHandler(ScannedAction.RESCAN, this);
			dialog.show();
			sizeToWrapContent(dialog);
		}
		else if(barcodeMatched.length > 1) {
			message = getString(R.string.dialog_scanned_message_multiple, barcode);
			dialog.setMessage(message);
			dialog.setActionHandler(ScannedAction.RESCAN, this);
		}
		else {
			if(!a.kbp.isPaTestable) {
				message = getString(R.string.dialog_scanned_message_not_pattestable_elsewhere, barcode, pname);
				dialog.setMessage(message);
				dialog.setActionHandler(ScannedAction.RESCAN, this);
				dialog.show();
				sizeToWrapContent(dialog);				
			}
			else {
				// Moveable? Check from kbp entry
				if (moveable) {
					dialog.setMessage(getString(R.string.dialog_scanned_message_one_asset_other, a.name, pname));
					dialog.setActionHandler(ScannedAction.MOVE, this);
				} else {
					message = getString(R.string.dialog_scanned_message_cant_move, a.name, pname);
					dialog.setMessage(message);
				}
				dialog.setActionHandler(ScannedAction.RESCAN, this);
			}
		}
		
		dialog.show();
		sizeToWrapContent(dialog);
	}
		
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any exception is shown to the user instead of escaping the callback.
    	try {
	        // Do barcode first, returns true if handled
    		if(BarcodeHelper.onBarcodeResult(this, requestCode, resultCode, data))
	            return;
    		
	    	switch(requestCode) {
	    		// New asset added
	    		case 5545:
	                // Only a completed add that returns a nonzero id is handled.
	                if(resultCode == Activity.RESULT_OK && data != null) {
	                	int assetId = data.getIntExtra("new_asset_id", 0);
	               		
	                	if(assetId != 0) {
		            		SQLiteDatabase db = dbHelper.getReadableDatabase();
	
		                	try {
		    					Asset a = Asset.getById(db, assetId);
		    					
		    					if(a != null) {
		    						KbpEntry kbp = a.getKbp(db);

		    						if(kbp.isPaTestable) {
		    							// Add the asset in
		    							FlaggedAsset item = new FlaggedAsset(a, FlaggedAsset.FlagState.NONE);
		    							FlaggedAsset added = addOrUpdateItem(item);
	    	
		    							PaTestDialog pt = new PaTestDialog(this, added);
		    							
		    							pt.setListener(this);
		    							pt.show();
		    							sizeToWrapContent(pt);
		    						}
		    						else {
	    								AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    								builder.setTitle(R.string.patest_warning_new_asset_non_pattest_title);
	    								builder.setMessage(R.string.patest_warning_new_asset_non_pattest_message);
	    								builder.setPositiveButton(android.R.string.ok, null);
	    								builder.show();	    							
		    						}
		    					}
							} 
		                	finally {
								if(db != null)
									db.close();
							}
	                	}
	                }
	                break;
	    		default:
	            	super.onActivityResult(requestCode, resultCode, data);
	    	}
        }
        catch(Exception e) {
        	ErrorDialogs.showException(this, e);
        }
    }
    
	@Override
	public void onBackPressed() {
		// With no ticks or crosses there is nothing to save, so the activity closes at once.
		if(!changed) {
			super.onBackPressed();
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.discard_changes_title);
        builder.setMessage(R.string.discard_changes_message);
        builder.setCancelable(true);
        // The positive button saves and then leaves.
        builder.setPositiveButton(R.string.discard_changes_positive_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveAudit();
				PATest.super.onBackPressed();
			}
        });
        // The negative button leaves without saving.
        builder.setNegativeButton(R.string.discard_changes_negative_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PATest.super.onBackPressed();
			}
        });
        builder.show();
	}

	// Button presses
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			// Done is to do the same as Cancel, only with a save
			case R.id.audit_done_button:
				saveAudit();
			case R.id.audit_cancel_button:
				finish();
				break;
			case R.id.scan_button:
				BarcodeHelper.scanBarcode(this, null);
				break;
		}
	}
	
	/**
	 * Create the view and get the inserted information
	 * @param savedInstanceState
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Initiate new view and layout
        setContentView(R.layout.auditview);
        
        // Settings, used for permissions
		AppSettings appSettings = AppSettings.getInstance(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle("");
		}

        // Get references to GUI elements
        scanButton = (LinearLayout) this.findViewById(R.id.scan_button);
        
        // Initiate button controls
    	Button doneButton = (Button)this.findViewById(R.id.audit_done_button);
        Button cancelButton = (Button)this.findViewById(R.id.audit_cancel_button);
        
        if(scanButton != null)
        	scanButton.setOnClickListener(this);
        if(doneButton != null)
            doneButton.setOnClickListener(this);
        if(cancelButton != null)
            cancelButton.setOnClickListener(this);

        // Get database object
        dbHelper = new DatabaseHelper(this);
        
        // Make an adapter
        adapter = new FlaggedAssetAdapter(this, R.layout.flaggedasset_item, this);
		adapter.setUnknownDescription(getString(R.string.assettype_unknown));
		adapter.setTickDescription(getString(R.string.flaggedasset_tick_pattest_cd));
		adapter.setCrossDescription(getString(R.string.flaggedasset_cross_pattest_cd));
		
		// Set the list adapter
		ListView l = (ListView)this.findViewById(R.id.auditList);
		
        l.setAdapter(adapter);
        l.setOnItemClickListener((parent, view, position, id) -> onItemClick(l, view, position, id));
        
        // Use current activity for passed in parent asset ID
		Bundle extras = getIntent().getExtras();

	    // Without extras, assetId stays 0.
	    if(extras != null)
	        assetId = extras.getInt("asset_id");

		SQLiteDatabase db = dbHelper.getReadableDatabase();
    	List<Integer> auditedIds;
		Asset[] assets = null;

	    try {
			// Get statuses for assets and add them to the view in the right place
	    	asset = Asset.getById(db, assetId);
	    	
	    	// Get audited assets
			auditedIds = PaTestDao.listFoundAssetIds(db, assetId);

			// When the parent asset is missing, assets stays null and the list is cleared.
			if(asset != null) {
				// Set title to what is being controlled
				if(actionBar != null)
					actionBar.setTitle(asset.name);
				
				// Get KBP entry
				asset.getKbp(db);
				
				assets = Asset.getPaTestableChildren(db, asset.assetId);
				Asset.loadKbps(db, assets);
			}
		}
		finally {
			if(db != null)
				db.close();
		}

		// Fill the adapter with the child assets and their test states
		if(assets == null || assets.length == 0)
			adapter.clear();
		else {	 		   			
			adapter.clear(); 
    		int cnt = assets.length;
    		int auditStatus;
    			
    		for(int i = 0;i < cnt;i++) {
    			Asset a = assets[i];
    				    		
    			// Only assets recorded as found use their stored result. Any value other than 1 or
    			// 0 shows as NONE.
    			if(auditedIds.indexOf(a.assetId) != -1) {
    				auditStatus = a.paTestPassed;

    				if(auditStatus == 1)
    					adapter.add(new FlaggedAsset(a, FlaggedAsset.FlagState.TICK));
    				else if(auditStatus == 0)
    					adapter.add(new FlaggedAsset(a, FlaggedAsset.FlagState.CROSS));
    				else
    					adapter.add(new FlaggedAsset(a, FlaggedAsset.FlagState.NONE));
    			}
    			else
    				adapter.add(new FlaggedAsset(a, FlaggedAsset.FlagState.NONE));
    		}
    		
    		// Set state from instance save; restored ticks or crosses still need saving.
    		changed = adapter.restoreState(savedInstanceState, "PATTest_");
    	}
    		    	
    	// Update display
    	adapter.notifyDataSetChanged();

    	// Gather permissions
    	Set<String> permissionSet = Image.collectPermissions(appSettings, null);
    			
		// Record the current permission state
		onRequestPermissionsResult(1, new String[] {}, new int[] {});

		if(!permissionSet.isEmpty())
			ActivityCompat.requestPermissions(this, permissionSet.toArray(new String[] {}), 1);
    }
    
	@Override
	public void onCancel(int mode) {
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home goes through the same save prompt as Back.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode != 1)
            return;

        AppSettings appSettings = AppSettings.getInstance(this.getApplicationContext());
        
        // Gather permissions and save them in settings
        appSettings.setPermissionResults(permissions, grantResults);
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Keep state safe
		adapter.saveState(outState, "PATTest_");
	}
}
