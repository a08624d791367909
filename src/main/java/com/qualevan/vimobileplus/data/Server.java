/*
 * Holds one server's identity, passed to EnterpriseObject, with its connection handles and the
 * latest status figures: version, CPU, memory, disk, serial number and license counts. One
 * constructor starts from a ConnectionInfo and leaves every status figure at its default. The
 * other takes the status figures and leaves both connection fields null. All getters and setters
 * are synchronized on the instance, so threads that update and read the figures see one another's
 * writes.
 */
package com.qualevan.vimobileplus.data;

import java.util.Random;

public class Server extends EnterpriseObject {
	
	private ServerConnection mServerConnection;		// Server connection info
	private ConnectionInfo mConnectionInfo;			// Connection info seeded at beginning to allow connections
	private String mVersion;						// Server version #
	private double mCpuUsage;						// Current CPU %
	private long mMemUsage;							// Current memory usage
	private long mMemTotal;							// Current memory total
	private long mDiskSpace;						// Current disk space
	private String mSerialNumber;
	private int mMaxLicenses;						// Maximum license for server
	private int mAvailableLicenses;					// Available license for server

	public Server(ConnectionInfo connectionInfo) {
		// nextInt(MAX_VALUE-1) yields 0 to MAX_VALUE-2, and the +1 shifts this to 1 to
		// MAX_VALUE-1, so the generated ID is always positive and never zero.
		super(new Random().nextInt(Integer.MAX_VALUE-1)+1, connectionInfo.getName());

		mConnectionInfo = connectionInfo;
	}
	
	/**
	 * Neither the ConnectionInfo nor the ServerConnection is set here, so both getters return null
	 * until their setters are called.
	 */
	public Server(int serverID, String serverName, String version, int licenses, int availableLicenses,
			double cpuPercent, long memUsage, long memTotal, long diskSpace, String serialNumber){
		super(serverID, serverName);
		
		mVersion = version;
		mMaxLicenses = licenses;
		mAvailableLicenses = availableLicenses;
		mCpuUsage = cpuPercent;
		mMemUsage = memUsage;
		mMemTotal = memTotal;
		mDiskSpace = diskSpace;
		mSerialNumber = serialNumber;
	}
	
	/**
	 * Synchronized with setConnection, so a reader sees the most recently set connection.
	 */
	public synchronized ServerConnection getConnection(){
		return mServerConnection;
	}
	
	public synchronized void setConnection(ServerConnection connection){
		mServerConnection = connection;
	}
	
	public synchronized String getVersion(){
		return mVersion;
	}
	
	public synchronized void setVersion(String version){
		mVersion = version;
	}
	
	public synchronized ConnectionInfo getConnectionInfo(){
		return mConnectionInfo;
	}
	
	public synchronized void setConnectionInfo(ConnectionInfo connectionInfo){
		mConnectionInfo = connectionInfo;
	}
	
	public synchronized double getCpuUsage(){
		return mCpuUsage;
	}
	
	public synchronized void setCpuUsage(double cpuUsage){
		mCpuUsage = cpuUsage;
	}
	
	public synchronized long getMemTotal(){
		return mMemTotal;
	}
	
	public synchronized void setMemTotal(long memTotal){
		mMemTotal = memTotal;
	}
	
	public synchronized long getMemUsage(){
		return mMemUsage;
	}
	
	public synchronized void setMemUsage(long memUsage){
		mMemUsage = memUsage;
	}
	
	public synchronized long getLicenseCount(){
		return mMemUsage;
	}
	
	public synchronized int getAvailableLicenses(){
		return mAvailableLicenses;
	}
	
	public synchronized void setAvailableLicenses(int availableLicenses){
		mAvailableLicenses = availableLicenses;
	}
	
	public synchronized int getMaxLicenses(){
		return mMaxLicenses;
	}
	
	public synchronized void setMaxLicenses(int maxLicenses){
		mMaxLicenses = maxLicenses;
	}
	
	public synchronized long getDiskSpace(){
		return mDiskSpace;
	}
	
	public synchronized void setDiskSpace(long diskSpace){
		mDiskSpace = diskSpace;
	}

	public synchronized String getSerialNumber(){
		return mSerialNumber;
	}
	
	/**
	 * setConnection must first have been given a non-null connection. Any type other than
	 * CONNECTION_TYPE_NONE counts as connected.
	 */
	public boolean isConnected(){
		return getConnection().getConnectionType() != ServerConnection.CONNECTION_TYPE_NONE;
	}
}
