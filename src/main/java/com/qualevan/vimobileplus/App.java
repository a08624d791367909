/*
 * Holds process-wide static state used across the app: a DataManager that starts with seven empty
 * lists and can be replaced as a whole, and a BitmapMemCache that exists only after initMemCache
 * runs. It also defines shared intent extra keys, a request code and version strings. getMemCache
 * returns null until initMemCache has been called once.
 */
package com.qualevan.vimobileplus;

import android.app.Application;
import android.content.Context;

import com.qualevan.vimobileplus.data.DataManager;

import java.util.ArrayList;

public class App extends Application {
    public final static String MIN_VERSION = "5.5.14.1";
    public final static String RECOMMENDED_VERSION = "5.5.20.4";
    public static final int INTENT_MISSING_OR_UNDEFINED = -1;
    public final static String INTENT_EXTRA_SELECTED_DATE = "SELECTED_DATE";
    public static final String INTENT_EXTRA_ENTERPRISE_ID = "ENTERPRISE_ID";
    public static final String INTENT_EXTRA_DOOR_ID = "DOOR_ID";
    public static final String INTENT_EXTRA_LOG_TYPE = "LOG_TYPE";
    public static final String INTENT_EXTRA_BYPASS_LOGIN = "BYPASS_LOGIN";
    public static final int INTENT_REQUEST_SELECTED_DATE = 1;
    /**
     * Every caller of getDataManager shares this one instance until setDataManager swaps in
     * another.
     */
    private static DataManager mDataManager = new DataManager(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
            new ArrayList<>(), new ArrayList<>(),  new ArrayList<>(), new ArrayList<>());
    private static BitmapMemCache mCache;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static DataManager getDataManager() {
        return mDataManager;
    }

    public static void setDataManager(DataManager dm) {
        mDataManager = dm;
    }

    public static BitmapMemCache getMemCache()
    {
         return mCache;
    }

    /**
     * Only the first call creates the cache, so later calls with a different Context keep the
     * existing cache.
     */
    public static void initMemCache(Context context) {
        if (mCache == null) {
            mCache = new BitmapMemCache(context);
        }
    }
}
