/*
 * Stores ConnectionInfo objects as rows of the connection table. save chooses between inserting
 * and updating from the object's ID and whether a row with that ID exists. Inserts go through one
 * statement compiled in the constructor and reused with fresh bindings, while updates and deletes
 * match on the _ID column. get and getAll both read the columns in one fixed order that
 * buildConnectionFromCursor relies on by position.
 */
package com.qualevan.vimobileplus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class ConnectionInfoDao implements Dao<ConnectionInfo> {
	/**
	 * The nine placeholders are filled by position in insert, so the column order here and the
	 * bind indices 1 to 9 must change together.
	 */
	private static final String INSERT = "insert into "
		+ ConnectionInfoTable.TABLE_NAME 
		+ " (" 
		+ ConnectionInfoTable.ConnectionColumns.NAME + ", " 
		+ ConnectionInfoTable.ConnectionColumns.IP + ", "
		+ ConnectionInfoTable.ConnectionColumns.DATA_PORT + ", "
		+ ConnectionInfoTable.ConnectionColumns.CMD_PORT + ", "
		+ ConnectionInfoTable.ConnectionColumns.WAN_IP + ", "
		+ ConnectionInfoTable.ConnectionColumns.WAN_DATA_PORT + ", "
		+ ConnectionInfoTable.ConnectionColumns.WAN_CMD_PORT + ", "
		+ ConnectionInfoTable.ConnectionColumns.USER_NAME + ", "
		+ ConnectionInfoTable.ConnectionColumns.PASSWORD + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String COMMA = ", ";
    
	private SQLiteDatabase mDatabase;
	private SQLiteStatement mInsertStatement;
	
	public ConnectionInfoDao(SQLiteDatabase db) {
		mDatabase = db;
		// Compiled once against the database passed in, so this DAO is tied to that database and
		// must not be used after it is closed.
		mInsertStatement = mDatabase.compileStatement(INSERT);
	}
	
	@Override
	public int save(ConnectionInfo data) {
		int id = data.getID();
		
		// A positive ID with no matching row is also inserted. The returned ID is then the new row
		// ID rather than the one the object carried, and the object's own ID is not changed here.
		if ((id <= 0) || (get(id) == null)) {
			id = insert(data);
		} else {
			update(data);
		}
		
		return id;
	}
	
	private int insert(ConnectionInfo data) {
		// Clears the values left from the previous insert, since the statement is shared across
		// calls.
		mInsertStatement.clearBindings();
		// bindString rejects null, so the name, both addresses, the user name and the password
		// must all be non-null to insert.
		mInsertStatement.bindString(1, data.getName());
		mInsertStatement.bindString(2, data.getAddress());
		mInsertStatement.bindLong(3, data.getDataPort());
		mInsertStatement.bindLong(4, data.getCommandPort());
		mInsertStatement.bindString(5, data.getWanAddress());
		mInsertStatement.bindLong(6, data.getWanDataPort());
		mInsertStatement.bindLong(7, data.getWanCommandPort());
		mInsertStatement.bindString(8, data.getUserName());
		mInsertStatement.bindString(9, data.getPassword());
		
		// executeInsert returns the new row ID, or -1 if the insert failed, and save passes that
		// value on.
		final long id = mInsertStatement.executeInsert();
		
		return (int)id;
	}
	
	private int update(ConnectionInfo data) {
		ContentValues values = new ContentValues();
		values.put(ConnectionInfoTable.ConnectionColumns.NAME, data.getName());
	    values.put(ConnectionInfoTable.ConnectionColumns.IP, data.getAddress());
	    values.put(ConnectionInfoTable.ConnectionColumns.DATA_PORT, data.getDataPort());
	    values.put(ConnectionInfoTable.ConnectionColumns.CMD_PORT, data.getCommandPort());
	    values.put(ConnectionInfoTable.ConnectionColumns.WAN_IP, data.getWanAddress());
	    values.put(ConnectionInfoTable.ConnectionColumns.WAN_DATA_PORT, data.getWanDataPort());
	    values.put(ConnectionInfoTable.ConnectionColumns.WAN_CMD_PORT, data.getWanCommandPort());
	    values.put(ConnectionInfoTable.ConnectionColumns.USER_NAME, data.getUserName());
	    values.put(ConnectionInfoTable.ConnectionColumns.PASSWORD, data.getPassword());
	    
	    int count = mDatabase.update(ConnectionInfoTable.TABLE_NAME, 
	    		values,
	    		ConnectionInfoTable.ConnectionColumns._ID + " = ?", 
	    		new String[] { String.valueOf(data.getID()) });
	    
	    // Number of rows matched by ID, normally 0 or 1; save ignores it and returns the ID the
	    // object already had.
	    return count;
	}

	@Override
	public int delete(ConnectionInfo data) {
		int count = 0;
		
		// Objects that were never stored have no row to remove, so they report zero deletions
		// without touching the database.
		if (data.getID() > 0) {
		    count = mDatabase.delete(ConnectionInfoTable.TABLE_NAME, 
		    		ConnectionInfoTable.ConnectionColumns._ID + " = ?", 
		    		new String[] { String.valueOf(data.getID()) });
		} 

		return count;
	}

	@Override
	public ConnectionInfo get(int id) {
		ConnectionInfo data = null;
		String[] columns = { 
				ConnectionInfoTable.ConnectionColumns._ID, 
				ConnectionInfoTable.ConnectionColumns.NAME, 
				ConnectionInfoTable.ConnectionColumns.IP, 
				ConnectionInfoTable.ConnectionColumns.DATA_PORT, 
				ConnectionInfoTable.ConnectionColumns.CMD_PORT, 
				ConnectionInfoTable.ConnectionColumns.WAN_IP, 
				ConnectionInfoTable.ConnectionColumns.WAN_DATA_PORT, 
				ConnectionInfoTable.ConnectionColumns.WAN_CMD_PORT,
				ConnectionInfoTable.ConnectionColumns.USER_NAME,
				ConnectionInfoTable.ConnectionColumns.PASSWORD,};
		String[] params = new String[] { Integer.toString(id) };
		
		// Distinct query limited to one row; returns null when no row has this ID.
		Cursor cursor = mDatabase.query(true, 
				ConnectionInfoTable.TABLE_NAME, 
				columns,
				ConnectionInfoTable.ConnectionColumns._ID + " = ?", 
				params,
				null,
				null,
				null,
				"1");
		if (cursor.moveToFirst()) {
			data = buildConnectionFromCursor(cursor);
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		return data;
	}

	@Override
	public ArrayList<ConnectionInfo> getAll() {
		ArrayList<ConnectionInfo> connectionList = new ArrayList<ConnectionInfo>();
		
		final String[] columns = { 
				ConnectionInfoTable.ConnectionColumns._ID, 
				ConnectionInfoTable.ConnectionColumns.NAME, 
				ConnectionInfoTable.ConnectionColumns.IP, 
				ConnectionInfoTable.ConnectionColumns.DATA_PORT, 
				ConnectionInfoTable.ConnectionColumns.CMD_PORT, 
				ConnectionInfoTable.ConnectionColumns.WAN_IP, 
				ConnectionInfoTable.ConnectionColumns.WAN_DATA_PORT, 
				ConnectionInfoTable.ConnectionColumns.WAN_CMD_PORT,
				ConnectionInfoTable.ConnectionColumns.USER_NAME,
				ConnectionInfoTable.ConnectionColumns.PASSWORD,};
		// Reads every row in ascending _ID order; an empty table yields an empty list, not null.
		final Cursor cursor = mDatabase.query(true, 
				ConnectionInfoTable.TABLE_NAME,
				columns,
				null,
				null,
				null,
				null,
				ConnectionInfoTable.ConnectionColumns._ID,
				null);
		
		if (cursor.moveToFirst()) {
			do {
				final ConnectionInfo conn = buildConnectionFromCursor(cursor);
				if (conn != null) {
					connectionList.add(conn);
				}
			} while (cursor.moveToNext());
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		return connectionList;
	}
	
	/**
	 * Reads the current row by column index 0 to 9, matching the columns arrays in get and getAll;
	 * a null cursor gives null.
	 */
	private ConnectionInfo buildConnectionFromCursor(Cursor cursor) {
		ConnectionInfo conn = null;
		
		if (cursor != null) {
			final int id = (int)cursor.getLong(0);
			final String name = cursor.getString(1);
			final String address = cursor.getString(2);
			final int dataPort = cursor.getInt(3);
			final int commandPort = cursor.getInt(4);
			final String wanAddress = cursor.getString(5);
			final int wanDataPort = cursor.getInt(6);
			final int wanCommandPort = cursor.getInt(7);
			final String userName = cursor.getString(8);
			final String password = cursor.getString(9);
			conn = new ConnectionInfo(id, name, address, 
					dataPort, commandPort, 
					wanAddress, wanDataPort, wanCommandPort,
					userName, password);
		}
		
		return conn;
	}

}
