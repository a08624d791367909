/*
 * Converts server reply text into data objects in one pull-parsing pass per call. parse walks the
 * XML once, returns the ResultCode and, when asked, collects every Row as a case-insensitive
 * column map. rowsOf and firstRow wrap parse, and small column readers turn each value into a
 * string, number, boolean or date with a fixed default. Each public method maps rows to one
 * constructor call per row; the NetworkResponse overloads only extract the text before delegating.
 * Nothing is shared between calls.
 */
package com.qualevan.vimobileplus.tcpchannel;

import android.util.Xml;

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

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns server replies into data objects. A reply is one XML document:
 * <pre>
 * &lt;Response&gt;
 *   &lt;ResultCode&gt;2&lt;/ResultCode&gt;
 *   &lt;Message&gt;optional&lt;/Message&gt;
 *   &lt;Rows&gt;&lt;Row&gt;&lt;ColumnName&gt;value&lt;/ColumnName&gt;...&lt;/Row&gt;...&lt;/Rows&gt;
 * &lt;/Response&gt;
 * </pre>
 * Column names are matched case-insensitively and a missing column (SQL NULL) gives the type
 * default: 0, 0.0, false or "". No method throws. A null response, a failed receive, an empty
 * reply or malformed XML gives result code -1, an empty list or the documented fallback.
 * <p>
 * Every method is stateless (a new parser and date format per call), so it can run on any thread.
 * Each {@code parseX(NetworkResponse)} hands the reply text to its {@code parseXData(String)} twin,
 * because the cache stores {@code response.getString()} and parses it again later.
 */
public class XMLParser {
    @SuppressWarnings("unused")
    private static final String TAG = "XMLParser";

    /**
     * Pattern for LogTime text: year-month-day, then 24-hour time to the second. Parsing stops
     * after the seconds, so any trailing text such as fractions is ignored.
     */
    private static final String LOG_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Pattern for StartTime in SQL Server style 109: English month abbreviation (dateOf uses
     * Locale.US), day, year, then 12-hour time with milliseconds after a colon and the AM/PM
     * marker directly after them.
     */
    private static final String START_TIME_FORMAT = "MMM d yyyy h:mm:ss:SSSa";

    private XMLParser() {
    }

    // ---------------------------------------------------------------------------------------
    // Result code, checksum, server info, door state, map image

    /**
     * Returns the ResultCode of the reply (0 error, 1 ok, 2 data, 3 login error), or -1 when the
     * reply is missing, empty or not readable.
     */
    public static int parseResultCode(NetworkResponse resp) {
        // A null rows list makes parse read only the code and keep no rows.
        return parse(textOf(resp), null);
    }

    /**
     * Returns the CheckSum column of the first row, or 0 when there is none.
     */
    public static int parseDataChecksum(NetworkResponse resp) {
        // firstRow gives null when there is no row, and intOf then returns the default 0.
        return intOf(firstRow(textOf(resp)), "CheckSum", 0);
    }

    /**
     * Never returns null. Without a row the result is a Server with ID 0 and name "".
     */
    public static Server parseServerInfo(NetworkResponse resp) {
        // A null row passes through every column reader, which gives the all-default Server
        // described above.
        Map<String, String> r = firstRow(textOf(resp));
        return new Server(intOf(r, "ServerID", 0), strOf(r, "ServerName"), strOf(r, "Version"),
                intOf(r, "MaxLicenses", 0), intOf(r, "AvailableLicenses", 0), doubleOf(r, "CpuUsage"),
                longOf(r, "MemUsage"), longOf(r, "MemTotal"), longOf(r, "DiskSpace"),
                strOf(r, "SerialNumber"));
    }

