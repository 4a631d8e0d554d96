/*
 * Helpers for the helpdesk screens. They derive a stable color and initials from a name, pick
 * black or white text for a background, format signed durations, parse a cost, and tint a view
 * tree. colorFor and initialsOf store results in lazily created static maps keyed by the trimmed,
 * upper-cased input, so inputs that differ only in outer spacing or case share one entry.
 */
package org.norrilio.android.helpdesk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.norrilio.android.R;

public class HelpdeskUtil {
    private static Pattern whitespace = Pattern.compile("\\p{Space}+");

    private static transient HashMap<String, Integer> colorCache = null;

    /**
     * Null or blank input gives gray. Otherwise the CRC32 of the key picks a hue at saturation 0.8
     * and value 1, so within a process the same name keeps the same color.
     */
    public static int colorFor(String value) {
        if (value == null) {
            return Color.GRAY;
        }
        String key = value.trim().toUpperCase();
        if (key.isEmpty()) {
            return Color.GRAY;
        }

        if (colorCache == null) {
            colorCache = new HashMap<String, Integer>();
        }

        Integer cache = colorCache.get(key);
        if (cache != null) {
            return cache.intValue();
        }

        Checksum crc = new CRC32();
        crc.update(key.getBytes());
        // Example: if the low 16 bits are 32768, the fraction is 32768 / 65536 = 0.5, and 0.5 ×
        // 366 gives a hue of 183. Products above 360 are clamped to 360.
        long crcDigest = crc.getValue();

        // hue is taken from the lower 16 bits of the checksum, clamped to 0-360
        float h = (float)Math.max(Math.min((crcDigest / 65536.0 % 1) * 366.0, 360.0), 0.0);
        float s = 0.8f; // a bit less than full saturation
        float v = 1.0f; //full value
        float[] hsv = { h, s, v };

        Integer color = Color.HSVToColor(hsv);
        colorCache.put(key, color);
        return color.intValue();
    }

    private static transient HashMap<String, String> initialsCache = null;

    /**
     * Takes the first letter of the first word and of the last word. "red green blue" gives "RB",
     * a single word gives one letter, and a blank name gives an empty string, which is also
     * cached.
     */
    public static String initialsOf(String name) {
        if (name == null) {
            return "";
        }

        String key = name.trim().toUpperCase();
        if (key == null) {
            return "";
        }

        if (initialsCache == null) {
            initialsCache = new HashMap<String, String>();
        }

        String value = initialsCache.get(key);
        if (value != null) {
            return value;
        }

        // Splitting the trimmed key on whitespace runs yields no inner empty parts, and the loops
        // below also skip any empty piece.
        String[] n = whitespace.split(key);

        String firstName = null;
        String lastName = null;

        int i = 0;

        while (i < n.length) {
            if (!n[i].isEmpty()) {
                firstName = n[i];
                i++;
                break;
            }
            i++;
        }

        while (i < n.length) {
            if (!n[i].isEmpty()) {
                lastName = n[i];
            }
            i++;
        }

        value = "";
        if (firstName != null) {
            if (lastName == null) {
                value = firstName.substring(0, 1);
            } else {
                value = firstName.substring(0, 1) + lastName.substring(0, 1);
            }
        }

        initialsCache.put(key, value);
        return value;
    }

    /**
     * Weights red, green and blue by 0.2126, 0.7152 and 0.0722 on the raw channel values, and
     * returns black text above half brightness. Pure green scores 0.7152 and gets black; pure blue
     * scores 0.0722 and gets white.
     */
    public static int contrastColor(int color) {
        double luminance = Color.red(color) / 255.0 * 0.2126 +
                Color.green(color) / 255.0 * 0.7152 +
                Color.blue(color) / 255.0 * 0.0722;
        return (luminance > 0.5 ? Color.BLACK : Color.WHITE);
    }

    /**
     * The sign is taken off first; seconds are then cut down to whole minutes and split into hours
     * and minutes. For example, -5400 gives the negative hours-and-minutes string with 1 and 30,
     * and 7200 gives the positive hours string with 2. An input under a minute, such as -45, gives
     * a zero-minute string that keeps its sign.
     */
    public static String formatTimeSpan(Context context, int seconds) {
        if (seconds == 0) {
            return context.getString(R.string.helpdesk_timespent_pos_min, 0);
        }

        boolean negative = false;
        if (seconds < 0) {
            negative = true;
            seconds = -seconds;
        }
        seconds /= 60;

        int mins = seconds % 60;
        seconds /= 60;

        int hrs = seconds;

        if (hrs != 0) {
            if (mins != 0) {
                return context.getString((negative ? R.string.helpdesk_timespent_neg_hrmin : R.string.helpdesk_timespent_pos_hrmin), hrs, mins);
            } else {
                return context.getString((negative ? R.string.helpdesk_timespent_neg_hr : R.string.helpdesk_timespent_pos_hr), hrs);
            }
        }
        return context.getString((negative ? R.string.helpdesk_timespent_neg_min : R.string.helpdesk_timespent_pos_min), mins);
    }

    /**
     * An empty string counts as zero. Other non-decimal text throws NumberFormatException.
     */
    public static boolean isNonZero(String value) {
        if (value.isEmpty()) {
            return false;
        }
        return (Integer.parseInt(value, 10) != 0);
    }

    /**
     * The cost typed into the field, with a comma decimal mark read as a point. Any other amount
     * that is not a number gives null and shows the error on the field.
     */
    public static Double parseCost(TextView field, String amountString) {
        try {
            // Only commas are converted, so "1,5" gives 1.5. "1,000.5" becomes "1.000.5" and fails
            // with the error shown on the field.
            return Double.parseDouble(amountString.replace(',', '.'));
        } catch (NumberFormatException ex) {
            field.setError(field.getContext().getString(R.string.helpdesk_error_cost_invalid));
            return null;
        }
    }

    /**
     * Walks the whole tree with an explicit stack. Every TextView descendant, including subclasses
     * such as Button, gets the contrast color for bgColor; only the root gets the background
     * color.
     */
    public static void tintGroup(ViewGroup root, int bgColor) {
        if (root == null) {
            return;
        }
        root.setBackgroundColor(bgColor);
        final int fgColor = contrastColor(bgColor);

        Stack<ViewGroup> pending = new Stack<ViewGroup>();
        pending.push(root);

        while (!pending.empty()) {
            ViewGroup parent = pending.pop();

            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);

                if (child instanceof ViewGroup) {
                    pending.push((ViewGroup)child);
                }

                if (child instanceof TextView) {
                    ((TextView)child).setTextColor(fgColor);
                }
            }
        }
    }
}
