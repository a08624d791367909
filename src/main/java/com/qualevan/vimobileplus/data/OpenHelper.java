/*
 * Opens the app's SQLite database named by DataConstants.DATABASE_NAME at version
 * DataLoaderImpl.DATABASE_VERSION, using the default cursor factory. Creating the database and
 * upgrading it from an older version are both handed entirely to ConnectionInfoTable.
 */
package com.qualevan.vimobileplus.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OpenHelper extends SQLiteOpenHelper {

    public OpenHelper(Context context) {
        super(context, DataConstants.DATABASE_NAME, null, DataLoaderImpl.DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ConnectionInfoTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ConnectionInfoTable.onUpgrade(db, oldVersion, newVersion);
    }
}