    /**
     * Never returns null. A missing row or column gives DOOR_STATE_UNKNOWN for that state.
     */
    public static DoorState parseDoorState(NetworkResponse resp) {
        Map<String, String> r = firstRow(textOf(resp));
        // With no row, the single-argument DoorState is built from DOOR_STATE_UNKNOWN alone; with
        // a row, each missing column falls back on its own.
        if (r == null) {
            return new DoorState(DoorState.DOOR_STATE_UNKNOWN);
        }
        return new DoorState(intOf(r, "OpenState", DoorState.DOOR_STATE_UNKNOWN),
                intOf(r, "LockState", DoorState.DOOR_STATE_UNKNOWN),
                intOf(r, "AlarmState", DoorState.DOOR_STATE_UNKNOWN));
    }

    /**
     * Returns the Base64 MapData text of the first row, or "" (never null).
     */
    public static String parseMapImage(NetworkResponse resp) {
        return strOf(firstRow(textOf(resp)), "MapData");
    }

    // ---------------------------------------------------------------------------------------
    // Lists with a cached twin

    public static ArrayList<Camera> parseCameraList(NetworkResponse resp, int serverID) {
        return parseCameraData(textOf(resp), serverID);
    }

    /**
     * The server ID always comes from the argument, not from the reply.
     */
    public static ArrayList<Camera> parseCameraData(String xml, int serverID) {
        // A row without a CameraID column still becomes a camera, with ID 0, rather than being
        // skipped.
        ArrayList<Camera> list = new ArrayList<Camera>();
        for (Map<String, String> r : rowsOf(xml)) {
            list.add(new Camera(intOf(r, "CameraID", 0), strOf(r, "CameraName"), serverID,
                    strOf(r, "Description"), boolOf(r, "IsPTZ"), boolOf(r, "LivePermitted"),
                    boolOf(r, "PlaybackPermitted"), boolOf(r, "PTZPermitted"), boolOf(r, "Active"),
                    intOf(r, "FrameWidth", 0), intOf(r, "FrameHeight", 0)));
        }
        return list;
    }

    /**
     * Takes the server ID from the ServerID column (0 when it is missing).
     */
    public static ArrayList<Door> parseDoorList(NetworkResponse resp) {
        // 0 is the fallback handed to parseDoorData, so a row without ServerID gets 0.
        return parseDoorData(textOf(resp), 0);
    }

    /**
     * Takes the server ID from the ServerID column, or from the argument when the column is missing.
     */
    public static ArrayList<Door> parseDoorData(String xml, int serverID) {
        ArrayList<Door> list = new ArrayList<Door>();
        for (Map<String, String> r : rowsOf(xml)) {
            // serverID is passed as intOf's default, so a present, parsable column wins and the
            // argument fills in only for a missing or unreadable value.
            list.add(new Door(intOf(r, "DoorID", 0), strOf(r, "DoorName"), intOf(r, "ServerID", serverID),
                    intOf(r, "CameraID", 0), strOf(r, "DeviceAddress")));
        }
        return list;
    }

    public static ArrayList<Layout> parseLayoutList(NetworkResponse resp) {
        return parseLayoutData(textOf(resp));
    }

    public static ArrayList<Layout> parseLayoutData(String xml) {
        ArrayList<Layout> list = new ArrayList<Layout>();
        for (Map<String, String> r : rowsOf(xml)) {
            // The CameraList column is passed on as raw text; ServerID falls back to 0.
            list.add(new Layout(intOf(r, "LayoutID", 0), strOf(r, "Name"), intOf(r, "ServerID", 0),
                    strOf(r, "Description"), intOf(r, "LayoutType", 0), strOf(r, "CameraList"),
                    boolOf(r, "IsDefault"), boolOf(r, "IsSystemDefault"), boolOf(r, "EnableSecurity"),
                    intOf(r, "Priority", 0), intOf(r, "UserID", 0)));
        }
        return list;
    }

    public static ArrayList<FacilityMap> parseMapList(NetworkResponse resp) {
        return parseMapData(textOf(resp));
    }

