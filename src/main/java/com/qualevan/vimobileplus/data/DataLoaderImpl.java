/*
 * Implements DataLoader over a writable SQLite database that is opened at construction and handed
 * to a single ConnectionInfoDao. Saves and deletes each run inside a transaction, while reads go
 * straight to the DAO. close releases the database, after which no method should be called.
 */
package com.qualevan.vimobileplus.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DataLoaderImpl implements DataLoader {
	public static final int DATABASE_VERSION = 2;
	
	private static final String TAG = "DataManagerImpl";
	private Context mContext;
	private SQLiteDatabase mDatabase;
	private ConnectionInfoDao mConnectionDao;
	
	/**
	 * An implementation of DataLoader for persisting device data in a SQL 
	 * database.
	 */
	public DataLoaderImpl(Context context) {
		mContext = context;

		final OpenHelper dbHelper = new OpenHelper(mContext);
		mDatabase = dbHelper.getWritableDatabase();
		mConnectionDao = new ConnectionInfoDao(mDatabase);
	}
	
	@Override
	public ConnectionInfo getConnection(int id) {
		return mConnectionDao.get(id);
	}
	
	@Override
	public int saveConnection(ConnectionInfo connection) {
		// Starts as the caller's ID but is replaced by the DAO's result, or by 0 when a database
		// error occurs.
		int deviceID = connection.getID();
		try {
			mDatabase.beginTransaction();
			deviceID = mConnectionDao.save(connection);
			mDatabase.setTransactionSuccessful();
		} catch (SQLException e) {
			deviceID = 0;
		} finally {
			// Without setTransactionSuccessful, endTransaction rolls back, so a failed save leaves
			// nothing written.
			mDatabase.endTransaction();
		}
		
		return deviceID;
	}
	
	@Override
	public boolean deleteConnection(ConnectionInfo connection) {
		// A null connection, or an ID with no matching row, still reports success; only a database
		// error gives false.
		boolean success = true;
		try {
			mDatabase.beginTransaction();
			if (connection != null) {
				mConnectionDao.delete(connection);
			}
			mDatabase.setTransactionSuccessful();
		} catch (SQLException e) {
			success = false;
		} finally {
			mDatabase.endTransaction();
		}
		
		return success;
	}
	
	@Override
	public ArrayList<ConnectionInfo> getConnections() {
		return mConnectionDao.getAll();
	}

	@Override
	public void close() {
		if (mDatabase.isOpen()) {
			mDatabase.close();
		}
	}
}
