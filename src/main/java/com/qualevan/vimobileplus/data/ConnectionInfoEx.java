/*
 * Adds a server name that takes the place of the connection name in both getName and setName. The
 * name given to the superclass is stored but never returned, and ConnectionInfoDao saves whatever
 * getName returns.
 */
package com.qualevan.vimobileplus.data;

public class ConnectionInfoEx extends ConnectionInfo {
	private static final long serialVersionUID = 1L;
	private String mServerName;
	
	public ConnectionInfoEx(int id, String name, String address, int dataPort,
			int commandPort, String wanAddress, int wanDataPort,
			int wanCommandPort, String user, String password, String serverName) {
		super(id, name, address, dataPort, commandPort, wanAddress, wanDataPort, wanCommandPort, user, password);
		if (serverName != null) {
			mServerName = serverName;
		}
	}
	
	@Override
	public String getName() {
		return mServerName;
	}
	
	@Override
	public void setName(String name) {
		mServerName = name;
	}
}