    public static ArrayList<FacilityMap> parseMapData(String xml) {
        ArrayList<FacilityMap> list = new ArrayList<FacilityMap>();
        for (Map<String, String> r : rowsOf(xml)) {
            list.add(new FacilityMap(intOf(r, "FaciMapID", 0), strOf(r, "FacilityName"),
                    intOf(r, "ServerID", 0), intOf(r, "Width", 0), intOf(r, "Height", 0)));
        }
        return list;
    }

    public static ArrayList<FacilityMapItem> parseMapItems(NetworkResponse resp) {
        return parseMapItemData(textOf(resp));
    }

    public static ArrayList<FacilityMapItem> parseMapItemData(String xml) {
        ArrayList<FacilityMapItem> list = new ArrayList<FacilityMapItem>();
        for (Map<String, String> r : rowsOf(xml)) {
            // Column matching ignores case, so IX or ix in the reply fill the same field as iX.
            list.add(new FacilityMapItem(intOf(r, "ItemID", 0), intOf(r, "FaciMapID", 0),
                    intOf(r, "LinkID", 0), intOf(r, "iLinkType", 0), intOf(r, "iX", 0), intOf(r, "iY", 0),
                    boolOf(r, "Active"), boolOf(r, "bRange"), intOf(r, "iDirection", 0),
                    intOf(r, "iLength", 0), strOf(r, "strData"), intOf(r, "DisplayOrder", 0)));
        }
        return list;
    }

    public static ArrayList<TaskCondition> parseTaskList(NetworkResponse resp) {
        return parseTaskData(textOf(resp));
    }

    public static ArrayList<TaskCondition> parseTaskData(String xml) {
        ArrayList<TaskCondition> list = new ArrayList<TaskCondition>();
        for (Map<String, String> r : rowsOf(xml)) {
            list.add(new TaskCondition(intOf(r, "ConditionID", 0), intOf(r, "TaskID", 0),
                    intOf(r, "ServerID", 0), strOf(r, "Name"), intOf(r, "ConditionType", 0),
                    boolOf(r, "Active"), intOf(r, "IntParam0", 0), intOf(r, "IntParam1", 0),
                    intOf(r, "IntParam2", 0), strOf(r, "StrParam0"), strOf(r, "StrParam1")));
        }
        return list;
    }

    public static ArrayList<AlarmLogItem> parseAlarmLog(NetworkResponse resp) {
        return parseAlarmLogData(textOf(resp));
    }

