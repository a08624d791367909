/*
 * Stand-in for the surveillance server, for running and testing the app here. The real server is
 * not to be had, so this plain Java 11 program speaks the app's protocol (../shared/PROTOCOL.md) on
 * localhost from its own small data set (DataSet.java): request framing and credentials (§0, §5),
 * the XML request/response commands and SQL queries (§1, §3.2). Binary and streaming commands
 * are handed to Media.java.
 *
 * Run: java standin.StandInServer [commandPort [dataPort [serverID [serverName]]]]
 * (defaults 4011, 4010, 1, "Stand-in Server"); it runs until killed.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    /** Users and passwords this server accepts (§0.1: the app's guest login, and one other user). */
    private static final Map<String, String> USERS = Map.of("Guest", "View", "Administrator", "admin123");
    private static final Set<Integer> MEDIA_COMMANDS = Set.of(370, 50015, 50020, 50037, 50016, 50017, 50012);
    private static final String[] FIELDS = {"CommandCode", "UID", "PWD", "CookieID", "CTKs", "IntParameter1",
        "IntParameter2", "IntParameter3", "StrParameter1", "StrParameter2", "StrParameter3"};
    private static final byte[] ENVELOPE_END = "</SOAP-ENV:Envelope>".getBytes(StandardCharsets.US_ASCII);
    private static final int MAX_REQUEST = 1 << 20;
    /** How long a client may take to send its request. */
    private static final int REQUEST_TIMEOUT_MS = 10_000;
    /** How long a door stays open after an Admit action. */
    static final long ADMIT_MS = 5_000;

    private final int requestedCommandPort, requestedDataPort;
    private final int serverID;
    private final String serverName;
    private final DataSet data;
    private volatile String version = "6.0.0.0";
    volatile int playbackSplit, playbackFirstFcc, livePreamble, timelineResets;
    private final List<String[]> siblings = Collections.synchronizedList(new ArrayList<>());
    private final List<String> triggered = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> commands = Collections.synchronizedList(new ArrayList<>());
    private final List<String> controls = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, Ptz> ptz = new ConcurrentHashMap<>();
    private final Map<Integer, DoorState> doorStates = new ConcurrentHashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private ServerSocket commandSocket, dataSocket;

    public StandInServer(int commandPort, int dataPort) {
        this(commandPort, dataPort, 1, "Stand-in Server");
    }

    /** serverID should be small (1..100): the data set's IDs are offset by (serverID - 1) * 1000. */
    public StandInServer(int commandPort, int dataPort, int serverID, String serverName) {
        this.requestedCommandPort = commandPort;
        this.requestedDataPort = dataPort;
        this.serverID = serverID;
        this.serverName = serverName;
        this.data = new DataSet(serverID);
    }

    public static void main(String[] args) throws Exception {
        int cmd = args.length > 0 ? Integer.parseInt(args[0]) : 4011;
        int dat = args.length > 1 ? Integer.parseInt(args[1]) : 4010;
        int id = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        String name = args.length > 3 ? args[3] : "Stand-in Server";
        StandInServer s = new StandInServer(cmd, dat, id, name);
        s.start();
        System.out.println("Stand-in server " + id + " '" + name + "' on 127.0.0.1, command port "
                + s.commandPort() + ", data port " + s.dataPort());
        Thread.currentThread().join();
    }

    // ----------------------------------------------------------------- life cycle and settings

    /** Binds both ports on 127.0.0.1 and accepts connections, one thread per connection. */
    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        commandSocket = new ServerSocket();
        commandSocket.setReuseAddress(true);
        commandSocket.bind(new InetSocketAddress(lo, requestedCommandPort), 50);
        dataSocket = new ServerSocket();
        dataSocket.setReuseAddress(true);
        dataSocket.bind(new InetSocketAddress(lo, requestedDataPort), 50);
        acceptLoop(commandSocket, false);
        acceptLoop(dataSocket, true);
    }

    /** Closes both ports and every connection still open. */
    public synchronized void stop() {
        closeQuietly(commandSocket);
        closeQuietly(dataSocket);
        for (Socket s : clients) {
            closeQuietly(s);
        }
        clients.clear();
    }

    /** The bound command port (useful when 0 was asked for). */
    public int commandPort() {
        return commandSocket != null ? commandSocket.getLocalPort() : requestedCommandPort;
    }

    public int dataPort() {
        return dataSocket != null ? dataSocket.getLocalPort() : requestedDataPort;
    }

    public int serverID() {
        return serverID;
    }

    public String serverName() {
        return serverName;
    }

    /** The Version 50002 reports (default "6.0.0.0"; below 5.5.20.4 the app shows its update warning). */
    public void setVersion(String version) {
        this.version = version;
    }

    /** Each playback record is written as its first `bytes` bytes, a 50 ms pause, then the rest (0: one write). */
    public void splitPlaybackRecords(int bytes) {
        this.playbackSplit = bytes;
    }

    /** The data-port stream starts with this many stray bytes before its first "VA" frame (0: none). */
    public void setLivePreamble(int bytes) {
        this.livePreamble = bytes;
    }

    /** The next `count` timeline requests (50020) are answered with a connection reset. */
    public void resetTimelines(int count) {
        this.timelineResets = count;
    }

    /** The first record of each playback stream carries this FourCC and no key flag (0: MJPG like the rest). */
    public void setFirstPlaybackFourCC(int fcc) {
        this.playbackFirstFcc = fcc;
    }

    /**
     * Adds another server to this one's shared-servers answer (SQL-h). The query excludes the
     * address the app is connected to, so a sibling on the same host must be given a different
     * spelling of it (e.g. "localhost" when the app uses "127.0.0.1").
     */
    public void addSibling(String name, int serverID, String ip, int dataPort, int cmdPort) {
        siblings.add(new String[] {String.valueOf(serverID), name, ip, String.valueOf(dataPort), String.valueOf(cmdPort)});
    }

    /** Command codes of the requests on the command port, oldest first. */
    public List<Integer> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Control ints received on playback sockets, one command a string (e.g. "3 2"), oldest first. */
    public List<String> controls() {
        synchronized (controls) {
            return new ArrayList<>(controls);
        }
    }

    void control(String ints) {
        controls.add(ints);
    }

    /** Names of the tasks triggered by 700 requests, oldest first. */
    public List<String> triggered() {
        synchronized (triggered) {
            return new ArrayList<>(triggered);
        }
    }

    /** Renames a camera; changes the checksum. False if there is no such camera. */
    public boolean renameCamera(int cameraID, String name) {
        return data.renameCamera(cameraID, name);
    }

    /** Adds an ordinary camera; changes the checksum. Returns the new camera's ID. */
    public int addCamera(String name) {
        return data.addCamera(name);
    }

    /** The checksum SQL-a gives for this server's own ID. */
    public int checksum() {
        return data.checksum(serverID);
    }

    // ----------------------------------------------------------------- used by Media

    public String cameraName(int cameraID) {
        DataSet.Camera c = data.camera(cameraID);
        return c == null ? null : c.name;
    }

    public boolean playbackPermitted(int cameraID) {
        DataSet.Camera c = data.camera(cameraID);
        return c != null && c.playbackPermitted;
    }

    /** E.g. "pan 30 tilt -10 zoom 2x"; "" for a camera that is not PTZ. */
    public String ptzState(int cameraID) {
        DataSet.Camera c = data.camera(cameraID);
        if (c == null || !c.ptz) {
            return "";
        }
        return ptzOf(cameraID).text();
    }

    /** Open, lock and alarm state of a door as 61020 reports it; null for an unknown door. */
    public int[] doorState(int doorID) {
        return data.door(doorID) == null ? null : doorStateOf(doorID).get();
    }

    // ----------------------------------------------------------------- connections

    private void acceptLoop(ServerSocket server, boolean dataPort) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    clients.removeIf(Socket::isClosed);
                    clients.add(s);
                    Thread c = new Thread(() -> handle(s, dataPort), "standin-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed by stop(), or a failed accept: the loop condition decides
                }
            }
        }, "standin-accept-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    private void handle(Socket socket, boolean dataPort) {
        boolean handedOver = false;
        try {
            socket.setSoTimeout(REQUEST_TIMEOUT_MS);
            String envelope = readRequest(socket.getInputStream());
            if (envelope == null) {
                return;
            }
            Map<String, String> f = fields(envelope);
            boolean authorised = authenticate(f);
            socket.setSoTimeout(0);
            if (dataPort) {
                Matcher m = Pattern.compile("<item>\\s*(-?\\d+)\\s*</item>").matcher(envelope);
                if (authorised && m.find()) {
                    handedOver = true;
                    Media.live(this, Integer.parseInt(m.group(1)), socket);
                }
                return;
            }
            int code = toInt(f.get("CommandCode"), -1);
            commands.add(code);
            if (MEDIA_COMMANDS.contains(code)) {
                if (authorised) {
                    Map<String, String> mf = new HashMap<>();
                    for (String k : new String[] {"CommandCode", "CookieID", "IntParameter1", "IntParameter2",
                        "IntParameter3", "StrParameter1", "StrParameter2", "StrParameter3"}) {
                        mf.put(k, f.get(k));
                    }
                    handedOver = true;
                    Media.command(this, code, mf, socket);
                }
                return;
            }
            String reply = authorised ? answer(code, f) : response(3, "Login failed", null);
            OutputStream out = socket.getOutputStream();
            out.write(reply.getBytes(StandardCharsets.UTF_8));
            out.flush();
            socket.shutdownOutput();
        } catch (IOException e) {
            // the client went away (PtzCommand closes without reading the reply)
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (!handedOver) {
                closeQuietly(socket);
            }
        }
    }

    /**
     * Reads one request (§0.2): type byte, int32 LE total length including the 5 header bytes,
     * then the envelope. The client never half-closes, so the length decides. Where the client
     * counted characters instead of bytes (non-ASCII text), reading goes on to the envelope's end.
     */
    static String readRequest(InputStream raw) throws IOException {
        DataInputStream in = new DataInputStream(raw);
        int type = in.read();
        if (type < 0) {
            return null;
        }
        int total = Integer.reverseBytes(in.readInt());
        if (total < 5 || total > MAX_REQUEST) {
            return null;
        }
        byte[] body = new byte[total - 5];
        in.readFully(body);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(body);
        while (!endsWith(buf.toByteArray(), ENVELOPE_END) && buf.size() < MAX_REQUEST) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            buf.write(b);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean endsWith(byte[] a, byte[] tail) {
        if (a.length < tail.length) {
            return false;
        }
        for (int i = 0; i < tail.length; i++) {
            if (a[a.length - tail.length + i] != tail[i]) {
                return false;
            }
        }
        return true;
    }

    /** The envelope's fields by element name (strings raw, as the app inserts them, except StrParameter1). */
    static Map<String, String> fields(String envelope) {
        Map<String, String> f = new HashMap<>();
        for (String name : FIELDS) {
            Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(envelope);
            f.put(name, m.find() ? m.group(1) : "");
        }
        f.put("StrParameter1", htmlUnescape(f.get("StrParameter1")));
        return f;
    }

    /** Undoes TextUtils.htmlEncode (&amp; &lt; &gt; &quot; &#39;) and other character references. */
    static String htmlUnescape(String s) {
        Matcher m = Pattern.compile("&(amp|lt|gt|quot|apos|#\\d+|#[xX][0-9a-fA-F]+);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r;
            switch (e) {
                case "amp": r = "&"; break;
                case "lt": r = "<"; break;
                case "gt": r = ">"; break;
                case "quot": r = "\""; break;
                case "apos": r = "'"; break;
                default:
                    int cp = e.charAt(1) == 'x' || e.charAt(1) == 'X'
                            ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    r = new String(Character.toChars(cp));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ----------------------------------------------------------------- credentials (§5.1)

    private static boolean authenticate(Map<String, String> f) {
        try {
            long ctks = Long.parseLong(f.get("CTKs").trim());
            String user = decrypt(f.get("UID"), ctks);
            String pwd = decrypt(f.get("PWD"), ctks);
            for (Map.Entry<String, String> u : USERS.entrySet()) {
                if (u.getKey().equalsIgnoreCase(user) && u.getValue().equals(pwd)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // missing or malformed fields, wrong key: not authorised
        }
        return false;
    }

    /**
     * The server side of the app's 3DES scheme: key = SHA-1 of int64 LE (CTKs - 86400), padded with
     * zeros to 24 bytes; DESede/CBC/PKCS5Padding with a fixed IV; plaintext UTF-16LE; Base64.
     */
    static String decrypt(String base64, long ctks) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(ctks), "DESede"), new IvParameterSpec(IV));
        byte[] plain = c.doFinal(java.util.Base64.getDecoder().decode(base64.trim()));
        return new String(plain, StandardCharsets.UTF_16LE);
    }

    private static final byte[] IV = {(byte) 0xAC, (byte) 0xDF, 0x0F, 0x2A, 0x6F, 0x66, 0x51, (byte) 0xD3};

    static byte[] key(long ctks) throws Exception {
        long salt = ctks - 86400L;
        byte[] le = new byte[8];
        for (int i = 0; i < 8; i++) {
            le[i] = (byte) (salt >>> (8 * i));
        }
        byte[] key = new byte[24];
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(le);
        System.arraycopy(sha, 0, key, 0, sha.length);
        return key;
    }

    // ----------------------------------------------------------------- XML commands

    private String answer(int code, Map<String, String> f) {
        int i1 = toInt(f.get("IntParameter1"), 0);
        int i2 = toInt(f.get("IntParameter2"), 0);
        int i3 = toInt(f.get("IntParameter3"), 0);
        String s1 = f.get("StrParameter1"), s2 = f.get("StrParameter2"), s3 = f.get("StrParameter3");
        switch (code) {
            case 411:
                return response(1, null, null);
            case 50002:
                return data(serverInfo());
            case 50003:
                return data(this.data.cameraRows());
            case 50010:
                return data(this.data.layoutRows(i1));
            case 50032:
                return data(this.data.mapRows(i1));
            case 50033:
                return data(this.data.mapItemRows(i1));
            case 61030:
                return data(this.data.doorRows());
            case 51100:
                return data(this.data.taskRows());
            case 50009: {
                DataSet.Camera c = this.data.camera(i1);
                return c == null ? error("unknown camera " + i1) : data(this.data.presetRows(i1));
            }
            case 1:
                return ptzCommand(i1, i2, s1, s2);
            case 61020: {
                int[] st = doorState(i1);
                return st == null ? error("unknown door " + i1)
                        : data(List.of(DataSet.row("OpenState", st[0], "LockState", st[1], "AlarmState", st[2])));
            }
            case 61010:
                if (this.data.door(i1) == null || i2 < 0 || i2 > 3) {
                    return error("unknown door or action");
                }
                doorStateOf(i1).act(i2);
                return response(1, null, null);
            case 700: {
                DataSet.Task t = this.data.task(i1, i2, i3, s1, s2);
                if (t == null) {
                    return error("no such task");
                }
                triggered.add(t.name);
                return response(1, null, null);
            }
            case 50034: {
                LocalDate day = date(i1, i2, i3);
                return day == null ? error("bad date") : data(DataSet.logRows(this.data.logs(day), false));
            }
            case 50040: {
                LocalDate day = mdy(s1);
                if (day == null || this.data.camera(i1) == null) {
                    return error("bad camera or date");
                }
                List<DataSet.LogEntry> motion = new ArrayList<>();
                for (DataSet.LogEntry e : this.data.logs(day)) {
                    if (e.cameraID == i1 && e.typeID == 1) {
                        motion.add(e);
                    }
                }
                return data(DataSet.logRows(motion, false));
            }
            case 50014:
                return sql(s1);
            default:
                return error("unknown command " + code);
        }
    }

    private List<Map<String, Object>> serverInfo() {
        Runtime rt = Runtime.getRuntime();
        double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
        double cpu = load < 0 ? 0 : Math.min(100, 100 * load / rt.availableProcessors());
        long usedMB = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        int cams = this.data.cameraRows().size();
        return List.of(DataSet.row("ServerID", serverID, "ServerName", serverName, "Version", version,
                "MaxLicenses", 16, "AvailableLicenses", Math.max(0, 16 - cams), "CpuUsage", Math.round(cpu * 10) / 10.0,
                "MemUsage", usedMB, "MemTotal", rt.maxMemory(), "DiskSpace", new java.io.File(".").getUsableSpace(),
                "SerialNumber", String.format("SI-%04d-%08X", serverID, serverName.hashCode())));
    }

    // 50014: the queries of PROTOCOL.md §1.2, recognised by key substrings (order matters: the
    // checksum query names every table, and the older log queries also join on ZoneIDs).
    private static final Pattern SERVER_ID = Pattern.compile("ServerID\\s*=\\s*(\\d+)");
    private static final Pattern CAMERA_ID = Pattern.compile("CameraID\\s*=\\s*(\\d+)");
    private static final Pattern MAP_ID = Pattern.compile("FaciMapID\\s*=\\s*(\\d+)");
    private static final Pattern LOG_TYPE = Pattern.compile("LogTypeID\\s*=\\s*(\\d+)");
    private static final Pattern BETWEEN = Pattern.compile("BETWEEN\\s*'(\\d+)/(\\d+)/(\\d+)");
    private static final Pattern NOT_IP = Pattern.compile("IPAddress\\s*<>\\s*'((?:[^']|'')*)'");

    private String sql(String q) {
        if (q.contains("AS CheckSum")) {                                            // a
            return data(List.of(DataSet.row("CheckSum", this.data.checksum(num(SERVER_ID, q)))));
        }
        if (q.contains("MapData") && q.contains("FM_FacilityMap")) {                // i
            return data(this.data.mapImageRows(num(MAP_ID, q)));
        }
        if (q.contains("FM_FacilityMapItems")) {                                    // b
            return data(this.data.mapItemRows(num(SERVER_ID, q)));
        }
        if (q.contains("FROM FM_FacilityMap") && q.contains("FacilityName")) {      // c
            return data(this.data.mapRows(num(SERVER_ID, q)));
        }
        if (q.contains("FROM System_Log")) {                                        // d
            LocalDate day = between(q);
            if (day == null) {
                return error("no date");
            }
            return data(num(SERVER_ID, q) == serverID ? this.data.systemLogRows(day) : List.of());
        }
        if (q.contains("dbo.VideoFilesLog.StartTime, 108") && q.contains("WHERE ServerID =")) {   // e
            LocalDate day = between(q);
            if (day == null) {
                return error("no date");
            }
            return data(DataSet.logRows(num(SERVER_ID, q) == serverID ? this.data.logs(day) : List.of(), true));
        }
        boolean g = q.contains("dbo.CameraZones.ZoneType");
        if ((g || q.contains("dbo.VideoFilesLog.ZoneIDs")) && q.contains("WHERE dbo.VideoFiles.CameraID =")) {  // g, f
            LocalDate day = between(q);
            if (day == null) {
                return error("no date");
            }
            int camera = num(CAMERA_ID, q);
            int type = g ? -1 : num(LOG_TYPE, q);
            List<DataSet.LogEntry> rows = new ArrayList<>();
            for (DataSet.LogEntry e : this.data.logs(day)) {
                if (e.cameraID == camera && (type < 0 || e.typeID == type)) {
                    rows.add(e);
                }
            }
            return data(DataSet.logRows(rows, false));
        }
        if (q.contains("dbo.WA_Location_Server")) {                                 // h
            Matcher m = NOT_IP.matcher(q);
            String exclude = m.find() ? m.group(1).replace("''", "'") : null;
            List<Map<String, Object>> rows = new ArrayList<>();
            synchronized (siblings) {
                for (String[] s : siblings) {
                    if (!s[2].equalsIgnoreCase(exclude)) {
                        // no WAN location: those LEFT JOIN columns are NULL, i.e. left out
                        rows.add(DataSet.row("ServerID", Integer.parseInt(s[0]), "ServerName", s[1], "IPAddress", s[2],
                                "DefaultPort", Integer.parseInt(s[3]), "CommandPort", Integer.parseInt(s[4])));
                    }
                }
            }
            return data(rows);
        }
        return error("unrecognised query");
    }

    private static int num(Pattern p, String q) {
        Matcher m = p.matcher(q);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    private static LocalDate between(String q) {
        Matcher m = BETWEEN.matcher(q);
        return m.find() ? date(toInt(m.group(3), 0), toInt(m.group(1), 0), toInt(m.group(2), 0)) : null;
    }

    /** "M/D/YYYY" (50040), or null. */
    private static LocalDate mdy(String s) {
        Matcher m = Pattern.compile("^\\s*(\\d+)/(\\d+)/(\\d+)").matcher(s);
        return m.find() ? date(toInt(m.group(3), 0), toInt(m.group(1), 0), toInt(m.group(2), 0)) : null;
    }

    private static LocalDate date(int y, int m, int d) {
        try {
            return LocalDate.of(y, m, d);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ----------------------------------------------------------------- PTZ

    private String ptzCommand(int cameraID, int speed, String s1, String s2) {
        DataSet.Camera c = this.data.camera(cameraID);
        if (c == null || !c.ptz || !c.ptzPermitted) {
            return error("not a PTZ camera");
        }
        Ptz p = ptzOf(cameraID);
        if ("RecallPreset".equals(s1)) {
            int presetID = toInt(s2, -1);
            for (DataSet.Preset pr : this.data.presets(cameraID)) {
                if (pr.id == presetID) {
                    p.jump(pr.pan, pr.tilt, pr.zoom);
                    return response(1, null, null);
                }
            }
            return error("unknown preset");
        }
        if ("PTZAction".equals(s1) && p.action(s2, speed)) {
            return response(1, null, null);
        }
        return error("unknown PTZ action");
    }

    private Ptz ptzOf(int cameraID) {
        return ptz.computeIfAbsent(cameraID, k -> new Ptz());
    }

    /**
     * Pan/tilt/zoom of one PTZ camera. A move (cmdPanLeft, cmdTiltUp, cmdZoomIn, ...) runs until
     * any *Stop action: pan and tilt at speed * 0.4 degrees per second (the app's speed 25 gives
     * 10°/s), zoom at speed * 0.02x per second. Pan wraps within ±180, tilt stays within ±90 and
     * zoom within 1x..20x. RecallPreset jumps to the preset's position and ends any move.
     */
    static final class Ptz {
        private double pan, tilt, zoom = 1;
        private int axis = -1;           // 0 pan, 1 tilt, 2 zoom, -1 still
        private double rate;             // units per second, signed
        private long since;

        synchronized boolean action(String name, int speed) {
            settle();
            if (name.endsWith("Stop")) {
                axis = -1;
                return true;
            }
            double s = Math.max(1, speed);
            switch (name) {
                case "cmdPanLeft": return move(0, -0.4 * s);
                case "cmdPanRight": return move(0, 0.4 * s);
                case "cmdTiltUp": return move(1, 0.4 * s);
                case "cmdTiltDown": return move(1, -0.4 * s);
                case "cmdZoomIn": return move(2, 0.02 * s);
                case "cmdZoomOut": return move(2, -0.02 * s);
                default: return false;
            }
        }

        private boolean move(int axis, double rate) {
            this.axis = axis;
            this.rate = rate;
            this.since = System.nanoTime();
            return true;
        }

        synchronized void jump(double pan, double tilt, double zoom) {
            axis = -1;
            this.pan = pan;
            this.tilt = tilt;
            this.zoom = zoom;
        }

        /** Folds the running move into the position. */
        private void settle() {
            if (axis < 0) {
                return;
            }
            long now = System.nanoTime();
            double d = rate * (now - since) / 1e9;
            since = now;
            if (axis == 0) {
                pan = ((pan + d) % 360 + 540) % 360 - 180;
            } else if (axis == 1) {
                tilt = Math.max(-90, Math.min(90, tilt + d));
            } else {
                zoom = Math.max(1, Math.min(20, zoom + d));
            }
        }

        synchronized String text() {
            settle();
            double z = Math.round(zoom * 10) / 10.0;
            String zs = z == Math.rint(z) ? String.valueOf((long) z) : String.valueOf(z);
            return "pan " + Math.round(pan) + " tilt " + Math.round(tilt) + " zoom " + zs + "x";
        }
    }

    // ----------------------------------------------------------------- doors

    private DoorState doorStateOf(int doorID) {
        return doorStates.computeIfAbsent(doorID, k -> new DoorState());
    }

    /**
     * State of one door, driven by 61010's actions: 0 Unlock → unlocked; 3 Lock → locked;
     * 1 Schedule → unlocked from 07:00 to 19:00 local time and locked otherwise; 2 Admit → the
     * door opens (OpenState 1, unlocked) for ADMIT_MS and then returns to its mode. Doors start
     * locked and closed. AlarmState is 0 (no alarm).
     */
    static final class DoorState {
        private int mode = 3;
        private long admitUntil;

        synchronized void act(int action) {
            if (action == 2) {
                admitUntil = System.currentTimeMillis() + ADMIT_MS;
            } else {
                mode = action;
            }
        }

        /** {OpenState, LockState, AlarmState}. */
        synchronized int[] get() {
            boolean admitting = System.currentTimeMillis() < admitUntil;
            int locked;
            if (admitting || mode == 0) {
                locked = 0;
            } else if (mode == 1) {
                int h = LocalTime.now().getHour();
                locked = h >= 7 && h < 19 ? 0 : 1;
            } else {
                locked = 1;
            }
            return new int[] {admitting ? 1 : 0, locked, 0};
        }
    }

    // ----------------------------------------------------------------- reply format (§3.2)

    private static String data(List<Map<String, Object>> rows) {
        return response(2, null, rows);
    }

    private static String error(String message) {
        return response(0, message, null);
    }

    static String response(int code, String message, List<Map<String, Object>> rows) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Response>\n");
        sb.append("  <ResultCode>").append(code).append("</ResultCode>\n");
        if (message != null) {
            sb.append("  <Message>").append(escape(message)).append("</Message>\n");
        }
        if (rows != null) {
            sb.append("  <Rows>\n");
            for (Map<String, Object> row : rows) {
                sb.append("    <Row>");
                for (Map.Entry<String, Object> col : row.entrySet()) {
                    Object v = col.getValue();
                    if (v == null) {
                        continue;   // SQL NULL: the element is left out
                    }
                    String text = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v);
                    sb.append('<').append(col.getKey()).append('>').append(escape(text))
                            .append("</").append(col.getKey()).append('>');
                }
                sb.append("</Row>\n");
            }
            sb.append("  </Rows>\n");
        }
        return sb.append("</Response>\n").toString();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
