/*
 * Stand-in for the surveillance server, for running and testing the app here: its own small data
 * set (cameras, layouts, facility maps and their items, doors, action tasks, PTZ presets) and the
 * logs it derives for any requested day. Rows use the column names of ../shared/PROTOCOL.md §3.3.
 *
 * IDs: with base = (serverID - 1) * 1000, cameras are base+101.., layouts base+201.., maps
 * base+301.., doors base+401.., map items base+501.., tasks base+601.. (ConditionID base+611..),
 * presets base+701... So two instances with small, different ServerIDs (1..100) never share an ID.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

final class DataSet {
    /** Recorded frame rate of the synthetic recordings: StartFrame = second of day * FPS. */
    static final int FPS = 10;
    /** Number of users the permission count of the checksum query is taken over. */
    static final int USERS = 2;

    static final class Camera {
        final int id;
        String name;
        final String description;
        final boolean ptz, livePermitted, playbackPermitted, ptzPermitted, active;

        Camera(int id, String name, String description, boolean ptz, boolean live, boolean playback,
                boolean ptzPermitted) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.ptz = ptz;
            this.livePermitted = live;
            this.playbackPermitted = playback;
            this.ptzPermitted = ptzPermitted;
            this.active = true;
        }
    }

    static final class Preset {
        final int id, cameraID;
        final String name;
        final double pan, tilt, zoom;

        Preset(int id, int cameraID, String name, double pan, double tilt, double zoom) {
            this.id = id;
            this.cameraID = cameraID;
            this.name = name;
            this.pan = pan;
            this.tilt = tilt;
            this.zoom = zoom;
        }
    }

    static final class Door {
        final int id, cameraID;
        final String name, address;

        Door(int id, String name, int cameraID, String address) {
            this.id = id;
            this.name = name;
            this.cameraID = cameraID;
            this.address = address;
        }
    }

    static final class Task {
        final int conditionID, taskID;
        final String name;
        final int[] ints;
        final String[] strs;

        Task(int conditionID, int taskID, String name, int[] ints, String[] strs) {
            this.conditionID = conditionID;
            this.taskID = taskID;
            this.name = name;
            this.ints = ints;
            this.strs = strs;
        }
    }

    /** One row of the video/alarm/door logs. */
    static final class LogEntry {
        int logID;
        final int typeID, cameraID, duration;
        final LocalDateTime time;
        final String zoneName, zoneIDs;

        LogEntry(int typeID, int cameraID, LocalDateTime time, int duration, String zoneName, String zoneIDs) {
            this.typeID = typeID;
            this.cameraID = cameraID;
            this.time = time;
            this.duration = duration;
            this.zoneName = zoneName;
            this.zoneIDs = zoneIDs;
        }
    }

    private static final DateTimeFormatter STYLE_120 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter STYLE_108 = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US);
    private static final DateTimeFormatter STYLE_109 = DateTimeFormatter.ofPattern("MMM d yyyy h:mm:ss:SSSa", Locale.US);

    final int serverID;
    private final int base;
    private final List<Camera> cameras = new ArrayList<>();
    private final List<Preset> presets = new ArrayList<>();
    private final List<Door> doors = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final String groundFloorPng, upperFloorPng;

    DataSet(int serverID) {
        this.serverID = serverID;
        this.base = (serverID - 1) * 1000;
        cameras.add(new Camera(base + 101, "Lobby PTZ", "PTZ dome above the reception", true, true, true, true));
        cameras.add(new Camera(base + 102, "Front Entrance", "Fixed camera at the main door", false, true, true, false));
        cameras.add(new Camera(base + 103, "Parking Lot", "Live view only, no playback permission", false, true, false, false));
        presets.add(new Preset(base + 701, base + 101, "Entrance", -45, -10, 1));
        presets.add(new Preset(base + 702, base + 101, "Reception Desk", 30, -20, 3));
        presets.add(new Preset(base + 703, base + 101, "Stairs", 120, 5, 2));
        doors.add(new Door(base + 401, "Front Door", base + 102, "Panel 1 / Reader 1"));
        doors.add(new Door(base + 402, "Warehouse Door", base + 103, "Panel 1 / Reader 2"));
        tasks.add(new Task(base + 611, base + 601, "Open Gate", new int[] {base + 601, 1, 0}, new String[] {"Gate", "open"}));
        tasks.add(new Task(base + 612, base + 602, "Sound Siren", new int[] {base + 602, 2, 30}, new String[] {"Siren", "on"}));
        groundFloorPng = png(floorPlan(800, 600, false));
        upperFloorPng = png(floorPlan(800, 600, true));
    }

    // ----------------------------------------------------------------- look-ups and changes

    synchronized Camera camera(int id) {
        for (Camera c : cameras) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    synchronized List<Preset> presets(int cameraID) {
        List<Preset> out = new ArrayList<>();
        for (Preset p : presets) {
            if (p.cameraID == cameraID) {
                out.add(p);
            }
        }
        return out;
    }

    synchronized Door door(int id) {
        for (Door d : doors) {
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    /** The task whose parameters a 700 request echoes back, or null. */
    synchronized Task task(int i0, int i1, int i2, String s0, String s1) {
        for (Task t : tasks) {
            if (t.ints[0] == i0 && t.ints[1] == i1 && t.ints[2] == i2 && t.strs[0].equals(s0) && t.strs[1].equals(s1)) {
                return t;
            }
        }
        return null;
    }

    synchronized boolean renameCamera(int id, String name) {
        Camera c = camera(id);
        if (c == null) {
            return false;
        }
        c.name = name;
        return true;
    }

    /** Adds an ordinary camera (live and playback permitted) and returns its ID. */
    synchronized int addCamera(String name) {
        int id = base + 101;
        for (Camera c : cameras) {
            id = Math.max(id, c.id + 1);
        }
        cameras.add(new Camera(id, name, "Added camera", false, true, true, false));
        return id;
    }

    // ----------------------------------------------------------------- tables (rows)

    synchronized List<Map<String, Object>> cameraRows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Camera c : cameras) {
            rows.add(row("CameraID", c.id, "CameraName", c.name, "ServerID", serverID, "Description", c.description,
                    "IsPTZ", c.ptz, "LivePermitted", c.livePermitted, "PlaybackPermitted", c.playbackPermitted,
                    "PTZPermitted", c.ptzPermitted, "Active", c.active, "FrameWidth", 640, "FrameHeight", 480));
        }
        return rows;
    }

    /** Layouts; their camera lists follow the current cameras. */
    synchronized List<Map<String, Object>> layoutRows(int forServer) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (forServer != serverID) {
            return rows;
        }
        for (Object[] l : layouts()) {
            rows.add(row("LayoutID", l[0], "Name", l[1], "ServerID", serverID, "Description", l[2],
                    "LayoutType", l[3], "CameraList", l[4], "IsDefault", l[5], "IsSystemDefault", false,
                    "EnableSecurity", false, "Priority", l[6], "UserID", 0));
        }
        return rows;
    }

    /** {id, name, description, type, camera list, default, priority}. */
    private List<Object[]> layouts() {
        StringBuilder all = new StringBuilder();
        for (Camera c : cameras) {
            all.append(all.length() == 0 ? "" : ",").append("1-").append(c.id);
        }
        List<Object[]> l = new ArrayList<>();
        l.add(new Object[] {base + 201, "All Cameras", "Every camera of the server", 0x01, all.toString(), true, 1});
        l.add(new Object[] {base + 202, "Entrance", "Front entrance alone", 0x00, "1-" + (base + 102), false, 2});
        return l;
    }

    /** {id, name, width, height}. */
    private List<Object[]> maps() {
        List<Object[]> m = new ArrayList<>();
        m.add(new Object[] {base + 301, "Ground Floor", 800, 600});
        m.add(new Object[] {base + 302, "Upper Floor", 800, 600});
        return m;
    }

    synchronized List<Map<String, Object>> mapRows(int forServer) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (forServer != serverID) {
            return rows;
        }
        for (Object[] m : maps()) {
            rows.add(row("FaciMapID", m[0], "FacilityName", m[1], "Width", m[2], "Height", m[3], "ServerID", serverID));
        }
        return rows;
    }

    synchronized List<Map<String, Object>> mapImageRows(int mapID) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (mapID == base + 301 || mapID == base + 302) {
            rows.add(row("FaciMapID", mapID, "MapData", mapID == base + 301 ? groundFloorPng : upperFloorPng));
        }
        return rows;
    }

    synchronized List<Map<String, Object>> mapItemRows(int forServer) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (forServer != serverID) {
            return rows;
        }
        // item, map, link, link type (0 camera, 2 map, 3 door), x, y (thousandths), range, direction, length, data
        Object[][] items = {
            {base + 501, base + 301, base + 101, 0, 500, 420, true, 270, 120, ""},
            {base + 502, base + 301, base + 401, 3, 500, 930, false, 0, 0, String.valueOf(base + 401)},
            {base + 503, base + 301, base + 302, 2, 150, 150, false, 0, 0, ""},
            {base + 504, base + 302, base + 103, 0, 820, 260, true, 180, 150, ""},
        };
        int order = 0;
        for (Object[] i : items) {
            rows.add(row("ItemID", i[0], "FaciMapID", i[1], "LinkID", i[2], "iLinkType", i[3], "iX", i[4],
                    "iY", i[5], "Active", true, "bRange", i[6], "iDirection", i[7], "iLength", i[8],
                    "strData", i[9], "DisplayOrder", ++order, "ServerID", serverID));
        }
        return rows;
    }

    synchronized List<Map<String, Object>> doorRows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Door d : doors) {
            rows.add(row("DoorID", d.id, "DoorName", d.name, "ServerID", serverID, "CameraID", d.cameraID,
                    "DeviceAddress", d.address));
        }
        return rows;
    }

    synchronized List<Map<String, Object>> taskRows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Task t : tasks) {
            rows.add(row("ConditionID", t.conditionID, "TaskID", t.taskID, "ServerID", serverID, "Name", t.name,
                    "ConditionType", 1, "Active", true, "IntParam0", t.ints[0], "IntParam1", t.ints[1],
                    "IntParam2", t.ints[2], "StrParam0", t.strs[0], "StrParam1", t.strs[1]));
        }
        return rows;
    }

    synchronized List<Map<String, Object>> presetRows(int cameraID) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Preset p : presets(cameraID)) {
            rows.add(row("PresetID", p.id, "PresetName", p.name));
        }
        return rows;
    }

    /**
     * The checksum query's sum (Activity_Initialize): counts of cameras, layouts, permissions, maps,
     * map items, enabled tasks and doors, plus the names and camera lists. Names are summed by
     * character code rather than by length, so that any rename changes the sum. Parts the query
     * filters by server count 0 for another server's ID.
     */
    synchronized int checksum(int forServer) {
        long sum = (long) USERS * cameras.size() + tasks.size() + doors.size();
        if (forServer == serverID) {
            sum += cameras.size() + mapRows(forServer).size() + mapItemRows(forServer).size();
            for (Object[] l : layouts()) {
                sum += 1 + charSum((String) l[1]) + charSum((String) l[4]);
            }
            for (Camera c : cameras) {
                sum += charSum(c.name);
            }
        }
        return (int) sum;
    }

    private static long charSum(String s) {
        long n = 0;
        for (int i = 0; i < s.length(); i++) {
            n += s.charAt(i);
        }
        return n;
    }

    // ----------------------------------------------------------------- logs of a day

    /** System log of one day: entries every three hours, messages taken from the data set. */
    synchronized List<Map<String, Object>> systemLogRows(LocalDate day) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (day.isAfter(LocalDate.now())) {
            return rows;
        }
        int d = (int) day.toEpochDay();
        for (int i = 0; i < 8; i++) {
            LocalDateTime t = day.atTime(i * 3, (d * 7 + i * 11) % 60, (i * 17) % 60);
            Camera c = cameras.get(i % cameras.size());
            String msg;
            switch (i % 4) {
                case 0: msg = "Recording storage check passed"; break;
                case 1: msg = "Camera '" + c.name + "' connected"; break;
                case 2: msg = "User Guest logged in"; break;
                default: msg = "Camera '" + c.name + "' motion detection armed"; break;
            }
            rows.add(row("SystemLogID", d * 100 + i, "LogTime", t.format(STYLE_120), "LogMsg", msg));
        }
        return rows;
    }

    /**
     * All video/alarm/door log entries of one day, ordered by time: five motion events (type 1) per
     * camera, door entries (type 3) and door alarms (type 4) on each door's camera. Days after
     * today have none.
     */
    synchronized List<LogEntry> logs(LocalDate day) {
        List<LogEntry> out = new ArrayList<>();
        if (day.isAfter(LocalDate.now())) {
            return out;
        }
        int d = (int) day.toEpochDay();
        for (int ci = 0; ci < cameras.size(); ci++) {
            Camera c = cameras.get(ci);
            for (int j = 0; j < 5; j++) {
                LocalTime t = LocalTime.of((2 + ci + 4 * j) % 24, (7 * ci + 13 * j + 3 * (d % 7)) % 60, (11 * j + 5 * ci) % 60);
                out.add(new LogEntry(1, c.id, day.atTime(t), 15 + 10 * j, "Motion zone " + (j % 2 + 1), String.valueOf(j % 2 + 1)));
            }
        }
        int card = 1040;
        for (Door door : doors) {
            String who = door.id % 2 == 1 ? "Card " : "Badge ";
            int[][] entries = {{8, 2}, {12, 34}, {17, 45}};
            for (int[] e : entries) {
                card++;
                out.add(new LogEntry(3, door.cameraID, day.atTime(e[0], (e[1] + d % 5) % 60, card % 60), 10, door.name,
                        "1|" + door.id + "~" + door.name + "|1~" + who + card + "~Access Granted"));
            }
            out.add(new LogEntry(4, door.cameraID, day.atTime(2, 10 + door.id % 10, 30), 20, door.name,
                    "1|" + door.id + "~" + door.name + "|2~~Door Forced Open"));
            out.add(new LogEntry(4, door.cameraID, day.atTime(19, 20 + door.id % 10, 5), 60, door.name,
                    "1|" + door.id + "~" + door.name + "|3~~Door Held Open"));
        }
        out.sort(Comparator.comparing((LogEntry e) -> e.time).thenComparingInt(e -> e.cameraID));
        for (int i = 0; i < out.size(); i++) {
            out.get(i).logID = d * 1000 + i;
        }
        return out;
    }

    /** Log rows; StartTime in SQL style 108 (the server-wide SQL query) or 109 (everything else). */
    static List<Map<String, Object>> logRows(List<LogEntry> entries, boolean style108) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (LogEntry e : entries) {
            int second = e.time.toLocalTime().toSecondOfDay();
            rows.add(row("LogID", e.logID, "LogTypeID", e.typeID, "FileID", fileID(e.cameraID, e.time.toLocalDate()),
                    "CameraID", e.cameraID, "LogTime", e.time.format(STYLE_120),
                    "StartTime", e.time.format(style108 ? STYLE_108 : STYLE_109), "StartFrame", second * FPS,
                    "FrameCount", e.duration * FPS, "Duration", e.duration, "ZoneName", e.zoneName,
                    "Triggered", 1, "ZoneType", 0, "ZoneIDs", e.zoneIDs));
        }
        return rows;
    }

    /** One synthetic recording per camera and day (PROTOCOL.md §6.3). */
    static int fileID(int cameraID, LocalDate day) {
        return cameraID * 1000 + day.getDayOfYear();
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    // ----------------------------------------------------------------- map images

    /** A plain floor plan: rooms in pale colours, dark walls with door gaps. */
    private static BufferedImage floorPlan(int w, int h, boolean upper) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fill(img, 0, 0, w, h, 0xF4EFE4);
        if (upper) {
            fill(img, 20, 20, 370, 560, 0xDCE8F5);
            fill(img, 410, 20, 370, 270, 0xE8F5DC);
            fill(img, 410, 310, 370, 270, 0xF5E6DC);
        } else {
            fill(img, 20, 20, 480, 360, 0xDCE8F5);
            fill(img, 520, 20, 260, 360, 0xF5E6DC);
            fill(img, 20, 400, 760, 180, 0xE8F5DC);
        }
        int wall = 0x404040;
        fill(img, 0, 0, w, 10, wall);
        fill(img, 0, h - 10, w, 10, wall);
        fill(img, 0, 0, 10, h, wall);
        fill(img, w - 10, 0, 10, h, wall);
        if (upper) {
            fill(img, 395, 10, 10, 260, wall);
            fill(img, 395, 340, 10, 250, wall);
            fill(img, 405, 295, 300, 10, wall);
        } else {
            fill(img, 505, 10, 10, 300, wall);
            fill(img, 10, 385, 200, 10, wall);
            fill(img, 290, 385, 500, 10, wall);
            fill(img, 360, h - 10, 80, 10, 0xF4EFE4); // main door gap
        }
        return img;
    }

    private static void fill(BufferedImage img, int x, int y, int w, int h, int rgb) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                img.setRGB(i, j, rgb);
            }
        }
    }

    private static String png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