    /**
     * The date is LogTime; without it, StartTime in SQL style 109; failing both, new Date(0).
     */
    public static ArrayList<AlarmLogItem> parseAlarmLogData(String xml) {
        ArrayList<AlarmLogItem> list = new ArrayList<AlarmLogItem>();
        for (Map<String, String> r : rowsOf(xml)) {
            // StartTime is kept as the raw column text for the item; only the parse attempt below
            // uses a trimmed copy.
            String startTime = strOf(r, "StartTime");
            // LogTime is tried first; dateOf returns null for a blank or non-matching value
            // instead of throwing.
            Date date = dateOf(strOf(r, "LogTime"), LOG_TIME_FORMAT);
            if (date == null) {
                // Collapsing runs of whitespace lets padded text, such as a day written after two
                // spaces, match the single spaces of START_TIME_FORMAT.
                date = dateOf(startTime.trim().replaceAll("\\s+", " "), START_TIME_FORMAT);
            }
            list.add(new AlarmLogItem(intOf(r, "LogID", 0), intOf(r, "LogTypeID", 0), intOf(r, "FileID", 0),
                    intOf(r, "CameraID", 0), date != null ? date : new Date(0), startTime,
                    intOf(r, "StartFrame", 0), intOf(r, "FrameCount", 0), intOf(r, "Duration", 0),
                    strOf(r, "ZoneName"), intOf(r, "Triggered", 0), intOf(r, "ZoneType", 0),
                    strOf(r, "ZoneIDs")));
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------
    // Lists without a cached twin

    /**
     * EnterpriseObject(PresetID, PresetName) per row.
     */
    public static ArrayList<EnterpriseObject> parseCameraPresets(NetworkResponse resp) {
        ArrayList<EnterpriseObject> list = new ArrayList<EnterpriseObject>();
        for (Map<String, String> r : rowsOf(textOf(resp))) {
            list.add(new EnterpriseObject(intOf(r, "PresetID", 0), strOf(r, "PresetName")));
        }
        return list;
    }

    /**
     * Title is LogMsg, description is the LogTime text, date is LogTime (or new Date(0)).
     */
    public static ArrayList<SystemLogItem> parseSystemLog(NetworkResponse resp) {
        ArrayList<SystemLogItem> list = new ArrayList<SystemLogItem>();
        for (Map<String, String> r : rowsOf(textOf(resp))) {
            String logTime = strOf(r, "LogTime");
            // The raw LogTime text stays as the description even when it fails to parse and the
            // date falls back to new Date(0).
            Date date = dateOf(logTime, LOG_TIME_FORMAT);
            list.add(new SystemLogItem(intOf(r, "SystemLogID", 0), date != null ? date : new Date(0),
                    strOf(r, "LogMsg"), logTime));
        }
        return list;
    }

    /**
     * One ConnectionInfoEx per row; every shared server gets the given user name and password.
     */
    public static ArrayList<ConnectionInfoEx> parseNetworkAddresses(NetworkResponse resp, String user,
            String password) {
        ArrayList<ConnectionInfoEx> list = new ArrayList<ConnectionInfoEx>();
        for (Map<String, String> r : rowsOf(textOf(resp))) {
            // The server name fills both the name and the last constructor argument.
            String name = strOf(r, "ServerName");
            list.add(new ConnectionInfoEx(intOf(r, "ServerID", 0), name, strOf(r, "IPAddress"),
                    intOf(r, "DefaultPort", 0), intOf(r, "CommandPort", 0), strOf(r, "WanAddress"),
                    intOf(r, "WanDataPort", 0), intOf(r, "WanCommandPort", 0), user, password, name));
        }
        return list;
    }

    /**
     * Unresolved IPAddress:CommandPort per row; rows without an address or with a bad port are skipped.
     */
    public static ArrayList<InetSocketAddress> parseServerAddresses(NetworkResponse resp) {
        ArrayList<InetSocketAddress> list = new ArrayList<InetSocketAddress>();
        for (Map<String, String> r : rowsOf(textOf(resp))) {
            String host = strOf(r, "IPAddress").trim();
            // The default of -1 makes a missing or unreadable CommandPort fail the range check
            // below.
            int port = intOf(r, "CommandPort", -1);
            // InetSocketAddress throws for ports outside 0 to 65535, so this check skips such rows
            // instead of letting the exception escape. createUnresolved also does no DNS lookup on
            // the parsing thread.
            if (host.length() > 0 && port >= 0 && port <= 0xFFFF) {
                list.add(InetSocketAddress.createUnresolved(host, port));
            }
        }
        return list;
    }

    /**
     * Returns null when the reply has no row.
     */
    public static PlaybackInfo parsePlaybackInfo(NetworkResponse resp) {
        Map<String, String> r = firstRow(textOf(resp));
        // Unlike the Server and DoorState readers, the playback readers return null rather than an
        // all-default object.
        if (r == null) {
            return null;
        }
        return new PlaybackInfo(intOf(r, "Ordinal", 0), intOf(r, "FileID", 0), strOf(r, "FileName"),
                intOf(r, "ServerID", 0), intOf(r, "CameraID", 0), intOf(r, "TotalFrames", 0),
                strOf(r, "StartTime"), strOf(r, "EndTime"), intOf(r, "RecordingType", 0), boolOf(r, "Flag"),
                intOf(r, "FileManipulationStatus", 0));
    }

    /**
     * Returns null when the reply has no row (the caller checks for it).
     */
    public static PlaybackInfoEx parsePlaybackInfoEx(NetworkResponse resp) {
        Map<String, String> r = firstRow(textOf(resp));
        if (r == null) {
            return null;
        }
        return new PlaybackInfoEx(intOf(r, "FileID", 0), intOf(r, "FrameIndex", 0));
    }

    // ---------------------------------------------------------------------------------------
    // Generic reply reader

    /**
     * The reply as text, or null when there is no reply or receiving it failed.
     */
    private static String textOf(NetworkResponse resp) {
        // A null byte array marks a failed receive, so getString is only called on a reply that
        // arrived.
        if (resp == null || resp.getByteArray() == null) {
            return null;
        }
        return resp.getString();
    }

    /**
     * The rows of a reply in document order (empty, never null).
     */
    private static List<Map<String, String>> rowsOf(String xml) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        parse(xml, rows);
        return rows;
    }

    private static Map<String, String> firstRow(String xml) {
        List<Map<String, String>> rows = rowsOf(xml);
        // Only the first Row is used; any later rows are read and dropped.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Reads one reply. Returns its ResultCode (-1 when missing or unreadable) and, if rows is not
     * null, adds one case-insensitive column map per Row element. Columns are the direct children
     * of a Row; one marked xsi:nil="true" counts as missing. On malformed or truncated input
     * nothing is added and -1 is returned, so a cut-off reply is never half used.
     */
    private static int parse(String xml, List<Map<String, String>> rows) {
        if (xml == null) {
            return -1;
        }
        // A leading byte order mark is removed so it does not sit before the root element.
        if (xml.startsWith("\uFEFF")) {
            xml = xml.substring(1);
        }
        if (xml.trim().length() == 0) {
            return -1;
        }
        // Rows gather in found and reach the caller's list only after a complete read.
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        // Stays null until the first ResultCode outside any Row; later ones are skipped by the
        // code == null test.
        Integer code = null;
        boolean complete = false;
        try {
            XmlPullParser p = Xml.newPullParser();
            // Prefixes are ignored rather than resolved, so an undeclared one does not fail the reply.
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            p.setInput(new StringReader(xml));
            Map<String, String> row = null;
            // Depth of the open Row element; its columns sit exactly one level deeper.
            int rowDepth = 0;
            String column = null;
            // Gathers the current column's text, including the text of any elements nested inside
            // it; null between columns.
            StringBuilder value = null;
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    String name = localName(p.getName());
                    if (row == null) {
                        // Any Row element that is not inside another row opens one, at whatever
                        // depth, so a Rows wrapper is not required.
                        if ("Row".equalsIgnoreCase(name)) {
                            row = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                            rowDepth = p.getDepth();
                        } else if (code == null && "ResultCode".equalsIgnoreCase(name)) {
                            // nextText moves to the ResultCode end tag and throws if ResultCode
                            // has a child element, which the catch turns into -1; non-numeric text
                            // gives -1 through intOf.
                            code = intOf(p.nextText(), -1);
                        }
                    } else if (p.getDepth() == rowDepth + 1) {
                        // Only direct children of the Row become columns, and deeper start tags
                        // are not recorded. A nil column still gets a builder, so its text is
                        // gathered and then dropped at its end tag.
                        column = isNil(p) ? null : name;
                        value = new StringBuilder();
                    }
                } else if (ev == XmlPullParser.TEXT && value != null) {
                    // Text can arrive in several events, for example around entities, so it is
                    // appended.
                    value.append(p.getText());
                } else if (ev == XmlPullParser.END_TAG) {
                    // At an END_TAG the depth equals that of its start tag, so depth 1 is the root
                    // closing; that is the only sign the reply is whole.
                    if (p.getDepth() == 1) {
                        complete = true;
                    } else if (row != null && p.getDepth() == rowDepth) {
                        found.add(row);
                        row = null;
                    } else if (row != null && p.getDepth() == rowDepth + 1) {
                        if (column != null) {
                            // A repeated column name, in any casing, overwrites the earlier value
                            // because the map ignores case. An empty element stores "", which
                            // strOf returns as is and the number readers treat as missing.
                            row.put(column, value.toString());
                        }
                        column = null;
                        value = null;
                    }
                }
            }
        } catch (Exception e) {
            // Any parser or I/O error, including one from nextText, discards everything read so
            // far.
            return -1;
        }
        // The Android parser reports END_DOCUMENT even when elements are still open.
        if (!complete) {
            return -1;
        }
        if (rows != null) {
            rows.addAll(found);
        }
        return code != null ? code : -1;
    }

