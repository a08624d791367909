/*
 * Static helpers persist small typed values in named SharedPreferences files and store bitmaps as
 * JPEG files in the app's external cache directory. Every preference call resolves the file
 * through the application context in mode 0, so any Context works and the files stay private to
 * the app. Writes use commit and return its result. Bitmap files are named name + "_" + extra, so
 * getBitmap finds an image only with the same pair that was given to putBitmap. Exceptions while
 * writing or reading a bitmap are swallowed and reported as false or null.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class Cache {
    private static final String TAG = "Cache";

    /**
     * The private constructor prevents instances, because every member is static.
     */
    private Cache()
    {

    }

    public static String getString(final Context context, final String name, final String key, final String defValue )
    {
        String rv = defValue;
        SharedPreferences prefs;

        prefs = context.getApplicationContext().getSharedPreferences(name, 0);
        // defValue is returned when the key is absent.
        rv = prefs.getString(key, defValue);

        return rv;
    }

    public static boolean putBoolean(final Context context, final String name, final String key, final boolean newValue)
    {
        boolean rv = true;
        SharedPreferences prefs;

        prefs = context.getApplicationContext().getSharedPreferences(name, 0);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, newValue);
        // commit writes synchronously and returns false if the write to storage failed, which is
        // what the caller receives.
        rv = edit.commit();

        return rv;
    }

    public static boolean putString(final Context context, final String name, final String key, final String newValue)
    {
        boolean rv = true;
        SharedPreferences prefs;

        prefs = context.getApplicationContext().getSharedPreferences(name, 0);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, newValue);
        rv = edit.commit();

        return rv;
    }

    public static boolean putInt(final Context context, final String name, final String key, final int newValue)
    {
        boolean rv = true;
        SharedPreferences prefs;

        prefs = context.getApplicationContext().getSharedPreferences(name, 0);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, newValue);
        rv = edit.commit();

        return rv;
    }

    public static boolean getBoolean(final Context context, final String name, final String key, final boolean defValue)
    {
        boolean rv = defValue;
        SharedPreferences prefs;

        prefs = context.getApplicationContext().getSharedPreferences(name, 0);
        rv = prefs.getBoolean(key, defValue);

        return rv;
    }

    public static int getInt(final Context context, final String name, final String key, final int defValue)
    {
        int rv = defValue;
        SharedPreferences prefs;

        prefs = context.getApplicationContext().getSharedPreferences(name, 0);
        rv = prefs.getInt(key, defValue);

        return rv;
    }

    public static boolean putBitmap(final Context context, final String name, final String extra, final Bitmap bitmap)
    {
        boolean status = false;
        // For example, name "THUMBNAIL_CACHE" and extra "3" give the file "THUMBNAIL_CACHE_3".
        String filename = name + "_" + extra;
        File file = new File(context.getApplicationContext().getExternalCacheDir(), filename);
        // The old image is removed before the new one is written, so if the write throws, no
        // earlier copy remains to be read back.
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 70 is lossy and has no alpha, so a bitmap read back can differ from
            // the one that was saved.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.flush();
            out.close();
            // Reached only when flush and close both finish without an exception.
            status = true;
        } catch (Exception e) {

        }

        return status;
    }

    public static Bitmap getBitmap(final Context context, final String name, final String extra)
    {
        Bitmap bitmap = null;
        String filename = name + "_" + extra;
        try {
            File file = new File(context.getApplicationContext().getExternalCacheDir(), filename);
            // A missing file, or one that decodeFile cannot decode, leaves the result null.
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
        } catch (Exception e) {

        }

        return bitmap;
    }
}
