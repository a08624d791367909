/*
 * Static helpers with no shared state, each used on its own: a modal OK dialog, a 32-bit byte
 * swap, dp-to-pixel and action bar measurements, action bar title and background, dotted version
 * comparison, locale-aware date, time and hour labels, and the app's version label. The private
 * constructor keeps the class from being instantiated.
 */
package com.qualevan.vimobileplus;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Small helpers shared by the screens: dialogs, action bar, version labels, localized dates and
 * the little-endian conversion used on the wire.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Shows a modal dialog with one OK button. The listener, which may be null, runs on OK.
     */
    public static void MessageBox(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
        // Not cancelable, so neither back nor a touch outside closes it; only OK dismisses the
        // dialog, and onOk runs then when it is given.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    /**
     * Swaps the byte order of a 32-bit value. Putting the result into a big-endian buffer writes
     * the value little-endian, as the server expects.
     */
    public static int bigToLittleEndian(int value) {
        // Example: 0x01020304 becomes 0x04030201.
        return Integer.reverseBytes(value);
    }

    public static int convertDpToPixels(Context context, int dp) {
        // Density is the dp-to-pixel scale: at density 1.5, 10 dp gives 15 px, and 3 dp gives 4.5,
        // which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * @return the theme's action bar height in pixels, or 0 if the theme has none
     */
    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        // resolveAttribute returns false when the theme lacks actionBarSize; true as its last
        // argument follows references down to the final dimension.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static CharSequence getActionBarTitle(Activity activity) {
        ActionBar bar = activity.getActionBar();
        // A missing bar or an empty bar title falls back to the activity's own title.
        if (bar != null && !TextUtils.isEmpty(bar.getTitle())) {
            return bar.getTitle();
        }
        return activity.getTitle();
    }

    /**
     * Sets the action bar's background. The title is only a fallback for a bar that shows none,
     * so screens that set their own title (a server or camera name, a cell name) keep it.
     */
    public static void initActionBar(ActionBar bar, Drawable background, String title) {
        if (bar == null) {
            return;
        }
        bar.setBackgroundDrawable(background);
        if (TextUtils.isEmpty(bar.getTitle())) {
            bar.setTitle(title);
        }
    }

    /**
     * Compares dotted versions number by number: "5.5.20.4" is at least "5.5.14.1", "5.5.3" is
     * not at least "5.5.14". Missing parts count as 0 and non-digits are ignored. An unknown
     * (null) version counts as old.
     */
    public static boolean isAtLeastVersion(String version, String minimum) {
        if (version == null) {
            return false;
        }
        String[] have = version.split("\\.");
        String[] need = minimum.split("\\.");
        // Walks to the longer of the two part lists, and the first unequal part decides. Example:
        // 5.5.3 against 5.5.14 compares 5=5, 5=5, then 3<14, so false; 5.5 against 5.5.0 pads a 0,
        // ends equal, and gives true.
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            long a = i < have.length ? versionPart(have[i]) : 0;
            long b = i < need.length ? versionPart(need[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }

    private static long versionPart(String part) {
        // Every non-digit is stripped before parsing, so 20b reads as 20 and a part with no digits
        // reads as 0.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static String getLocalizedDate(Context context, Date date) {
        return DateFormat.getMediumDateFormat(context).format(date);
    }

    public static String getLocalizedTime(Context context, Date date) {
        return DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * @return the 24 hour labels, indexed by HOUR_OF_DAY, in the device's 12 or 24 hour style
     */
    public static String[] getLocalizedHourArray(Context context) {
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        Calendar cal = Calendar.getInstance();
        // clear() zeroes every field, so the labels differ only in their hour and all show minute
        // 0.
        cal.clear();
        String[] hours = new String[24];
        for (int i = 0; i < 24; i++) {
            cal.set(Calendar.HOUR_OF_DAY, i);
            hours[i] = format.format(cal.getTime());
        }
        return hours;
    }

    /**
     * Writes the label followed by the app's version name into the text view.
     */
    public static void setAppVersion(Context context, TextView tv, String label) {
        if (tv == null) {
            return;
        }
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // An empty or null label gives the bare version name.
            tv.setText(TextUtils.isEmpty(label) ? version : label + " " + version);
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info, only the label is shown.
            tv.setText(label);
        }
    }
}
