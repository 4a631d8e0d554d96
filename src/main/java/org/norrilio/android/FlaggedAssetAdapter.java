/*
 * Feeds FlaggedAsset rows into a list view and carries each row's flag, date and note across a
 * Bundle. saveState writes one string per asset, keyed by the prefix plus the asset id, as the
 * flag ordinal followed by an optional date and note separated by '#'. restoreState parses those
 * strings back onto the items that match and reports whether any item changed. Change notification
 * is switched off, so callers must call notifyDataSetChanged themselves after restoring or editing
 * items. getView draws icons from the icons directory read at construction and uses the three
 * description strings set through the setters.
 */
package org.norrilio.android;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class FlaggedAssetAdapter extends ArrayAdapter<FlaggedAsset> {

	// Main interface
	public FlaggedAssetAdapter(Context context, int resource, Activity parent) {
		super(context, resource);
		activity = parent;
		// The icons directory is read once here, so a later change in AppSettings does not reach
		// this adapter.
		cacheDir = AppSettings.getInstance(activity).getIconsDir();
		// With this off, add, remove and clear do not refresh the list; the caller decides when to
		// redraw.
		setNotifyOnChange(false);	// Only notify when requested
	}
	
	// Save and restore the view state when called
	public boolean restoreState(Bundle state, String prefix) {
		boolean changed = false;
		if (state == null) {
			return changed;
		}
		FlaggedAsset.FlagState[] flagStates = FlaggedAsset.FlagState.values();
		for(int i = 0; i < getCount(); ++i) {
			FlaggedAsset item = getItem(i);
			if (item == null || item.asset == null) {
				continue;
			}
			String saved = state.getString(prefix + item.asset.assetId);
			if (saved == null) {
				continue;
			}
			// A limit of 3 keeps any '#' inside the note, e.g. "0##a#b" gives ["0", "", "a#b"]:
			// state TICK, no date, note "a#b".
			String[] saveParts = saved.split("#", 3);
			if (saveParts.length == 0) {
				continue;
			}
			// Skip the item if the flag state is corrupt
			int flagState = 0;
			try {
				flagState = Integer.parseInt(saveParts[0]);
			}
			catch(NumberFormatException nfe) {
				continue;
			}
			// Only ordinals 0 to 2 map to TICK, CROSS or NONE, so a saved "3" skips the item.
			if (flagState < 0 || flagState >= flagStates.length) {
				continue;
			}
			FlaggedAsset.FlagState newFlagState = flagStates[flagState];
			// Skip the item if the flag date is corrupt
			DateValue newFlagDate = null;
			// An empty second field means no date, which is how saveState writes a note without a
			// date.
			if (saveParts.length > 1 && saveParts[1].length() != 0) {
				newFlagDate = new DateValue(saveParts[1]);
				if (!newFlagDate.isValid()) {
					continue;
				}
			}
			String newFlagNotes = null;
			if (saveParts.length > 2) {
				newFlagNotes = saveParts[2];
			}
			FlaggedAsset.FlagState oldFlagState = item.state;
			if (oldFlagState == null || oldFlagState != newFlagState) {
				item.state = newFlagState;	// After this point, flag state good
				changed = true;
			}
			// Update the flag date if it changed
			DateValue oldFlagDate = item.flagDate;
			// A saved entry without a date clears a valid old date; an old date that is already
			// invalid is left in place and not counted as a change.
			if (newFlagDate == null) {
				if (oldFlagDate != null && oldFlagDate.isValid()) {
					item.flagDate = null;	// After this point, flag date good
					changed = true;
				}
			}
			else {
				// Dates are compared by their string form, so equal text counts as no change.
				if (oldFlagDate == null || !oldFlagDate.isValid() || !item.flagDate.toString().equals(newFlagDate.toString())) {
					item.flagDate = newFlagDate;	// After this point, flag date good
					changed = true;
				}
			}
			// If already flagged and notes the same, continue
			String oldNote = item.note; 
			// Null and empty notes count as equal, so going from null to "" reports no change.
			if (newFlagNotes == null || newFlagNotes.length() == 0) {
				if (oldNote == null || oldNote.length() == 0) {
					continue;	// Neither has notes so no change
				}
			}
			else {
				if (oldNote != null && oldNote.equals(newFlagNotes)) {
					continue;	// Both flagged and notes the same so no change
				}
			}
			// Reached only when the notes differ; an empty new note replaces a non-empty old one.
			item.note = newFlagNotes;		// After this point, notes good
			changed = true;
		}
		return changed;
	}
	/**
	 * Overwrites the key of each asset and never removes keys. Examples: TICK with no date and
	 * note "x" gives "0##x"; CROSS with date d and no note gives "1#d"; a null state is saved as
	 * NONE.
	 */
	public void saveState(Bundle state, String prefix) {
		StringBuilder saved = new StringBuilder();
		for(int i = 0; i < getCount(); ++i) {
			FlaggedAsset item = getItem(i);
			if (item == null || item.asset == null) {
				continue;
			}
			String key = prefix + item.asset.assetId;
			// The builder is reused for every item, so it is emptied first.
			saved.setLength(0);
			FlaggedAsset.FlagState flagState = item.state;
			if (flagState == null) {
				flagState = FlaggedAsset.FlagState.NONE;
			}
			saved.append(flagState.ordinal());
			if (item.flagDate != null) {
				saved.append("#");
				saved.append(item.flagDate.toString());
			}
			if (item.note != null) {
				// The extra '#' leaves the second field empty, so restoreState still reads the
				// note from the third field.
				if (item.flagDate == null) {
					saved.append("#");
				}
				saved.append("#");
				saved.append(item.note);
			}
			state.putString(key, saved.toString());
		}
	}
	
	// Set the unknown description
	public void setUnknownDescription(String s) {
		// Null is stored as "", so the content descriptions set in getView are never null.
		unknownDescription = (s != null) ? s : "";
	}

	// Set the cross description
	public void setCrossDescription(String s) {
		crossDescription = (s != null) ? s : "";
	}

	// Set the tick description
	public void setTickDescription(String s) {
		tickDescription = (s != null) ? s : "";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are filled in place, so every field set in one branch below is also reset
		// in the other.
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.flaggedasset_item, parent, false);
		}
		LinearLayout item = (LinearLayout) v.findViewById(R.id.asset_item);
		TextView assetName = (TextView) v.findViewById(R.id.asset_name);
		TextView assetId = (TextView) v.findViewById(R.id.asset_id);
		ImageView assetIcon = (ImageView) v.findViewById(R.id.asset_icon);
		ImageView foundStatus = (ImageView) v.findViewById(R.id.found);
		FlaggedAsset asset = getItem(position);
		// Resetting first clears any highlight left by the row this recycled view showed before.
		item.setBackgroundResource(R.color.transparent);
		if (asset != null && asset.asset != null) {
			if (asset.highlighted) {
				item.setBackgroundResource(R.color.whiteSmoke);
			}
			if (assetIcon != null) {
				String description = null;
				File icon = null;
				// Looks for the icon by the asset's icon id first, then by kbpUuid, e.g. icon 5
				// gives "<cacheDir>/icon_5.png"; if neither file exists the unknown icon is shown.
				if (asset.asset.icon > 0) {
					icon = new File(cacheDir + "/icon_" + asset.asset.icon + ".png");
				}
				if ((icon == null || !icon.exists()) && asset.asset.kbpUuid > 0) {
					icon = new File(cacheDir + "/icon_" + asset.asset.kbpUuid + ".png");
				}
				if (icon != null && icon.exists()) {
					assetIcon.setImageURI(Uri.parse(icon.toString()));
					// A found icon takes its description from the kbp label when there is one.
					description = (asset.asset.kbp != null) ? asset.asset.kbp.label : unknownDescription;
				}
				else {
					assetIcon.setImageResource(R.drawable.icon_unknown);
					description = unknownDescription;
				}
				assetIcon.setContentDescription(description);
			}
			if (assetName != null) {
				assetName.setText(asset.asset.name);
			}
			if (assetId != null) {
				assetId.setText(String.valueOf(asset.asset.assetIdentifier));
				assetId.setVisibility(TextView.VISIBLE);
			}
			String description = null;
			if (foundStatus != null) {
				switch(asset.state) {
				case TICK:
					foundStatus.setImageResource(R.mipmap.ic_doubletick);
					description = tickDescription;
					foundStatus.setContentDescription(description);
					foundStatus.setVisibility(TextView.VISIBLE);
					break;
				case CROSS:
					foundStatus.setImageResource(R.mipmap.ic_failed);
					description = crossDescription;
					foundStatus.setContentDescription(description);
					foundStatus.setVisibility(TextView.VISIBLE);
					break;
				case NONE:
					// INVISIBLE rather than GONE keeps the row layout the same width for flagged
					// and unflagged items.
					foundStatus.setVisibility(TextView.INVISIBLE); // Leave space
					foundStatus.setContentDescription("");
					break;
				}
			}
		}
		else {
			// With no asset the row is blanked so a recycled view shows none of its earlier
			// content.
			if (assetIcon != null) {
				assetIcon.setImageResource(R.drawable.icon_unknown);
				assetIcon.setContentDescription(unknownDescription);
			}
			if (assetName != null) {
				assetName.setText("");
			}
			// Resource id 0 clears the status image.
			foundStatus.setImageResource(0);
			foundStatus.setContentDescription("");
		}
		return v;
	}
	
	/**
	 * Used for the inflater service in getView and for AppSettings in the constructor.
	 */
	Activity activity = null;
	String cacheDir = null;
	String unknownDescription = "", tickDescription = "", crossDescription = "";
}
