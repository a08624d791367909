/*
 * Holds the raw bytes of one reply from the TCP channel, together with any exception raised while
 * getting it, and turns them into app data on demand. Every getter passes this object to a
 * matching XMLParser method. Parsing therefore runs again on each call and nothing is cached here.
 * The constructor keeps both values as given, without checks.
 */
package com.qualevan.vimobileplus.tcpchannel;

import com.qualevan.vimobileplus.data.AlarmLogItem;
import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.ConnectionInfoEx;
import com.qualevan.vimobileplus.data.Door;
import com.qualevan.vimobileplus.data.DoorState;
import com.qualevan.vimobileplus.data.EnterpriseObject;
import com.qualevan.vimobileplus.data.FacilityMap;
import com.qualevan.vimobileplus.data.FacilityMapItem;
import com.qualevan.vimobileplus.data.Layout;
import com.qualevan.vimobileplus.data.PlaybackInfo;
import com.qualevan.vimobileplus.data.PlaybackInfoEx;
import com.qualevan.vimobileplus.data.Server;
import com.qualevan.vimobileplus.data.SystemLogItem;
import com.qualevan.vimobileplus.data.TaskCondition;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class NetworkResponse {
	@SuppressWarnings("unused")
	private static final String TAG = "NetworkResponse";
	
	/**
	 * Decoding always uses UTF-8, not the platform default charset, so the text is the same on
	 * every device.
	 */
	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	/**
	 * May be null. The constructor accepts any mix of a response and an exception.
	 */
	private final byte[] _response;
	private final Exception _ex;
	
	/**
	 * These result codes run from 0 to 3, with -1 set apart from them as the unknown case.
	 */
	public static final int RESPONSE_UNKNOWN = -1;
	public static final int RESPONSE_ERROR = 0;
	public static final int RESPONSE_OK = 1;
	public static final int RESPONSE_DATA = 2;
	public static final int RESPONSE_LOGIN_ERROR = 3;
	
	public NetworkResponse(byte[] response, Exception ex) {
		_response = response;
		_ex = ex;
	}
	
	public Exception getException() {
		return _ex;
	}
	
	/**
	 * Returns the internal array itself, not a copy. Changes made by a caller are seen by every
	 * later parse of this response.
	 */
	public final byte[] getByteArray() {
		return _response;
	}
	
	/**
	 * Builds a new String on each call. A null response makes this throw NullPointerException.
	 */
	public final String getString() {
		return new String(_response, UTF8_CHARSET);
	}
	
	/**
	 * Reparses the reply on every call, so callers that need the code more than once should keep
	 * the result.
	 */
	public int getResultCode() {
		return XMLParser.parseResultCode(this);
	}
	
	public ArrayList<InetSocketAddress> getServerAddresses() {
		return XMLParser.parseServerAddresses(this);
	}
	
	public Server getServerInfo() {
		return XMLParser.parseServerInfo(this);
	}
	
	public ArrayList<Camera> getCameraList(int type) {
		return XMLParser.parseCameraList(this, type);
	}
	
	public ArrayList<Door> getDoorList() {
		return XMLParser.parseDoorList(this);
	}
	
	public ArrayList<Layout> getLayoutList() {
		return XMLParser.parseLayoutList(this);
	}
	
	public ArrayList<FacilityMap> getMapList() {
		return XMLParser.parseMapList(this);
	}
	
	public PlaybackInfo getPlaybackInfo() {
		return XMLParser.parsePlaybackInfo(this);
	}
	
	public PlaybackInfoEx getPlaybackInfoEx() {
		return XMLParser.parsePlaybackInfoEx(this);
	}
	
	public ArrayList<FacilityMapItem> getMapItems() {
		return XMLParser.parseMapItems(this);
	}
	
	public ArrayList<EnterpriseObject> getCameraPresets() {
		return XMLParser.parseCameraPresets(this);
	}
	
	public ArrayList<SystemLogItem> getSystemLog() {
		return XMLParser.parseSystemLog(this);
	}
	
	public ArrayList<AlarmLogItem> getAlarmLog() {
		return XMLParser.parseAlarmLog(this);
	}
	
	/**
	 * The address and port are passed unchanged to the parser along with this response.
	 */
	public ArrayList<ConnectionInfoEx> getSharedServerAddresses(String ipAddress, String port) {
		return XMLParser.parseNetworkAddresses(this, ipAddress, port);
	}
	
	public int getDataChecksum() {
		return XMLParser.parseDataChecksum(this);
	}
	
	public DoorState getDoorState() {
		return XMLParser.parseDoorState(this);
	}
	
	public ArrayList<TaskCondition> getTasks() {
		return XMLParser.parseTaskList(this);
	}
}
