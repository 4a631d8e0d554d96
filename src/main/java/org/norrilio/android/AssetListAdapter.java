/*
 * Binds Asset items to rows of the asset_item layout, showing an icon, the name and an optional
 * identifier line. getView reuses recycled row views, looks for the icon file under the app's
 * icons directory and falls back to a built-in drawable. Tapping a row's detail area passes the
 * row position to the DetailClickListener given at construction.
 */
package org.norrilio.android;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class AssetListAdapter extends ArrayAdapter<Asset> {

	Activity activity = null;
	String iconDir = null;
	String defaultDesc = "";
	private DetailClickListener listener = null;
	
	public AssetListAdapter(Context context, int textViewResourceId, Activity act, DetailClickListener listener) {
		super(context, textViewResourceId);

		activity = act;
		iconDir = AppSettings.getInstance(act).getIconsDir();
		// Turns off automatic refresh, so callers must call notifyDataSetChanged after changing
		// the items for the list to update.
		setNotifyOnChange(false);
		
		this.listener = listener;
	}

	/**
	 * Sets the content description used when no icon file is found or the asset has no kbp; null
	 * becomes the empty string.
	 */
	public void setDefaultDescription(String desc)
	{
		defaultDesc = desc;
		if (defaultDesc == null)
			defaultDesc = "";
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.asset_item, parent, false);
		}

		// The position comes from the button's tag rather than being captured, so a recycled view
		// reports the position it was last bound to.
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				listener.onAssetDetailClick((Integer)view.getTag());
			}
		};
		
		TextView nameTv = (TextView)convertView.findViewById(R.id.asset_name);
		TextView contentTv = (TextView)convertView.findViewById(R.id.asset_id);
		ImageView icon = (ImageView)convertView.findViewById(R.id.asset_icon);
		LinearLayout llBtn =(LinearLayout) convertView.findViewById(R.id.viewAssetDetailLinearLayoutBtn);
		llBtn.setTag(position);
		llBtn.setOnClickListener(clickListener);
		
		Asset asset = getItem(position);

		if (asset != null)
		{
			if (icon != null)
			{
				File iconFile = null;
					
				// The asset's own icon id is tried first, then its kbpUuid. For example, icon 0
				// and kbpUuid 12 loads icon_12.png, and if neither file exists the unknown icon is
				// shown.
				if (asset.icon > 0)
					iconFile = new File(iconDir + "/icon_" + asset.icon + ".png");
					
				if ((iconFile == null || !iconFile.exists()) && asset.kbpUuid > 0)
					iconFile = new File(iconDir + "/icon_" + asset.kbpUuid + ".png");

				String iconDesc = defaultDesc;
				if (iconFile != null && iconFile.exists())
				{
					icon.setImageURI(Uri.parse(iconFile.toString()));
					if (asset.kbp != null)
						iconDesc = asset.kbp.label;
				}
				else
					icon.setImageResource(R.drawable.icon_unknown);

				icon.setContentDescription(iconDesc);
			}
				
			if (nameTv != null)
				nameTv.setText(asset.name);
			// An identifier that is blank after trimming hides the line, so the row takes no space
			// for it.
			if (!asset.assetIdentifier.trim().equals("")){
				contentTv.setVisibility(View.VISIBLE);
				contentTv.setText(asset.assetIdentifier);
			}
			else{
				contentTv.setVisibility(View.GONE);
				contentTv.setText("");
			}
		}
		else
		{
			if (icon != null)
			{
				icon.setImageResource(R.drawable.icon_unknown);
				icon.setContentDescription(defaultDesc);
			}
			if (nameTv != null)
				nameTv.setText("");
		}

		return convertView;
	}
	
	public static interface DetailClickListener
	{
		public void onAssetDetailClick(int position);
	}

}
