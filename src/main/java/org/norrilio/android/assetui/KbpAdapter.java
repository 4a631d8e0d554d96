/*
 * Fills the rows of the kbp picker list. Each row shows an entry's label and an icon file named
 * after its kbpuuid, falling back to a built-in icon, with a background that separates leaves from
 * folders.
 */
package org.norrilio.android.assetui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.norrilio.android.AppSettings;
import org.norrilio.android.KbpEntry;
import org.norrilio.android.R;

public class KbpAdapter extends
        ArrayAdapter<KbpEntry> {


    public KbpAdapter(Context ctx) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(ctx, 0);
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View itemView, ViewGroup parent) {
        KbpEntry entry = getItem(position);

        // Inflate a new row when there is no view to recycle.
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            itemView = inflater.inflate(R.layout.selectkbp_item, parent, false);
        }

        TextView tv = (TextView)itemView.findViewById(R.id.kbp_name);
        ImageView iv = (ImageView) itemView.findViewById(R.id.kbp_icon);

        if (entry != null) {
            // Leaf rows get the button background and folder rows the white one, using the isLeaf
            // flag that the list's loader sets.
            itemView.setBackgroundResource(entry.isLeaf ? R.color.button_background : R.color.white_background);
            if (iv != null) {
                AppSettings appSettings = AppSettings.getInstance(getContext());
                // Example: kbpuuid 42 looks for icon_42.png inside the icons directory. A missing
                // file shows the unknown icon.
                File iconFile = new File(appSettings.getIconsDir() + "/icon_" + entry.kbpuuid + ".png");
                if (iconFile.exists()) {
                    iv.setImageURI(Uri.parse(iconFile.toString()));
                }else{
                    iv.setImageResource(R.drawable.icon_unknown);
                }
            }
            if (tv != null) {
                tv.setText(entry.label);
            }
        } else {
            // A null entry resets every part of the row, so a recycled view does not keep an
            // earlier row's background, icon or text.
            itemView.setBackgroundResource(R.color.white_background);
            if (iv != null) {
                iv.setImageResource(R.drawable.icon_unknown);
            }
            if (tv != null) {
                tv.setText("");
            }
        }

        return itemView;
    }
}
