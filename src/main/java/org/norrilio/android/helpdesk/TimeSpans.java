/*
 * Builds the preset time-span choices in seconds once and caches them. The presets run from minus
 * 20 minutes to plus 2 hours, each labelled by HelpdeskUtil.formatTimeSpan, except 0, which is
 * labelled "None".
 */
package org.norrilio.android.helpdesk;

import android.content.Context;

import java.util.ArrayList;

public class TimeSpans {
    static ArrayList<ListItem> spanCache = null;

    /**
     * The labels are formatted with the first caller's context and then reused, so they stay in
     * the language that was active at that first call.
     */
    public static ArrayList<ListItem> getSpans(Context ctx) {
        if (spanCache == null) {
            int[] spans = {
                            -20*60,
                            -15*60,
                            -10*60,
                            -5*60,
                            0,
                            5*60,
                            10*60,
                            15*60,
                            20*60,
                            25*60,
                            30*60,
                            35*60,
                            40*60,
                            60*60,
                            2*60*60 };
            ArrayList<ListItem> spanList = new ArrayList<ListItem>(spans.length);

            for (int v : spans) {
                if (v == 0) {
                    spanList.add(new ListItem(0, "None"));
                } else {
                    spanList.add(new ListItem(v, HelpdeskUtil.formatTimeSpan(ctx, v)));
                }
            }

            spanCache = spanList;
        }

        return spanCache;
    }

    /**
     * Index 4 is the 0 entry of the preset array, so the default selection is "None".
     */
    public static int getDefaultIndex() {
        return 4;
    }
}