    private static String localName(String name) {
        // indexOf gives -1 for an unprefixed name, so substring(0) keeps it whole; xsi:nil gives
        // nil.
        return name != null ? name.substring(name.indexOf(':') + 1) : "";
    }

    /**
     * True for a column marked nil="true" under any prefix (SQL NULL written explicitly).
     */
    private static boolean isNil(XmlPullParser p) {
        for (int i = 0; i < p.getAttributeCount(); i++) {
            if ("nil".equals(localName(p.getAttributeName(i)))
                    && "true".equalsIgnoreCase(p.getAttributeValue(i).trim())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Column values (a null row counts as all columns missing)

    private static String strOf(Map<String, String> row, String column) {
        // A null row and a missing column both give "", never null.
        String s = row != null ? row.get(column) : null;
        return s != null ? s : "";
    }

    private static int intOf(Map<String, String> row, String column, int def) {
        return row != null ? intOf(row.get(column), def) : def;
    }

    private static int intOf(String s, int def) {
        long v = longOf(s, def);
        // Values outside the int range fall back to def instead of wrapping: 3000000000 gives def,
        // and 12.9 gives 12.
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : def;
    }

    private static long longOf(Map<String, String> row, String column) {
        return row != null ? longOf(row.get(column), 0) : 0;
    }

    /**
     * Plain decimal text; "12.0" style values are truncated toward zero.
     */
    private static long longOf(String s, long def) {
        if (s == null || s.trim().length() == 0) {
            return def;
        }
        try {
            // Trimming accepts padded numbers such as " 42 ".
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            // Decimal or exponent text falls back to double parsing: 12.7 gives 12, -3.9 gives -3
            // and 1e3 gives 1000. Unparsable text yields NaN and so def.
            double d = doubleOf(s, Double.NaN);
            return Double.isNaN(d) ? def : (long) d;
        }
    }

    private static double doubleOf(Map<String, String> row, String column) {
        return row != null ? doubleOf(row.get(column), 0.0) : 0.0;
    }

    private static double doubleOf(String s, double def) {
        if (s == null) {
            return def;
        }
        try {
            // Blank or non-numeric text throws and returns def.
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * "true"/"false" (any case) or a number, non-zero meaning true. Anything else is false.
     */
    private static boolean boolOf(Map<String, String> row, String column) {
        String s = strOf(row, column).trim();
        // Numbers are truncated first, so 0.5 reads as 0 and gives false, while 2 or -1 give true;
        // text such as yes gives false.
        return "true".equalsIgnoreCase(s) || longOf(s, 0) != 0;
    }

    /**
     * Parses in the default time zone with a format made for this call; null if it does not fit.
     */
    private static Date dateOf(String s, String pattern) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        // SimpleDateFormat is not thread-safe, hence a new one per call; Locale.US keeps month
        // names and AM/PM in English whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Strict mode rejects out-of-range fields such as month 13 instead of rolling them over.
        format.setLenient(false);
        // This parse overload returns null on failure instead of throwing ParseException, and
        // ignores any text after the matched part.
        return format.parse(s.trim(), new ParsePosition(0));
    }
}
