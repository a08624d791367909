/*
 * Loads a server's tasks, cameras, doors, layouts, facility maps and map items, plus daily system,
 * alarm, video and motion logs, by sending commands over a command channel and keeping the raw
 * response strings in a persistent cache. newInstance must run first: it picks a reachable address
 * through connectToServer and isReachable, and the Server it returns carries the ServerConnection
 * that every loader reads through getConnection. Most getX methods ask their FromCache method,
 * which parses cached XML, and call their FromServer method only when that list comes back empty;
 * the FromServer method then stores the raw response so the next call is served from the cache.
 * Several loaders retry with a raw SQL query when the dedicated command does not return data and
 * the server's version is below SECURE_VERSION.
 */
package com.qualevan.vimobileplus.data;

import android.content.Context;

import com.qualevan.vimobileplus.Cache;
import com.qualevan.vimobileplus.Utils;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;
import com.qualevan.vimobileplus.tcpchannel.NetworkIO;
import com.qualevan.vimobileplus.tcpchannel.NetworkResponse;
import com.qualevan.vimobileplus.tcpchannel.XMLParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Static convenience class for loading server info, preferring 
 * cache, and falling back on reaching out to the actual server.
 *
 */
public class ServerLoader {
	/**
	 * Cache section names used with Cache.getString and Cache.putString. The first six sections
	 * are keyed by server ID, while the motion log section and the sections built from LOG_CACHE
	 * are keyed by year, day of year and camera ID.
	 */
	private static final String TASK_CACHE = "TASK_CACHE";
	private static final String CAMERA_CACHE = "CAMERA_CACHE";
	private static final String DOOR_CACHE = "DOOR_CACHE";
	private static final String LAYOUT_CACHE = "LAYOUT_CACHE";
	private static final String MAPITEM_CACHE = "MAPITEMS_CACHE";
	private static final String MAP_CACHE = "MAP_CACHE";
	private static final String MOTION_LOG_CACHE = "MOTION_LOG";
	/**
	 * Format pattern whose %s is replaced by the log type, so each log type gets its own section;
	 * log type 3, for example, gives "LOG_TYPE_3_CACHE".
	 */
	private static final String LOG_CACHE = "LOG_TYPE_%s_CACHE";
	
	/**
	 * Threshold compared with server.getVersion() through Utils.isAtLeastVersion. Servers below it
	 * get the SQL fallbacks when a dedicated command fails, and only servers at or above it are
	 * queried by getVideoLogFromServer.
	 */
	private static final String SECURE_VERSION = "5.5.0.22";
	
