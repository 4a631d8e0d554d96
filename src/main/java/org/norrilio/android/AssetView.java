package org.norrilio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import org.norrilio.android.ScannedDialog.ScannedAction;
import org.norrilio.android.assetui.AssetActionDialog;

import java.util.Locale;
import java.util.Set;

/**
 * 
 * <p>This activity displays the selected asset and lists its children.</p>
 * 
 * <p>Inputs:</p>
 * <ul>
 * <li>asset_id - the id of the starting asset.</li>
 * <li>account_token - the current account token, passed on to the activities started from here.</li>
 * </ul>
 *
 */
public class AssetView extends AppCompatActivity implements View.OnClickListener,
	ScannedDialog.ScannedActionHandler, ValueChangeListener,
	AssetListAdapter.DetailClickListener, BarcodeHelper.BarcodeListener {
	
	ListView assetListView;			// list of children for this asset
	String accountToken = null;		// current account token
	int assetId = 0;				// current asset ID
	boolean autoAscend = true;		// ascend past deleted assets when loading
	private boolean loading = false;	// true if a reloadAsset operation is in progress
	private Asset currentAsset = null;	// current asset
	boolean showActions = true;		// true to offer actions for scanned codes
	boolean editable = false;	// true if the asset is editable
	boolean canAddChild = false;	// will be true if the asset can accept new children
	
	TextView emptyView = null;					// Shown when there are no children
	String scannedCode = null;				// The barcode we'll use to do our pairing
	boolean unknownAssetShown = false;	// Report unknown asset only once

	private AssetListAdapter assetAdapter = null;	// The adapter used by the list
	private DatabaseHelper dbHelper;			// The database connection used throughout

	/**
	 * Loads the current asset and its children into the view.
	 */
	private void reloadAsset() {
		// reloadAsset sets loading and never clears it. Any caller that needs a fresh reload must
		// set loading to false first, as the navigation handlers and onPause do.
		if(loading)
			return;
		
		loading = true;
		
		try {
			// Try to free memory before loading
			System.gc();
		
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			try {
				// Attempt to resolve the asset
				currentAsset = Asset.getById(db, assetId);
				
				if(currentAsset != null && currentAsset.deleted != 0) {
					if(autoAscend) {
						// We want to ascend to the first parent which is not deleted,
						// so handle this here
						Asset parentAsset;
						// This caps the walk at 99 parent lookups, so a parent chain that loops
						// back on itself still ends. If the cap is hit while the asset is still
						// deleted, the check below turns it into an unknown asset.
						int maxIndirection = 100;
						
						while(currentAsset != null
								&& currentAsset.assetId != 1
								&& currentAsset.deleted != 0) {
							// Check for loop of death
							if(--maxIndirection <= 0)
								break;
							
							parentAsset = Asset.getById(db,
									currentAsset.parentId);
							// assetId follows the walk, so an unknown-asset message names the
							// parent that failed to resolve rather than the asset first asked for.
							assetId = currentAsset.parentId;
							currentAsset = parentAsset;
						}
					}
				}
				
				// The asset is deleted
				if(currentAsset != null && currentAsset.deleted != 0)
					currentAsset = null;

				Asset[] children = null;		// children of the current asset
				
				// If the asset resolved to a known one, load children
				if(currentAsset != null) {
					currentAsset.getKbp(db);
					children = currentAsset.getChildren(db);
					Asset.loadKbps(db, children);

					// Is add/edit allowed?
					showActions = currentAsset.isAddEditAllowed(db);

					editable = currentAsset.isEditable(db);
					canAddChild = editable;
					// Children can be added whenever the asset is editable, unless its kbp marks
					// audits as unlikely, the kbp flag is set, and the asset already has at least
					// one child.
					if(canAddChild) {
						if(currentAsset.kbp != null
								&& currentAsset.kbp.isAuditUnlikely
								&& currentAsset.hasSelectionGroup(db)
								&& children != null
								&& children.length > 0)
							canAddChild = false;
					}
				} else {
					showActions = false;
					editable = false;
					canAddChild = false;
				}
				
				// Populate the title field
				if(currentAsset != null) {
					// The title view comes from the custom action bar layout. It is only set when
					// a support action bar exists, so it may be absent.
					TextView tv = (TextView) findViewById(R.id.abTitle);
					if(tv != null)
						tv.setText(currentAsset.name);

					if(children == null || children.length == 0) {
						assetAdapter.clear();
						assetAdapter.notifyDataSetChanged();
						emptyView.setVisibility(View.VISIBLE);
					} else {
						assetAdapter.clear();
						
						int childSize = children.length;
						for(int i = 0; i < childSize; i++) {
							Asset child = children[i];
							assetAdapter.add(child);
						}
						
						assetAdapter.notifyDataSetChanged();
						emptyView.setVisibility(View.GONE);
					}

			    	// Update new ticket counts
					TextView totalnewticketstext = (TextView)findViewById(R.id.totalNewTicketsText);
			    	totalnewticketstext.setText(String.format(Locale.getDefault(), "%d", ImageItem.countForAsset(db, currentAsset.assetId)));
				} else {
					// If it was unknown, display that
					TextView tv = (TextView) findViewById(R.id.abTitle);
					if(tv != null)
						tv.setText("Unknown asset " + assetId);

					assetAdapter.clear();
					emptyView.setVisibility(View.VISIBLE);

					// Hide the scan button
					((LinearLayout) findViewById(R.id.scan_button))
						.setVisibility(View.GONE);
					
					// The unknown-asset dialog is shown once until the user navigates to another
					// asset.
					if(!unknownAssetShown) {
						// Build the dialog that reports the unknown asset if
						// we haven't already shown it
						AlertDialog.Builder ab = new AlertDialog.Builder(this);
						ab.setTitle(R.string.bad_asset_title);
						ab.setCancelable(true);
						ab.setMessage(getString(R.string.bad_asset_message,
								assetId));
						ab.setNegativeButton(R.string.bad_asset_negative_button,
								new DialogInterface.OnClickListener() {
									// Do nothing, as there's nothing to be done
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
						});
						ab.show();
						unknownAssetShown = true;
					}
				}
			} finally {
				// The database is closed even when loading fails. The outer catch then shows the
				// error.
				if(db != null)
					db.close();
			}
		} catch (Exception e) {
			// assetId may already point at an ascended parent here.
			TextView tv = (TextView) findViewById(R.id.abTitle);
			if(tv != null)
				tv.setText("Unknown asset " + assetId);

			assetAdapter.clear();
			((LinearLayout)findViewById(R.id.scan_button)).setVisibility(View.GONE);
			
			ErrorDialogs.showException(this, e);
		}
	}
	
	/**
	 * Pairs the given asset with the last scanned code.
	 * @param scannedAsset The asset to pair
	 */
	public void pairScannedAsset(Asset scannedAsset) {
		// Pairing needs both a stored code and a target asset, otherwise it does nothing.
		if(scannedCode == null)
			return;
		if(scannedAsset == null)
			return;
		// Store the pairing of this barcode with this asset.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			scannedAsset.setAssetIdentifier(db, scannedCode);
		} finally {
			if(db != null)
				db.close();
		}
	}
	
	/**
	 * Inserts the specified asset into the asset listview by sorted order.
	 * @param newAsset The asset to insert
	 */
	public void insertAssetSorted(Asset newAsset) {
		int insertPos = -1;
		int nAdaptee = assetAdapter.getCount();
		
		// The scan runs from the last item to the first, and every item that sorts after the new
		// asset overwrites insertPos, so it ends as the lowest such index. For example, with names
		// A, C, D and new asset B, D sets 2, C sets 1 and A leaves it, so B goes in at 1. If no
		// item sorts after it, insertPos stays -1 and the asset is appended.
		for(int i = nAdaptee - 1; i >= 0; i--) {
			Asset existingAsset = assetAdapter.getItem(i);
			if(existingAsset != null) {
				// If it is exactly the same asset, do not add a second copy
				if(existingAsset.assetId == newAsset.assetId)
					return;
				// Sort by names; if names match, use IDs, otherwise just use names
				int ls = existingAsset.name.compareTo(newAsset.name);
				// Equal names are ordered by ID, lower first. ls is never left at 0, because a
				// matching ID has already returned.
				if(ls == 0) {
					if(existingAsset.assetId > newAsset.assetId)
						ls = 1;
					else
						ls = -1;
				}
				if(ls > 0)
					insertPos = i;
			}
		}
		
		if(insertPos < 0)
			assetAdapter.add(newAsset);
		else
			assetAdapter.insert(newAsset, insertPos);
		
		emptyView.setVisibility(assetAdapter.getCount()==0 ? View.VISIBLE : View.GONE);
		assetAdapter.notifyDataSetChanged();
	}

	/**
	 * Call reloadAsset() on the asset (child) that was clicked on.
	 */
	protected void onAssetItemClick(ListView parent, View view, int position,
			long id) {
		Asset asset = (Asset) parent.getItemAtPosition(position);
		
		if(asset == null)
			return;

		// Clearing loading lets the reload run. Resetting unknownAssetShown lets the unknown-asset
		// dialog appear again for the new asset.
		loading = false;
		currentAsset = null;
		assetId = asset.assetId;
		showActions = true;
		unknownAssetShown = false;
		reloadAsset();
	}
	
	@Override
	public void onAction(ScannedDialog sender,
			ScannedAction action) {
		switch(action) {
		case GOTO:
			// Start a new instance of ourselves with the new asset ID
			Asset toGoto = sender.getMatchedAsset();
			if(toGoto == null)
				return;
			// The new instance replaces this one, because finish() follows, and it receives the
			// same account token.
			Intent intent = new Intent(getBaseContext(), AssetView.class);
			intent.putExtra("asset_id", toGoto.assetId);
			intent.putExtra("account_token", accountToken);
			startActivity(intent);
			finish();
			break;
		case NEW:
			// Create a new child, ensuring that the scanned code gets set
			String scannedCode = sender.getCode();

			Asset scannedAsset = sender.getAsset();
			if(scannedAsset == null)
				return;

			KbpEntry kbp = scannedAsset.kbp;
			// The kbp is loaded only when it is not already cached. Without a kbp there is no
			// selection group to pass on, so nothing is started.
			if(kbp == null) {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				try {
					kbp = scannedAsset.getKbp(db);
				} finally {
					if(db != null)
						db.close();
				}
			}

			if(kbp == null)
				return;

			intent = new Intent(getBaseContext(), AssetAdd.class);
			intent.putExtra("parent_id", scannedAsset.assetId);
			intent.putExtra("selection_group", kbp.selectionGroup);
			intent.putExtra("single_only", true);
			if(scannedCode != null)
				intent.putExtra("asset_identifier", scannedCode);
			startActivity(intent);

			break;
		case PAIR:
			pairScannedAsset(sender.getAsset());
			break;
		case REPAIR:
			AppSettings appSettings = AppSettings.getInstance(this);
			// A value of 0 asks for confirmation before re-pairing. Any other value pairs at once.
			if(appSettings.getWarnWhenRepairing()==0) {
				// Require user to confirm before re-pairing
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				Resources res = getResources();
				int matchCount = sender.getMatchCount();
				ab.setTitle(R.string.assetrepair_title);
				// matchCount chooses the plural form and is also passed as a format argument,
				// together with the scanned code.
				ab.setMessage(
						res.getQuantityString(R.plurals.assetrepair_message,
								matchCount, sender.getCode(), matchCount));
				ab.setCancelable(true);
				ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pairScannedAsset(currentAsset);
					}});
				ab.setNegativeButton(android.R.string.cancel, null);
				ab.show();
			} else {
				// No confirmation wanted, pair right away
				pairScannedAsset(sender.getAsset());
			}
			break;
		case MOVE:
			Asset movedAsset = sender.getMatchedAsset();
			if(movedAsset == null)
				return;
			Asset destinationAsset = sender.getAsset();
			if(destinationAsset == null)
				return;
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				// The database is changed first, and then the moved asset is placed in the visible
				// list in sorted order.
				movedAsset.insertAsChild(db, destinationAsset);
			} finally {
				if(db != null)
					db.close();
			}
			
			insertAssetSorted(movedAsset);
			break;
		}
	}

	@Override
	public void onAssetDetailClick(int position) {
		Asset asset = (Asset) assetListView.getItemAtPosition(position);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			// The asset is read again, so details open only if it still resolves in the database.
			asset = Asset.getById(db, asset.assetId);
		} finally {
			if(db != null)
				db.close();
		}
		if(asset != null) {
			Intent intent = new Intent(getBaseContext(), AssetDetails.class);
			intent.putExtra("asset_id", asset.assetId);
			intent.putExtra("account_token", accountToken);
			startActivity(intent);
		}
	}

	@Override
	public void onBarcodeEntered(String barcode, boolean wasManualLookup) {
		// Show a dialog for the scanned code that offers the actions which
		// are possible. A search determines whether the code is already
		// paired.
		
		if(barcode == null || barcode.length() == 0)
			return;
		
		// This code is kept for the PAIR and REPAIR actions chosen later from the dialog.
		scannedCode = barcode;
		// Do our search and populate input elements
		boolean foundSelfChild=false,
				movable = false;
		Asset[] foundAssets = null;
		KbpEntry currentKbp=currentAsset!=null ? currentAsset.kbp : null;
		String message, otherParentName = null;
		Asset toMove;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			// Discover everything we need to know about the asset
			foundAssets = Asset.findByIdentifier(db, barcode);
			if(currentAsset!=null && currentKbp==null) {
				currentKbp = currentAsset.getKbp(db);
			}
			// MOVE is offered only when the current asset has a non-zero selection group, actions
			// are on, and exactly one asset was found under another parent. That asset must also
			// be auditable, with a kbp page in the current selection group.
			if(currentAsset != null && currentKbp != null
					&& currentKbp.selectionGroup != 0
					&& showActions) {
				if(foundAssets != null && foundAssets.length == 1) {
					if(foundAssets[0].parentId != currentAsset.assetId) {
						// This asset does not specify us as a parent.
						// Is it selection-group-compatible?
						KbpEntry foundKbp = foundAssets[0].getKbp(db);
						if(foundKbp != null) {
							if(foundAssets[0].isAuditable(db)) {
								if(SelectionGroupTable.containsPage(db, currentKbp.selectionGroup, foundKbp))
									movable = true;
							}
						}
					}
				}
			}
			if(foundAssets != null && foundAssets.length == 1) {
				// Grab the name of the parent for displaying about
				// A top-level asset has no parent record, so its parent shows as "".
				Asset parent = Asset.getById(db, foundAssets[0].parentId);
				otherParentName = (parent != null) ? parent.name : "";
			}
		} finally {
			if(db != null)
				db.close();
		}
		
		if(foundAssets == null || foundAssets.length == 0) {
			message = getString(R.string.dialog_scanned_message_not_found, barcode);
			toMove = null;
		} else if(foundAssets.length == 1) {
			toMove = foundAssets[0];
			if(currentAsset != null && foundAssets[0].assetId == currentAsset.assetId) {
				foundSelfChild = true;
				message = getString(R.string.dialog_scanned_message_one_asset_self,
						foundAssets[0].name);
			} else {
				if(currentAsset != null && foundAssets[0].parentId == currentAsset.assetId) {
					message = getString(R.string.dialog_scanned_message_one_asset_other_same_parent,
							foundAssets[0].name);
				} else {
					message = getString(R.string.dialog_scanned_message_one_asset_other_diff_parent,
							foundAssets[0].name,
							otherParentName);
				}
			}
		} else { // > 1 asset found
			message = getString(R.string.dialog_scanned_message_multiple, barcode);
			toMove = null;
		}
		
		ScannedDialog sd = new ScannedDialog(this,
				message, currentAsset, barcode, toMove, foundAssets != null ? foundAssets.length : 0);
		
		// Set the actions we can perform:
		// Found one other asset: Jump to that asset's page and, if compatible, move it
		// Found no assets: Permit creating a new child and pairing with the asset
		// Found one or more assets: Permit re-pairing with the asset
		if(toMove != null && !foundSelfChild) {
			sd.setActionHandler(ScannedAction.GOTO, this);
			if(movable)
				sd.setActionHandler(ScannedAction.MOVE, this);
		}
		if(showActions) {
			// With no match, NEW also needs a selection group and PAIR needs a current asset. With
			// any match, only REPAIR is offered.
			if(foundAssets == null || foundAssets.length == 0) {
				if(currentKbp != null && currentKbp.selectionGroup != 0)
					sd.setActionHandler(ScannedAction.NEW, this);
				if(currentAsset!=null)
					sd.setActionHandler(ScannedAction.PAIR, this);
			} else if(currentAsset != null) {
				// The code is already in use, so only re-pairing is possible
				sd.setActionHandler(ScannedAction.REPAIR, this);
			}
		}
		sd.show();
	}

	@Override
	public void onValueChanged(Asset sender) {
		// Clearing loading makes sure the changed value is reloaded.
		loading = false;
		reloadAsset();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The view is reloaded before the result is handled, whatever the request was.
		reloadAsset();
		
		try {
			if(!BarcodeHelper.onBarcodeResult(this, requestCode, resultCode, data))
				super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			ErrorDialogs.showException(this, e);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Asset 1 is treated as the root and has no parent to return to, so going back from it, or
		// from an unknown asset, leaves the activity.
		int parentId = (currentAsset != null && currentAsset.assetId != 1)
				? currentAsset.parentId : 0;
		if(parentId == 0) {
			// No parent to go to: clear the return asset and leave.
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				// Stores 0 as the asset to return to before leaving.
				SettingsDatabase.setReturnToAsset(db, 0);
			} finally {
				if(db != null)
					db.close();
			}
			finish();
		} else {
			// Switch to the parent asset
			loading = false;
			currentAsset = null;
			assetId = parentId;
			showActions = true;
			unknownAssetShown = false;
			reloadAsset();
		}
	}
	
	@Override
	public void onClick(View view) {
		Intent intent;
		
		switch(view.getId()) {
		case R.id.scan_button:
			BarcodeHelper.scanBarcode(this, null);
			break;
		case R.id.action_button:
			AssetActionDialog aad = new AssetActionDialog();
			Bundle bundle = new Bundle();
			bundle.putSerializable("parago", dbHelper);
			bundle.putSerializable("asset", currentAsset);
			bundle.putBoolean("enable_patest", true);
			bundle.putString("currentAccountToken", accountToken);
			bundle.putInt("childcount", assetAdapter.getCount());
			aad.setArguments(bundle);
			aad.show(getSupportFragmentManager(), aad.getTag());
			break;
		case R.id.gallery_button_layout:
			// Open the images of the current asset; an unknown asset has none
			if(currentAsset == null)
				break;
			intent = new Intent(getBaseContext(), Image.class);
			intent.putExtra("asset_id", currentAsset.assetId);
			intent.putExtra("account_token", accountToken);
			intent.putExtra("assetname", currentAsset.name);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.assetview);
		AppSettings appReg = AppSettings.getInstance(this);
		
		// If we have support bar, initialize it
		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setCustomView(R.layout.abs_layout_asset);
			// Clear the title
			TextView tv = (TextView) findViewById(R.id.abTitle);
			if(tv != null)
				tv.setText("");
			ImageButton bottomButton = (ImageButton) findViewById(R.id.action_button);
			if(bottomButton != null)
				bottomButton.setOnClickListener(this);
		}
		
		// Initialize our buttons
		LinearLayout scanButton = (LinearLayout) findViewById(R.id.scan_button),
				galleryButton = (LinearLayout) findViewById(R.id.gallery_button_layout);
		
		if(scanButton != null)
			scanButton.setOnClickListener(this);
		if(galleryButton != null)
			galleryButton.setOnClickListener(this);

		emptyView = (TextView) findViewById(R.id.no_items);

		dbHelper = new DatabaseHelper(this);

		// Initialize our asset data adapter
		this.assetAdapter = new AssetListAdapter(this, R.layout.asset_item, this, this);
		assetAdapter.setDefaultDescription(getString(R.string.assettype_unknown));

		this.assetListView = (ListView) findViewById(R.id.assetListView);
		this.assetListView.setAdapter(assetAdapter);
		// Add some event handlers
		this.assetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onAssetItemClick(assetListView, view, position, id);
			}
		});

		// Obtain the details
		if(savedInstanceState != null) {
			// After a restore, a deleted asset shows as unknown instead of being replaced by its
			// nearest live parent.
			autoAscend = false;
			assetId = savedInstanceState.getInt("asset_id");
			accountToken = savedInstanceState.getString("account_token");
		} else {
			Bundle extras = getIntent().getExtras();
			
			if(extras != null) {
				assetId = extras.getInt("asset_id");
				accountToken = extras.getString("account_token");
			}
		}

		// Request permissions for use of various things
		Set<String> perms = Image.collectPermissions(appReg, null);

		// There is no pending request, but we should handle if we don't have
		// permissions.
		onRequestPermissionsResult(1, new String[0], new int[0]);
		
		if(!perms.isEmpty()) {
			String requestedPerms[] = perms.toArray(new String[0]);
			// Request code 1 matches the case handled in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, requestedPerms, 1);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home)
			onBackPressed();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Clearing loading here means the reload in onResume is never skipped.
		loading = false;
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			AppSettings appSettings = AppSettings
					.getInstance(getApplicationContext());
			appSettings.setPermissionResults(permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		reloadAsset();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys match those read back in onCreate.
		outState.putInt("asset_id", assetId);
		outState.putString("account_token", accountToken);
		super.onSaveInstanceState(outState);
	}

}
