package com.qualevan.vimobileplus.data;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Random;

public class ServerConnection implements Serializable {
	private static final String TAG = ServerConnection.class.getSimpleName();

	/**
	 * CONNECTION_TYPE_NONE is the value Server.isConnected() tests against.
	 */
	public static final int CONNECTION_TYPE_NONE 	= 0;
	public static final int CONNECTION_TYPE_LAN 	= 1;
	public static final int CONNECTION_TYPE_WAN 	= 2;
	
	private final String mAddress;					// IP Address web ports use (string only)
	private final int mDataPort;					// Port used for Data Stream
	private final int mCommandPort;					// Port used for command stream
	private final String mUserName;					// User name for connection
	private final String mPassword;					// User's password for connection
	private final int mSessionID;					// Session ID
	private final int mSecondarySessionID;			// Secondary Session ID
	private final int mConnectionType;				// Server connection type
	private InetSocketAddress mDataAddr;			// Network pre-initialized address for data stream
	private InetSocketAddress mCommandAddr;			// Network pre-initialized command address
	
	/**
	 * Constructor
	 * 
	 * @param serverAddr
	 * 		Address used to access the VMSA Data Server
	 * @param dataPort
	 * 		Port used to read/write data to the VMSA server
	 * @param commandPort
	 * 		Port used to send commands to the VMSA server
	 * @param userName
	 * 		Name of the connecting user to the VMSA server
	 * @param password
	 * 		User's password to use in authorizing
	 * @param connectionType
	 * 		ServerConnection type being used
	 */
	public ServerConnection(String serverAddr, int dataPort, int commandPort,String userName,
							String password, int connectionType){

		mAddress = serverAddr;
		mDataPort = dataPort;
		mCommandPort = commandPort;
		mUserName = userName;
		mPassword = password;
		// Each session ID uses its own Random and lies in 1..Integer.MAX_VALUE-1, so it is never
		// 0. The two IDs are drawn independently and may match.
		mSessionID = new Random().nextInt(Integer.MAX_VALUE-1)+1;
		mSecondarySessionID = new Random().nextInt(Integer.MAX_VALUE-1)+1;
		mConnectionType = connectionType;
	}
	
	/**
	 * 
	 * @return Returns the address used to access the server
	 */
	public String getAddress(){
		return mAddress;
	}
	
	/**
	 * 
	 * @return Returns the data port in use for the VMSA server
	 */
	public int getDataPort(){
		return mDataPort;
	}
	
	/**
	 * 
	 * @return Returns the command port in use
	 */
	public int getCommandPort(){
		return mCommandPort;
	}
	
	/**
	 * 
	 * @return Returns the Session ID that references the server connection
	 */
	public int getSessionID(){
		return mSessionID;
	}

	/**
	 *
	 * @return Returns the secondary Session ID that references the server connection
	 */
	public int getSecondarySessionID(){
		return mSecondarySessionID;
	}
	
	/**
	 * 
	 * @return Returns the user's name of the current connection
	 */
	public String getUserName(){
		return mUserName;
	}
	
	/**
	 * 
	 * @return Returns the password of the current connection
	 */
	public String getPassword(){
		return mPassword;
	}
	
	/**
	 * 
	 * @return Returns the type of connection to the server
	 */
	public int getConnectionType(){
		return mConnectionType;
	}
	
	/**
	 * 
	 * @return Returns the socket address used in making the connection with the server
	 */
	public InetSocketAddress getDataSocketAddress(){
		if (mDataAddr == null){	
			mDataAddr = new InetSocketAddress(mAddress, mDataPort);
		}
		return mDataAddr;
	}
	
	/**
	 * 
	 * @return Returns the command socket address
	 */
	public InetSocketAddress getCommandSocketAddress(){
		if (mCommandAddr == null){	
			mCommandAddr = new InetSocketAddress(mAddress, mCommandPort);
		}
		return mCommandAddr;
	}
	
}
