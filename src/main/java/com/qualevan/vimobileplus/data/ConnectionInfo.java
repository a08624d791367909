/*
 * Holds the settings for reaching one device: a name, a primary address with data and command
 * ports, a separate WAN address with its own port pair, and login credentials. Addresses and ports
 * are fixed at construction, while the ID, name, user name and password can be replaced
 * afterwards. ConnectionInfoDao reads every field when persisting an instance and rebuilds
 * instances from database rows.
 */
package com.qualevan.vimobileplus.data;

import java.io.Serializable;

/**
 * Device connection information.
 */
public class ConnectionInfo implements Serializable {
	/**
	 * Database row ID; zero or negative means not yet stored, which makes ConnectionInfoDao.save
	 * insert a new row.
	 */
	private int mID;
	private String mName;
	private final String mAddress;
	private final int mDataPort;
	private final int mCommandPort;
	private final String mWanAddress;
	private final int mWanDataPort;
	private final int mWanCommandPort;
	private String mUserName;
	private String mPassword;
	
	public ConnectionInfo(int id, String name, String address, int dataPort,
			int commandPort, String wanAddress, int wanDataPort,
			int wanCommandPort, String user, String password) {
		mID = id;
		mName = name;
		mAddress = address;
		mDataPort = dataPort;
		mCommandPort = commandPort;
		mWanAddress = wanAddress;
		mWanDataPort = wanDataPort;
		mWanCommandPort = wanCommandPort;
		mUserName = user;
		mPassword = password;
	}
	
	public int getID() {
		return mID;
	}
	
	public void setID(int id) {
		mID = id;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	// Overridden by ConnectionInfoEx to provide the server name
	public String getName() {
		return mName;
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public int getDataPort() {
		return mDataPort;
	}
	
	public int getCommandPort() {
		return mCommandPort;
	}
	
	public String getWanAddress() {
		return mWanAddress;
	}
	
	public int getWanDataPort() {
		return mWanDataPort;
	}
	
	public int getWanCommandPort() {
		return mWanCommandPort;
	}
	
	public String getUserName() {
		return mUserName;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public void setUserName(String user) {
		mUserName = user;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
}