	/**
	 * Determine a connection for the given connection info, then
	 * retrieve the Server object from the server itself if it could
	 * be reached; otherwise a Server built from the connection info
	 * is returned.
	 */
	public static Server newInstance(ConnectionInfo connectionInfo) {
		// Starts from a Server built from the connection info, so a usable object is returned even
		// when no address answers or the info request does not return data.
		Server server = new Server(connectionInfo);
		
		//establish a connection to the server
		ServerConnection sc = connectToServer(connectionInfo);

		//only try and retrieve the actual server object if we were able to connect
		if (sc.getConnectionType() != ServerConnection.CONNECTION_TYPE_NONE) {
			// Asks the server to describe itself over the command socket of whichever connection
			// connectToServer chose, LAN or WAN.
			NetworkResponse response = NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_SERVER_INFO, sc, 0, 0, 0, "", "", ""), sc.getCommandSocketAddress());
			if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
				// Replaces the placeholder with the server's own description; any other result
				// code keeps the Server built from the connection info.
				server = response.getServerInfo();
			}
		}
		
		// Both setters run after the possible replacement, so whichever Server is returned holds
		// the caller's connection info and the chosen connection, which every loader below reads
		// through getConnection.
		server.setConnectionInfo(connectionInfo);
		server.setConnection(sc);
		return server;
	}
	
	/**
	 * Attempt to reach the server, first using the local address, then 
	 * the wan address; if neither answers, a connection of type 0 
	 * (none) on the local address is returned.
	 */
	private static ServerConnection connectToServer(ConnectionInfo ci) {
		// Returns as soon as one probe succeeds. Each probe is a full network round trip, so a
		// server that answers on neither address costs two failed sends before the fallback.
		ServerConnection connection = null;

		//give the connection a type (LAN, WAN, None)
		//test both the local and wan IPs...
		if (isValidAddress(ci.getAddress(), ci.getDataPort(), ci.getCommandPort())) {
			connection = new ServerConnection(ci.getAddress(), ci.getDataPort(), ci.getCommandPort(), ci.getUserName(), ci.getPassword(), ServerConnection.CONNECTION_TYPE_LAN);
			if (isReachable(connection)) {
				return connection;
			}
		}
		if (isValidAddress(ci.getWanAddress(), ci.getWanDataPort(), ci.getWanCommandPort())) {
			connection = new ServerConnection(ci.getWanAddress(), ci.getWanDataPort(), ci.getWanCommandPort(), ci.getUserName(), ci.getPassword(), ServerConnection.CONNECTION_TYPE_WAN);
			if (isReachable(connection)) {
				return connection;
			}
		}
		
		// Falls back to a NONE-typed connection on the LAN address, so callers never get null.
		// newInstance checks this type before sending the info request, but the loaders still send
		// to this LAN address.
		return new ServerConnection(ci.getAddress(), ci.getDataPort(), ci.getCommandPort(), ci.getUserName(), ci.getPassword(), ServerConnection.CONNECTION_TYPE_NONE);
	}
	
	/**
	 * Returns the cached tasks, or loads them from the server if none are cached
	 */
	public static ArrayList<TaskCondition> getTasks(Server server, Context context) {
		// The initial empty list is replaced at once. A server whose data parses to an empty list
		// is asked again on every call, because an empty cached list looks the same as a cache
		// miss.
		ArrayList<TaskCondition> tasks = new ArrayList<TaskCondition>();
		tasks = getTasksFromCache(server, context);
		if (tasks.size() == 0) {
			tasks = getTasksFromServer(server, context);
		}
		return tasks;
	}
	
	/**
	 * Key for each cache object will be serverID
	 */
	public static ArrayList<TaskCondition> getTasksFromCache(Server server, Context context) {
		// The cache key is the server ID as text, so server ID 7 is stored under key "7" in the
		// task section.
		String key = String.valueOf(server.getID());
		ArrayList<TaskCondition> tasks = new ArrayList<TaskCondition>();
		// The "" default makes a missing entry have length 0, which yields the empty list rather
		// than a parse call.
		String taskXml = Cache.getString(context, TASK_CACHE, key, "");
		if (taskXml.length() > 0) {
			return XMLParser.parseTaskData(taskXml);
		}
		return tasks;
	}
	
	public static ArrayList<TaskCondition> getTasksFromServer(Server server, Context context) {
		ArrayList<TaskCondition> tasks = new ArrayList<TaskCondition>();
		CommandChannelCommand command = new CommandChannelCommand(
				CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, 
				CommandChannelCommand.CMD_CODE_GET_TASKS, 
				server.getConnection(), 0, 0, 0, "", "", "");
		// Sends over the command socket of the connection chosen in newInstance, so the Server
		// must have come from newInstance or otherwise have its connection set.
		NetworkResponse response = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
			tasks = response.getTasks();
			// Stores response.getString(), not the parsed list; getTasksFromCache reads it back
			// with XMLParser.parseTaskData. When the result is not data, the cache is left
			// untouched and the empty list is returned.
			Cache.putString(context, TASK_CACHE, String.valueOf(server.getID()), response.getString());
		}
		return tasks;
	}
	
	/**
	 * Cache-first lookup, same pattern as getTasks: the server is asked only when the cache yields
	 * no cameras.
	 */
	public static ArrayList<Camera> getCameras(Server server, Context context) {
		ArrayList<Camera> cameras = new ArrayList<Camera>();
		cameras = getCamerasFromCache(server, context);
		if (cameras.size() == 0) {
			cameras = getCamerasFromServer(server, context);
		}
		return cameras;
	}
	
	public static ArrayList<Camera> getCamerasFromCache(Server server, Context context) {
		String key = String.valueOf(server.getID());
		ArrayList<Camera> cameras = new ArrayList<Camera>();
		String cameraData = Cache.getString(context, CAMERA_CACHE, key, "");
		if (cameraData.length() > 0) {
			// Passes the server ID to the parser, just as getCamerasFromServer passes it to
			// getCameraList, so cameras from either path are tagged with the same server.
			return XMLParser.parseCameraData(cameraData, server.getID());
		}
		return cameras;
	}
	
	public static ArrayList<Camera> getCamerasFromServer(Server server, Context context) {
		ArrayList<Camera> cameras = new ArrayList<Camera>();
		CommandChannelCommand command = new CommandChannelCommand(
				CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, 
				CommandChannelCommand.CMD_CODE_GET_CAMERA_LIST, 
				server.getConnection(), 0, 0, 0, "", "", "");
		NetworkResponse response = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
			cameras = response.getCameraList(server.getID());
			// Caches the raw camera response under this server's ID, overwriting any earlier
			// entry.
			Cache.putString(context, CAMERA_CACHE, String.valueOf(server.getID()), response.getString());
		}
		return cameras;
	}
	
	/**
	 * Cache-first lookup: the server is asked only when the cache yields no doors.
	 */
	public static ArrayList<Door> getDoors(Server server, Context context) {
		ArrayList<Door> doors = new ArrayList<Door>();
		doors = getDoorsFromCache(server, context);
		if (doors.size() == 0) {
			doors = getDoorsFromServer(server, context);
		}
		return doors;
	}
	
	public static ArrayList<Door> getDoorsFromCache(Server server, Context context) {
		String key = String.valueOf(server.getID());
		ArrayList<Door> doors = new ArrayList<Door>();
		String doorData = Cache.getString(context, DOOR_CACHE, key, "");
		if (doorData.length() > 0) {
			return XMLParser.parseDoorData(doorData, server.getID());
		}
		return doors;
	}
	
	public static ArrayList<Door> getDoorsFromServer(Server server, Context context) {
		ArrayList<Door> doors = new ArrayList<Door>();
		CommandChannelCommand command = new CommandChannelCommand(
				CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, 
				CommandChannelCommand.CMD_CODE_GET_PERMITTED_DOOR_ITEMS, 
				server.getConnection(), 0, 0, 0, "", "", "");
		// Only RESPONSE_DATA is treated as success; any other code returns the empty list and
		// writes nothing to the cache.
		NetworkResponse response = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
			
			doors = response.getDoorList();
			Cache.putString(context, DOOR_CACHE, String.valueOf(server.getID()), response.getString());
		}
		return doors;
	}
	
	/**
	 * Both paths return the layouts in ascending priority order, because each of them sorts with
	 * PriorityComparator.
	 */
	public static ArrayList<Layout> getLayouts(Server server, Context context) {
		ArrayList<Layout> layouts = new ArrayList<Layout>();
		layouts = getLayoutsFromCache(server, context);
		if (layouts.size() == 0) {
			layouts = getLayoutsFromServer(server, context);
		}
		return layouts;
	}
	
	public static ArrayList<Layout> getLayoutsFromCache(Server server, Context context) {
		String key = String.valueOf(server.getID());
		ArrayList<Layout> layouts = new ArrayList<Layout>();
		String layoutData = Cache.getString(context, LAYOUT_CACHE, key, "");
		if (layoutData.length() > 0) {
			// parseLayoutData's result is reassigned before sorting, so the sorted list is the one
			// returned.
			layouts = XMLParser.parseLayoutData(layoutData);
			// sorted by priority, as the server's layouts are
			Collections.sort(layouts, new PriorityComparator());
		}
		return layouts;
	}
	
	public static ArrayList<Layout> getLayoutsFromServer(Server server, Context context) {
		ArrayList<Layout> layouts = new ArrayList<Layout>();
		CommandChannelCommand command = new CommandChannelCommand(
				CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, 
				CommandChannelCommand.CMD_CODE_GET_LAYOUTS, 
				server.getConnection(), 
				server.getID(), 
				0, 
				0, 
				"", 
				"", 
				"");
		NetworkResponse response = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
			layouts = response.getLayoutList();
			// The raw response is cached unsorted; the sort runs again each time it is read back.
			Cache.putString(context, LAYOUT_CACHE, String.valueOf(server.getID()), response.getString());
		}
		
		//sort layouts by priority
		Collections.sort(layouts, new PriorityComparator());
		return layouts;
	}
	
	/**
	 * Cache-first lookup: the server is asked only when the cache yields no map items.
	 */
	public static ArrayList<FacilityMapItem> getMapItems(Server server, Context context) {
		ArrayList<FacilityMapItem> items = new ArrayList<FacilityMapItem>();
		items = getMapItemsFromCache(server, context);
		if (items.size() == 0) {
			items = getMapItemsFromServer(server, context);
		}
		return items;
	}
	
	public static ArrayList<FacilityMapItem> getMapItemsFromCache(Server server, Context context) {
		String key = String.valueOf(server.getID());
		ArrayList<FacilityMapItem> mapItems = new ArrayList<FacilityMapItem>();
		String mapItemData = Cache.getString(context, MAPITEM_CACHE, key, "");
		if (mapItemData.length() > 0) {
			// Parsed directly from the cached string; no sort is applied on this path.
			return XMLParser.parseMapItemData(mapItemData);
		}
		return mapItems;
	}
	
	public static ArrayList<FacilityMapItem> getMapItemsFromServer(Server server, Context context) {
		ArrayList<FacilityMapItem> mapItems = new ArrayList<FacilityMapItem>();
		CommandChannelCommand command = new CommandChannelCommand(
				CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, 
				CommandChannelCommand.CMD_CODE_GET_SERVER_MAP_ITEMS, 
				server.getConnection(), 
				server.getID(), 
				0, 
				0, 
				"", 
				"", 
				"");
		NetworkResponse response = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
			// A successful dedicated command skips the SQL fallback entirely.
			mapItems = response.getMapItems();
			Cache.putString(context, MAPITEM_CACHE, String.valueOf(server.getID()), response.getString());
		} 
		//servers older than SECURE_VERSION fall back to a direct SQL query
		else if (!Utils.isAtLeastVersion(server.getVersion(), SECURE_VERSION)) {
			StringBuilder sb = new StringBuilder();
			// The WHERE clause is built separately and spliced between the joins and ORDER BY. Its
			// trailing space keeps the clause from running into ORDER BY; server ID 4, for
			// example, gives "WHERE (s.ServerID = 4) ".
			sb.append("WHERE (s.ServerID = ");
			sb.append(server.getID());
			sb.append(") ");
			
			// Joins servers to their facility maps and those maps to their items, sorted by
			// DisplayOrder. The response is read with the same getMapItems call as the dedicated
			// command.
			command = new CommandChannelCommand(
					CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, 
					CommandChannelCommand.CMD_CODE_SQL_QUERY, 
					server.getConnection(), 
					0, 
					0, 
					0, 
					"SELECT TOP (100) PERCENT fm_items.ItemID, fm_items.FaciMapID, " +
						"fm_items.LinkID, fm_items.iLinkType, fm_items.iX, fm_items.iY, " +
						"fm_items.Active, fm_items.bRange, fm_items.iDirection, " +
						"fm_items.iLength, fm_items.strData, fm_items.DisplayOrder, s.ServerID " +
						"FROM dbo.Servers AS s " +
						"INNER JOIN dbo.FM_FacilityMap AS fm ON s.ServerID = fm.ServerID " +
						"INNER JOIN dbo.FM_FacilityMapItems AS fm_items ON fm.FaciMapID = fm_items.FaciMapID " +
						sb.toString()+
						"ORDER BY fm_items.DisplayOrder", 
					"", 
					"");
			response = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
			if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
				mapItems = response.getMapItems();
				// Both success paths write to the same cache section and key, so a later cache
				// read does not depend on which path filled it.
				Cache.putString(context, MAPITEM_CACHE, String.valueOf(server.getID()), response.getString());
			}
		}
		return mapItems;
	}
	
	/**
	 * Cache-first lookup: the server is asked only when the cache yields no maps.
	 */
	public static ArrayList<FacilityMap> getMaps(Server server, Context context) {
		ArrayList<FacilityMap> maps = new ArrayList<FacilityMap>();
		maps = getMapsFromCache(server, context);
		if (maps.size() == 0) {
			maps = getMapsFromServer(server, context);
		}
		return maps;
	}
	
	public static ArrayList<FacilityMap> getMapsFromCache(Server server, Context context) {
		String key = String.valueOf(server.getID());
		ArrayList<FacilityMap> maps = new ArrayList<FacilityMap>();
		String mapData = Cache.getString(context, MAP_CACHE, key, "");
		if (mapData.length() > 0) {
			return XMLParser.parseMapData(mapData);
		}
		return maps;
	}
	
	public static ArrayList<FacilityMap> getMapsFromServer(Server server, Context context) {
		ArrayList<FacilityMap> maps = new ArrayList<FacilityMap>();
		CommandChannelCommand command = new CommandChannelCommand(
				CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, 
				CommandChannelCommand.CMD_CODE_GET_SERVER_MAPS, 
				server.getConnection(), 
				server.getID(), 
				0, 
				0, 
				"", 
				"", 
				"");
		NetworkResponse response = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
		
		if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {	
			maps = response.getMapList();
			// Caches the raw response under the server ID; a later getMapsFromCache reparses it
			// with XMLParser.parseMapData.
			Cache.putString(context, MAP_CACHE, String.valueOf(server.getID()), response.getString());
		} 
		else if (!Utils.isAtLeastVersion(server.getVersion(), SECURE_VERSION)) {
			//servers older than SECURE_VERSION fall back to a direct SQL query
			StringBuilder sb = new StringBuilder();
			// The query ends with " ;", so server ID 4 gives "... WHERE ServerID = 4 ;".
			sb.append("SELECT FaciMapID, FacilityName, Width, Height, ServerID FROM FM_FacilityMap ");
			sb.append("WHERE ServerID = ");
			sb.append(server.getID());
			sb.append(" ;");
			
			command = new CommandChannelCommand(
					CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, 
					CommandChannelCommand.CMD_CODE_SQL_QUERY, 
					server.getConnection(), 
					0, 
					0, 
					0, 
					sb.toString(), 
					"", 
					"");
			response = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
			
			if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {	
				// Read with the same getMapList call as the dedicated command, and cached the same
				// way.
				maps = response.getMapList();
				Cache.putString(context, MAP_CACHE, String.valueOf(server.getID()), response.getString());
			}
		}
		return maps;
	}
	
	/**
	 * Always sends a SQL query for one day of the system log; there is no cache and no version
	 * check.
	 */
	public static ArrayList<SystemLogItem> getSystemLog(Server server, Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so adding 1 gives the calendar month; month index 2, for
		// example, becomes 3.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT SystemLogID, convert(varchar, LogTime, 120) AS [LogTime], LogMsg ");
		sb.append("FROM System_Log ");
		sb.append("WHERE ServerID = "); sb.append(server.getID()); sb.append(" AND ");
		// The day window is written as month/day/year text from 00:00:00 AM to 11:59:59 PM. For
		// month 3, day 5 and year Y, this gives '3/5/Y 00:00:00 AM' to '3/5/Y 11:59:59 PM'.
		sb.append("LogTime BETWEEN '"); sb.append(String.valueOf(month)); sb.append("/"); sb.append(String.valueOf(day)); sb.append("/"); sb.append(String.valueOf(year)); sb.append(" 00:00:00 AM' ");
		sb.append("AND '"); sb.append(String.valueOf(month)); sb.append("/"); sb.append(String.valueOf(day)); sb.append("/"); sb.append(String.valueOf(year)); sb.append(" 11:59:59 PM' ");
		sb.append("ORDER BY SystemLogID;");
		
		CommandChannelCommand commChannelCmd = new CommandChannelCommand(
				CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, 
				CommandChannelCommand.CMD_CODE_SQL_QUERY, 
				server.getConnection(), 
				0, 
				0, 
				0, 
				sb.toString(), 
				"", 
				"");
		NetworkResponse response = NetworkIO.send(commChannelCmd, server.getConnection().getCommandSocketAddress());
		ArrayList<SystemLogItem> systemLogs = new ArrayList<SystemLogItem>();
		// If the result is anything other than data, the empty list is returned; nothing is cached
		// for the system log.
		if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
			systemLogs = response.getSystemLog();
		}
		
		return systemLogs;		
	}
	
	/**
	 * The result is never cached, so each call goes to the server.
	 */
	public static ArrayList<AlarmLogItem> getAlarmLog(Server server, Calendar calendar) {
		ArrayList<AlarmLogItem> alarmLogs = new ArrayList<AlarmLogItem>();
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		//request the event log for the given day through the command channel
		CommandChannelCommand ccc = new CommandChannelCommand(
				CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, 
				CommandChannelCommand.CMD_CODE_GET_DAILY_ALARM_LOG_BY_USER, 
				server.getConnection(), 
				year, 
				month, 
				day, 
				"", 
				"", 
				"");
		
		NetworkResponse response = NetworkIO.send(ccc, server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
			alarmLogs = response.getAlarmLog();
		} 
		//servers older than SECURE_VERSION fall back to a direct SQL query
		else if (!Utils.isAtLeastVersion(server.getVersion(), SECURE_VERSION)) {
			StringBuilder sb = new StringBuilder();
			sb.append("WHERE ServerID = ");
			sb.append(server.getID());
			// The filter uses the same whole-day window as the system log, but applied to the
			// video log start time. The clause ends with a space so ORDER BY can follow directly.
			sb.append(" AND dbo.VideoFilesLog.StartTime BETWEEN '"); sb.append(String.valueOf(month)); sb.append("/"); sb.append(String.valueOf(day)); sb.append("/"); sb.append(String.valueOf(year)); sb.append(" 00:00:00 AM' ");
			sb.append("AND '"); sb.append(String.valueOf(month)); sb.append("/"); sb.append(String.valueOf(day)); sb.append("/"); sb.append(String.valueOf(year)); sb.append(" 11:59:59 PM' ");
			
			ccc = new CommandChannelCommand(
					CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, 
					CommandChannelCommand.CMD_CODE_SQL_QUERY, 
					server.getConnection(), 
					0, 
					0, 
					0, 
					"SELECT TOP (100) PERCENT dbo.VideoFilesLog.LogID, dbo.VideoFilesLog.LogTypeID, " +
							"dbo.VideoFilesLog.FileID, dbo.VideoFiles.CameraID, convert(varchar, dbo.VideoFilesLog.StartTime, 120) AS [LogTime], " +
							"CONVERT(varchar, dbo.VideoFilesLog.StartTime, 108) AS StartTime, dbo.VideoFilesLog.StartFrame, " +
							"dbo.VideoFilesLog.EndFrame - dbo.VideoFilesLog.StartFrame AS FrameCount, DATEDIFF(second, " +
							"dbo.VideoFilesLog.StartTime, dbo.VideoFilesLog.EndTime) AS Duration, dbo.CameraZones.Name AS ZoneName, " +
							"dbo.CameraZones.Triggered, dbo.CameraZones.ZoneType FROM dbo.VideoFilesLog RIGHT OUTER JOIN dbo.VideoFiles " +
							"ON dbo.VideoFilesLog.FileID = dbo.VideoFiles.FileID LEFT OUTER JOIN dbo.CameraZones ON dbo.VideoFilesLog.ZoneIDs = dbo.CameraZones.ZoneID " +
							sb.toString() + 
							"ORDER BY dbo.VideoFilesLog.StartTime;", 
					"", 
					"");
			response = NetworkIO.send(ccc, server.getConnection().getCommandSocketAddress());
			if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
				// The fallback result is read with the same getAlarmLog call as the dedicated
				// command.
				alarmLogs = response.getAlarmLog();
			}
		}
		return alarmLogs;
	}
	
	/**
	 * Cache-first lookup keyed by log type, day and camera: the server is asked only when that
	 * cache entry yields nothing.
	 */
	public static ArrayList<AlarmLogItem> getVideoLog(Server server, Camera camera, Calendar calendar, Context context, int logType) {
		ArrayList<AlarmLogItem> alarms = new ArrayList<AlarmLogItem>();
		alarms = getVideoLogFromCache(server, camera, calendar, context, logType);
		if (alarms.size() == 0) {
			alarms = getVideoLogFromServer(server, camera, calendar, context, logType);
		}
		return alarms;
	}
	
	public static ArrayList<AlarmLogItem> getVideoLogFromCache(Server server, Camera camera, Calendar calendar, Context context, int logType) {
		// The key joins year, day of year and camera ID with "_": day 45 with camera 12 gives the
		// year followed by "_45_12".
		String key = String.valueOf(calendar.get(Calendar.YEAR) + "_" + calendar.get(Calendar.DAY_OF_YEAR) + "_" + String.valueOf(camera.getID()));
		ArrayList<AlarmLogItem> logs = new ArrayList<AlarmLogItem>();
		// The section is chosen by log type, so the same day and camera can hold a separate entry
		// for each log type.
		String logData = Cache.getString(context, String.format(LOG_CACHE, String.valueOf(logType)), key, "");
		if (logData.length() > 0) {
			return XMLParser.parseAlarmLogData(logData);
		}
		return logs;
	}
	
	public static ArrayList<AlarmLogItem> getVideoLogFromServer(Server server, Camera camera, Calendar calendar, Context context, int logType) {
		ArrayList<AlarmLogItem> alarms = new ArrayList<AlarmLogItem>();
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		String data = String.valueOf(month) + "/" + String.valueOf(day) + "/" + String.valueOf(year);
		
		// Only servers at or above SECURE_VERSION are queried here. For older servers the empty
		// list is returned, so getVideoLog asks again on every call.
		if (Utils.isAtLeastVersion(server.getVersion(), SECURE_VERSION)) {			
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT TOP (100) PERCENT dbo.VideoFilesLog.LogID, dbo.VideoFilesLog.LogTypeID, ");
			sb.append("dbo.VideoFilesLog.FileID, dbo.VideoFiles.CameraID, convert(varchar, dbo.VideoFilesLog.StartTime, 120) AS [LogTime], ");
			// The query selects the zone IDs column instead of joining CameraZones, so rows carry
			// zone IDs rather than zone names.
			sb.append("CONVERT(varchar, dbo.VideoFilesLog.StartTime, 109) AS StartTime, dbo.VideoFilesLog.StartFrame, ");
			sb.append("dbo.VideoFilesLog.EndFrame - dbo.VideoFilesLog.StartFrame AS FrameCount, DATEDIFF(second, ");
			sb.append("dbo.VideoFilesLog.StartTime, dbo.VideoFilesLog.EndTime) AS Duration, ");
			sb.append("dbo.VideoFilesLog.ZoneIDs ");
			sb.append("FROM dbo.VideoFilesLog RIGHT OUTER JOIN dbo.VideoFiles ");
			sb.append("ON dbo.VideoFilesLog.FileID = dbo.VideoFiles.FileID ");
			sb.append("WHERE dbo.VideoFiles.CameraID = "); sb.append(camera.getID()); sb.append(" AND dbo.VideoFilesLog.StartTime BETWEEN ");
			sb.append("'"); sb.append(String.valueOf(month)); sb.append("/"); sb.append(String.valueOf(day)); sb.append("/"); sb.append(String.valueOf(year));
			sb.append(" 00:00:00 AM' AND ");
			sb.append("'"); sb.append(String.valueOf(month)); sb.append("/"); sb.append(String.valueOf(day)); sb.append("/"); sb.append(String.valueOf(year));
			sb.append(" 11:59:59 PM' ");
			
			// Log types of 1 or less add no LogTypeID filter, so every log type for the camera and
			// day is returned; logType 3, for example, appends "AND dbo.VideoFilesLog.LogTypeID =
			// 3 ".
			if (logType > 1) {
				sb.append("AND dbo.VideoFilesLog.LogTypeID = "); sb.append(String.valueOf(logType)); sb.append(" ");
			}
			sb.append("ORDER BY dbo.VideoFilesLog.StartTime;");
			
			CommandChannelCommand command = new CommandChannelCommand(
					CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, 
					CommandChannelCommand.CMD_CODE_SQL_QUERY, 
					server.getConnection(), 
					0, 
					0, 
					0, 
					sb.toString(), 
					"", 
					"");
			NetworkResponse response = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
			if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
				alarms = response.getAlarmLog();
				// Caches only when the requested day of year differs from today's, so a log for
				// the current day is fetched fresh each time. The check compares only the
				// day-of-year field.
				if (calendar.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
					String key = String.valueOf(calendar.get(Calendar.YEAR) + "_" + calendar.get(Calendar.DAY_OF_YEAR) + "_" + String.valueOf(camera.getID()));
					// The key matches the one getVideoLogFromCache builds, and it is stored in the
					// section for this log type.
					Cache.putString(context, String.format(LOG_CACHE, String.valueOf(logType)), key, response.getString());
				}
			}
		}

		return alarms;
	}
	
	//get the archived motion log for the specified date and camera
	public static ArrayList<AlarmLogItem> getMotionLog(Server server, Camera camera, Calendar calendar, Context context) {
		ArrayList<AlarmLogItem> alarms = new ArrayList<AlarmLogItem>();
		
		// The cache is consulted only for days other than the current one (compared by day of
		// year), so today's motion log always comes from the server.
		if (calendar.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
			alarms = getMotionLogFromCache(camera, calendar, context);
		}
		
		//if we don't have any archived (cached) data for the day requested, get it from the server
		if (alarms.size() <= 0) {
			alarms = getMotionLogFromServer(server, camera, calendar, context);
		}

		return alarms;
	}
	
	public static ArrayList<AlarmLogItem> getMotionLogFromServer(Server server, Camera camera, Calendar calendar, Context context) {
		ArrayList<AlarmLogItem> alarms = new ArrayList<AlarmLogItem>();
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		// Sent as the first string argument in month/day/year form, for example "3/5/Y", with the
		// camera ID as the first numeric argument.
		String data = String.valueOf(month) + "/" + String.valueOf(day) + "/" + String.valueOf(year);
		
		CommandChannelCommand command = new CommandChannelCommand(
				CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, 
				CommandChannelCommand.CMD_CODE_GET_DAILY_MOTION_LOG_BY_USER2, 
				server.getConnection(), 
				camera.getID(), 
				0, 
				0, 
				data, 
				"", 
				"");
		NetworkResponse response = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
			alarms = response.getAlarmLog();
			// Same caching rule as the video log: results for the current day of year are not
			// stored.
			if (calendar.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
				String key = String.valueOf(calendar.get(Calendar.YEAR) + "_" + calendar.get(Calendar.DAY_OF_YEAR) + "_" + String.valueOf(camera.getID()));
				Cache.putString(context, MOTION_LOG_CACHE, key, response.getString());
			}
		} 
		//servers older than SECURE_VERSION fall back to a direct SQL query
		else if (!Utils.isAtLeastVersion(server.getVersion(), SECURE_VERSION)) {
			StringBuilder sb = new StringBuilder();
			// The WHERE clause filters by camera and by the whole-day window on start time, and
			// ends with a space so ORDER BY can follow it.
			sb.append("WHERE dbo.VideoFiles.CameraID = ");
			sb.append(camera.getID());
			sb.append(" AND dbo.VideoFilesLog.StartTime BETWEEN '"); sb.append(String.valueOf(month)); sb.append("/"); sb.append(String.valueOf(day)); sb.append("/"); sb.append(String.valueOf(year));
			sb.append(" 00:00:00 AM' ");
			sb.append("AND '"); sb.append(String.valueOf(month)); sb.append("/"); sb.append(String.valueOf(day)); sb.append("/"); sb.append(String.valueOf(year));
			sb.append(" 11:59:59 PM' ");
			CommandChannelCommand cmd = new CommandChannelCommand(
					CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH,
					CommandChannelCommand.CMD_CODE_SQL_QUERY, 
					server.getConnection(), 
					0, 
					0, 
					0,
					"SELECT TOP (100) PERCENT dbo.VideoFilesLog.LogID, dbo.VideoFilesLog.LogTypeID, dbo.VideoFilesLog.FileID, " +
							"dbo.VideoFiles.CameraID, convert(varchar, dbo.VideoFilesLog.StartTime, 120) AS [LogTime], " +
							"CONVERT(varchar, dbo.VideoFilesLog.StartTime, 109) AS StartTime, dbo.VideoFilesLog.StartFrame, " +
							"dbo.VideoFilesLog.EndFrame - dbo.VideoFilesLog.StartFrame AS FrameCount, DATEDIFF(second, " +
							"dbo.VideoFilesLog.StartTime, dbo.VideoFilesLog.EndTime) AS Duration, dbo.CameraZones.Name AS ZoneName, " +
							"dbo.CameraZones.Triggered, dbo.CameraZones.ZoneType FROM dbo.VideoFilesLog RIGHT OUTER JOIN dbo.VideoFiles " + 
							"ON dbo.VideoFilesLog.FileID = dbo.VideoFiles.FileID LEFT OUTER JOIN dbo.CameraZones ON dbo.VideoFilesLog.ZoneIDs = dbo.CameraZones.ZoneID " +
							sb.toString() +
							"ORDER BY dbo.VideoFilesLog.StartTime;", 
					"", 
					"");
			response = NetworkIO.send(cmd, server.getConnection().getCommandSocketAddress());
			if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
				alarms = response.getAlarmLog();
				if (calendar.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
					String key = String.valueOf(calendar.get(Calendar.YEAR) + "_" + calendar.get(Calendar.DAY_OF_YEAR) + "_" + String.valueOf(camera.getID()));
					// The fallback result is cached under the same key and section, so
					// getMotionLogFromCache can read either path's entry.
					Cache.putString(context, MOTION_LOG_CACHE, key, response.getString());
				}
			}
		}

		return alarms;
	}
	
	public static ArrayList<AlarmLogItem> getMotionLogFromCache(Camera camera, Calendar calendar, Context context) {
		// The key holds only year, day of year and camera ID, with no server ID; this method takes
		// no Server argument.
		String key = String.valueOf(calendar.get(Calendar.YEAR) + "_" + calendar.get(Calendar.DAY_OF_YEAR) + "_" + String.valueOf(camera.getID()));
		ArrayList<AlarmLogItem> logs = new ArrayList<AlarmLogItem>();
		String logData = Cache.getString(context, MOTION_LOG_CACHE, key, "");
		if (logData.length() > 0) {
			return XMLParser.parseAlarmLogData(logData);
		}
		return logs;
	}
	
	/**
	 * Lists the active servers whose IP address differs from the current connection's, using a SQL
	 * query; nothing is cached.
	 */
	public static ArrayList<ConnectionInfoEx> getSharedServers(Server server) {
		ArrayList<ConnectionInfoEx> servers = new ArrayList<ConnectionInfoEx>();
		StringBuilder sb = new StringBuilder();
		// Single quotes are doubled so the address stays one SQL string literal; a'b, for example,
		// becomes 'a''b'. The fragment ends the statement with ";" and is appended after "AND ".
		sb.append("dbo.Servers.IPAddress <> '"); sb.append(server.getConnection().getAddress().replace("'", "''")); sb.append("';");
		
		CommandChannelCommand command = new CommandChannelCommand(
				CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, 
				CommandChannelCommand.CMD_CODE_SQL_QUERY, 
				server.getConnection(), 
				0, 
				0, 
				0, 
				"SELECT dbo.Servers.ServerID, dbo.Servers.ServerName, dbo.Servers.IPAddress, dbo.Servers.DefaultPort, " +
						"dbo.Servers.CommandPort, dbo.WA_Location_Server.WA_IP AS WanAddress, " +
						"dbo.WA_Location_Server.DefaultPort AS WanDataPort, dbo.WA_Location_Server.CommandPort AS WanCommandPort "+
						"FROM dbo.Servers LEFT OUTER JOIN dbo.WA_Location_Server " +
						"ON dbo.Servers.ServerID = dbo.WA_Location_Server.ServerID "+
						"WHERE dbo.Servers.Active = 1 AND " + sb.toString(), 
				"", 
				"");
		NetworkResponse response = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
			// The current connection's user name and password are passed to the response parser
			// along with the returned rows.
			servers = response.getSharedServerAddresses(server.getConnection().getUserName(), server.getConnection().getPassword());
		}
		
		return servers;
	}
	
	private static boolean isValidAddress(String address, int dataPort, int commandPort) {
		boolean valid = false;
		// Only the address and command port are checked: an empty address or a command port of
		// zero or less makes the entry invalid, and connectToServer then skips it without a probe.
		if (address.length() > 0 && commandPort > 0) {
			valid = true;
		}
		return valid;
	}
	
	/**
	 * Checks that the created connection actually answers on the command 
	 * channel (only the command channel is checked).
	 */
	private static boolean isReachable(ServerConnection connection) {
		boolean reachable = false;
		try {
			CommandChannelCommand command = new CommandChannelCommand(
					CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH,
					CommandChannelCommand.CMD_CODE_SERVER_CONNECTION_TEST,
					connection,
					0, 0, 0, "", "", "");
			NetworkResponse response = NetworkIO.send(command, connection.getCommandSocketAddress());
			// Only RESPONSE_OK counts as reachable; any other code, including RESPONSE_DATA,
			// counts as not reachable.
			if (response.getResultCode() == NetworkResponse.RESPONSE_OK) {
				reachable = true;
			}
		} catch (Exception e) {
			
		}
		// Exceptions are caught and leave the result false, so connectToServer moves on to the
		// next address instead of failing.
		return reachable;
	}

	/**
	 * Sorts layouts by ascending priority
	 */
	private static class PriorityComparator implements Comparator<Layout> {
		@Override
		public int compare(Layout lhs, Layout rhs) {
			int response = 0;
			
			// Returns -1, 0 or 1 from direct comparisons; priorities 2 and 5, for example, give
			// -1, so 2 sorts first. Equal priorities give 0, and Collections.sort is stable, so
			// those layouts keep their received order.
			if (lhs.getPriority() < rhs.getPriority()) {
				response = -1;
			} else if (lhs.getPriority() > rhs.getPriority()) {
				response = 1;
			}
			return response;
		}
		
	}
}
