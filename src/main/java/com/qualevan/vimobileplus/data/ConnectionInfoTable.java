/*
 * Defines the schema of the connection table and creates or migrates it. onCreate builds the full
 * current table, while onUpgrade replays one step per version between the old and new version
 * numbers. An upgrade from 1 to 2 therefore adds the name column that new installs already get
 * from onCreate.
 */
package com.qualevan.vimobileplus.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class ConnectionInfoTable {
	public static final String TABLE_NAME = "connection";

    /**
     * Column names used by ConnectionInfoDao; _ID comes from BaseColumns.
     */
    public static class ConnectionColumns implements BaseColumns {
    	public static final String NAME = "connection_name";
        public static final String IP = "ip";
        public static final String DATA_PORT = "data_port";
        public static final String CMD_PORT = "cmd_port";
        public static final String WAN_IP = "wan_ip";
        public static final String WAN_DATA_PORT = "wan_data_port";
        public static final String WAN_CMD_PORT = "wan_cmd_port";
        public static final String USER_NAME = "user";
        public static final String PASSWORD = "password";
    }

    public static void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                            + ConnectionColumns._ID + " INTEGER PRIMARY KEY, "
                            + ConnectionColumns.NAME + " TEXT, " 
                            + ConnectionColumns.IP + " TEXT, " 
                            + ConnectionColumns.DATA_PORT + " INTEGER, " 
                            + ConnectionColumns.CMD_PORT + " INTEGER, "
                            + ConnectionColumns.WAN_IP + " TEXT, " 
                            + ConnectionColumns.WAN_DATA_PORT + " INTEGER, " 
                            + ConnectionColumns.WAN_CMD_PORT + " INTEGER, "
                            + ConnectionColumns.USER_NAME + " TEXT, "
                            + ConnectionColumns.PASSWORD + " TEXT);");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
                    int newVersion) {
            // Starts at oldVersion + 1, so each migration step runs once and only for versions the
            // stored database has not reached. Versions with no case do nothing.
            for (int version = oldVersion + 1; version <= newVersion; version++) {
                    switch (version) {
                    case 2:
                    	try {
                    		// A failure here, for example a column that already exists, is
                    		// swallowed so the upgrade continues.
                    		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ConnectionColumns.NAME + " TEXT");
                    	} catch (Exception ex) {
                    		// Ignore
                    	}
                    	break;
                    }
            }
    }
}
