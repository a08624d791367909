/*
 * Part of the stand-in server used to run and test the app here (it is not the real server): the
 * binary and streaming commands of ../shared/PROTOCOL.md §4. Every picture is a JPEG drawn with
 * java.awt (headless) that shows the camera's name, the time (live: now; playback: the recorded
 * time), the PTZ state and what is playing.
 *
 *   370    thumbnail: int32 0, int32 N, N bytes JPEG of i2 x i3, close                       (§4.5)
 *   50015  live MJPEG: int32 N, int32 0, N bytes JPEG, repeated at FPS until the client goes (§4.2)
 *   data   live "VA" frames, streaming mode 3 (JPEG), same pace                              (§4.1)
 *   50020  1440 bytes, one per minute of the asked day: 0 none, 1 recorded, 2 motion, close  (§4.6)
 *   50037, 50016  int32 fileID, int32 frameIndex (fileID 0: no recording), close       (§4.3a, §4.3b)
 *   50017, 50012  recorded frames (FourCC MJPG) obeying the control ints read alongside (§4.3)
 *
 * Recording model (computed from the clock, nothing stored): a camera with playback permission
 * has recorded every day from DAYS-1 days ago up to now, except 03:00-04:00 each day; minutes
 * where (minuteOfDay + 7 * cameraID) % 30 < 3 have motion. One file per camera and day:
 * fileID = cameraID * 1000 + dayOfYear, frameIndex = secondOfDay * FPS + frame, FPS frames a
 * second. Times on the wire are .NET ticks of the local wall-clock time. 50037 for a time in the
 * gap gives that day's next recorded frame (04:00); for a day without recording, a time after now
 * or a camera without playback permission it gives fileID 0, which the app shows as "no recorded
 * video". A 50017 for a file without recording gets record type 8 (no recorded data of the day).
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public final class Media {
    static final int FPS = 5, W = 320, H = 240, DAYS = 7;
    static final int GAP_FROM = 3 * 3600, GAP_TO = 4 * 3600; // seconds of day without recording
    static final long FPD = 86400L * FPS; // frames per day = frames per file
    static final long TICKS_AT_EPOCH = 621355968000000000L;
    static final int MJPG = 0x47504A4D, KEY = 0x01000000;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern DATE =
        Pattern.compile("(\\d+)/(\\d+)/(\\d+)(?:\\s+(\\d+):(\\d+)(?::(\\d+))?\\s*([AaPp][Mm])?)?");

    static {
        System.setProperty("java.awt.headless", "true");
        ImageIO.setUseCache(false);
    }

    private Media() {
    }

    /** Command-port binary commands 370, 50015, 50020, 50037, 50016, 50017 and 50012. */
    public static void command(StandInServer server, int code, Map<String, String> f, Socket socket) {
        try {
            socket.setSoTimeout(0);
            socket.setTcpNoDelay(true);
            int cam = num(f.get("IntParameter1"));
            if (code == 50015) {
                stream(server, num(f.get("StrParameter1")), socket, false);
            } else if (code == 50017 || code == 50012) {
                new Player(server, socket, code == 50012, cam).run(num(f.get("IntParameter2")),
                    num(f.get("IntParameter3")));
            } else {
                byte[] reply;
                if (code == 370) {
                    String name = server.cameraName(cam);
                    if (name == null) {
                        return;
                    }
                    int w = size(num(f.get("IntParameter2")), W, 1920), h = size(num(f.get("IntParameter3")), H, 1080);
                    byte[] jpg = picture(w, h, cam, LocalDateTime.now(), name, server.ptzState(cam), "");
                    reply = le(8 + jpg.length).putInt(0).putInt(jpg.length).put(jpg).array();
                } else if (code == 50020 && server.timelineResets > 0) {
                    server.timelineResets--;
                    socket.setSoLinger(true, 0);
                    socket.close();
                    return;
                } else if (code == 50020) {
                    reply = new byte[1440];
                    LocalDateTime day = parse(f.get("StrParameter1"));
                    for (int m = 0; day != null && server.playbackPermitted(cam) && m < 1440; m++) {
                        long first = frame(day.toLocalDate().atStartOfDay().plusMinutes(m)), at = seek(first, 1);
                        reply[m] = (byte) (at >= 0 && at < first + 60 * FPS ? (motion(cam, m) ? 2 : 1) : 0);
                    }
                } else { // 50037, 50016
                    LocalDateTime t = parse(f.get("StrParameter1"));
                    long at = t == null || !server.playbackPermitted(cam) ? -1 : seek(frame(t), 1);
                    boolean ok = at >= 0 && Math.floorDiv(at, FPD) == Math.floorDiv(frame(t), FPD);
                    reply = le(8).putInt(ok ? fileID(cam, at) : 0).putInt(ok ? (int) Math.floorMod(at, FPD) : 0).array();
                }
                OutputStream out = socket.getOutputStream();
                out.write(reply);
                out.flush();
                socket.shutdownOutput();
                socket.setSoTimeout(5000); // let the client read to EOF and close first
                InputStream in = socket.getInputStream();
                while (in.read() >= 0) {
                    // nothing is expected
                }
            }
        } catch (Throwable e) {
            // the client went away, or a malformed request
        } finally {
            close(socket);
        }
    }

    /** Data-port live stream for one camera. */
    public static void live(StandInServer server, int cameraID, Socket socket) {
        try {
            socket.setSoTimeout(0);
            socket.setTcpNoDelay(true);
            stream(server, cameraID, socket, true);
        } catch (Throwable e) {
            // the client went away
        } finally {
            close(socket);
        }
    }

    /** Live JPEG frames until the client closes: "VA" frames (data port) or 50015 records. */
    private static void stream(StandInServer server, int cam, Socket socket, boolean va) throws Exception {
        if (server.cameraName(cam) == null) {
            return;
        }
        daemon(() -> { // the client sends nothing more; its EOF ends the stream
            try {
                InputStream in = socket.getInputStream();
                while (in.read() >= 0) {
                    // ignore
                }
            } catch (IOException e) {
                // closed
            }
            close(socket);
        });
        OutputStream out = socket.getOutputStream();
        out.write(new byte[va ? server.livePreamble : 0]);
        long due = System.currentTimeMillis();
        for (String name; !socket.isClosed() && (name = server.cameraName(cam)) != null; ) {
            byte[] jpg = picture(W, H, cam, LocalDateTime.now(), name, server.ptzState(cam), "LIVE");
            ByteBuffer b;
            if (va) { // 'V','A', TotalLength, CameraID, mode 3, key, width, height, motion time, JPEG, 2 trailer bytes
                b = le(20 + jpg.length).put((byte) 'V').put((byte) 'A').putInt(20 + jpg.length).putInt(cam)
                    .put((byte) 3).put((byte) 1).putShort((short) W).putShort((short) H).putShort((short) 0).put(jpg);
            } else {
                b = le(8 + jpg.length).putInt(jpg.length).putInt(0).put(jpg);
            }
            out.write(b.array());
            out.flush();
            due = Math.max(due + 1000 / FPS, System.currentTimeMillis());
            Thread.sleep(Math.max(1, due - System.currentTimeMillis()));
        }
    }

    /**
     * One 50017 (or 50012, legacy) playback connection. cur is the frame last sent, or, while
     * fresh, the frame to start from. This thread sends at FPS while not paused, advancing by
     * speed frames each time; a second thread reads the control ints (§4.3a table) and applies them.
     */
    private static final class Player {
        final StandInServer server;
        final Socket socket;
        final boolean legacy;
        final int fileID, cam;
        final String name;
        long cur;
        boolean fresh = true, paused, eof, first = true;
        int speed = 1;

        /** The request's i1 is the fileID; the camera is fileID / 1000. */
        Player(StandInServer server, Socket socket, boolean legacy, int fileID) {
            this.server = server;
            this.socket = socket;
            this.legacy = legacy;
            this.fileID = fileID;
            this.cam = fileID / 1000;
            this.name = server.cameraName(cam);
        }

        /** i2 = start frame index, i3 = mode (-1: one step back). */
        synchronized void run(int index, int mode) throws Exception {
            long start = fileFrame(fileID, index), day = Math.floorDiv(start, FPD) * FPD;
            if (name == null || !server.playbackPermitted(cam) || start < 0 || seek(start, 1) < 0
                    || seek(day + FPD - 1, -1) < day) {
                ints(8); // no recorded data of the selected day: the client stops
                socket.setSoTimeout(5000);
                socket.getInputStream().read();
                return;
            }
            cur = start;
            daemon(this::control);
            if (mode == -1) {
                paused = true;
                fresh = false;
                step(-1);
            }
            long due = 0;
            while (!socket.isClosed()) {
                long now = System.currentTimeMillis();
                if (paused) {
                    due = 0;
                    wait(1000);
                } else if (due == 0 || now < due) {
                    due = due == 0 ? now + 1000 / FPS : due;
                    wait(Math.max(1, due - now));
                } else {
                    due = Math.max(due + 1000 / FPS, now);
                    step(speed);
                }
            }
        }

        /**
         * Sends the recorded frame delta frames on (cur itself while fresh). Forward past the newest
         * recording it says EOF once and then follows the newest frame; backward past the oldest
         * one it sends nothing.
         */
        void step(int delta) throws IOException {
            int dir = delta < 0 ? -1 : 1;
            long f = seek(fresh ? cur : cur + delta, dir);
            if (f < 0 && dir > 0) {
                f = seek(Long.MAX_VALUE, -1);
                if (!eof) {
                    ints(0);
                    eof = true;
                }
                if (f <= cur && !fresh) {
                    return;
                }
            }
            if (f >= 0) {
                fresh = false;
                cur = f;
                send(f);
            }
        }

        void send(long f) throws IOException {
            int fcc = first && server.playbackFirstFcc != 0 ? server.playbackFirstFcc : MJPG;
            int file = fileID(cam, f), index = (int) Math.floorMod(f, FPD) | (fcc == MJPG ? KEY : 0);
            first = false;
            LocalDateTime t = time(f);
            String what = (paused ? "PLAYBACK paused" : "PLAYBACK " + speed + "x")
                + (motion(cam, t.getHour() * 60 + t.getMinute()) ? "  MOTION" : "");
            byte[] jpg = picture(W, H, cam, t, name, server.ptzState(cam), what);
            long ticks = Math.floorDiv(f * 1000, FPS) * 10000 + TICKS_AT_EPOCH;
            ByteBuffer b;
            if (legacy) { // size, header length 28, ticks, fileID, frames in file, index
                b = le(28 + jpg.length).putInt(28 + jpg.length).putInt(28).putLong(ticks).putInt(file)
                    .putInt((int) FPD).putInt(index);
            } else { // size, fileID, FourCC, frames in file, index, ticks, width, height, fps * 10
                b = le(34 + jpg.length).putInt(34 + jpg.length).putInt(file).putInt(fcc).putInt((int) FPD)
                    .putInt(index).putLong(ticks).putShort((short) W).putShort((short) H).putShort((short) (FPS * 10));
            }
            OutputStream out = socket.getOutputStream();
            byte[] record = b.put(jpg).array();
            int split = server.playbackSplit;
            if (split > 0) { // the header arrives split across segments
                out.write(record, 0, split);
                out.flush();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            out.write(record, split, record.length - split);
            out.flush();
        }

        void ints(int v) throws IOException {
            socket.getOutputStream().write(le(4).putInt(v).array());
            socket.getOutputStream().flush();
        }

        /** Reads the control ints until the client goes, then closes the socket. */
        void control() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int c = Integer.reverseBytes(in.readInt());
                    int[] a = new int[c == 3 ? 1 : c == 7 ? 2 : c == 13 ? 4 : 0];
                    StringBuilder ints = new StringBuilder().append(c);
                    for (int i = 0; i < a.length; i++) {
                        a[i] = Integer.reverseBytes(in.readInt());
                        ints.append(' ').append(a[i]);
                    }
                    server.control(ints.toString());
                    synchronized (this) {
                        switch (c) {
                            case 1: paused = !paused; break; // toggle play/pause
                            case 3: speed = a[0] == 0 ? 1 : Math.max(-16, Math.min(16, a[0])); break; // spacing
                            case 7: // trackbar scroll (peek): show the frame at that time, stay paused
                                paused = true;
                                cur = tickFrame(a[0], a[1]);
                                fresh = true;
                                eof = false;
                                if (seek(cur, 1) == cur) {
                                    step(0);
                                }
                                break;
                            case 8: paused = true; break; // force pause
                            case 9: paused = false; break; // force continue
                            case 10: speed = Math.max(-16, Math.min(16, speed * 2)); break; // speed up
                            case 11: speed = speed / 2 == 0 ? Integer.signum(speed) : speed / 2; break; // slow down
                            case 13: // force seek: fileID, frame index, ticks; wait paused for 9
                                paused = true;
                                long t = tickFrame(a[2], a[3]), ff = fileFrame(a[0], a[1]);
                                cur = t > 0 ? t : ff >= 0 ? ff : cur;
                                fresh = true;
                                eof = false;
                                break;
                            case 14: paused = true; fresh = false; step(1); break; // one frame forward
                            case 15: paused = true; fresh = false; step(-1); break; // one frame back
                            default: break; // 2, 4, 12 and unknown: ignored
                        }
                        notifyAll();
                    }
                }
            } catch (Throwable e) {
                // the client closed the playback socket
            }
            close(socket);
            synchronized (this) {
                notifyAll();
            }
        }

        /** The frame of (fileID, frameIndex) of this camera, -1 if it is no file of it. */
        long fileFrame(int file, int index) {
            int doy = file - cam * 1000;
            LocalDate d = LocalDate.now();
            for (int i = 0; i < 400 && doy >= 1 && doy <= 366; i++, d = d.minusDays(1)) {
                if (d.getDayOfYear() == doy) {
                    return d.toEpochDay() * FPD + Math.max(0, Math.min(FPD - 1, index));
                }
            }
            return -1;
        }
    }

    // ------------------------------------------------------------------ recording model

    /** Frames count from 1970-01-01 00:00 local wall-clock time. */
    static long frame(LocalDateTime t) {
        return t.toEpochSecond(ZoneOffset.UTC) * FPS + t.getNano() / (1_000_000_000 / FPS);
    }

    static LocalDateTime time(long f) {
        return LocalDateTime.ofEpochSecond(Math.floorDiv(f, FPS), Math.floorMod(f, FPS) * (1_000_000_000 / FPS),
            ZoneOffset.UTC);
    }

    static long tickFrame(int low, int high) {
        long ticks = ((long) high << 32) | (low & 0xFFFFFFFFL);
        return ticks <= TICKS_AT_EPOCH ? -1 : Math.floorDiv((ticks - TICKS_AT_EPOCH) / 10000 * FPS, 1000);
    }

    static int fileID(int cam, long f) {
        return cam * 1000 + LocalDate.ofEpochDay(Math.floorDiv(f, FPD)).getDayOfYear();
    }

    static boolean motion(int cam, int minuteOfDay) {
        return Math.floorMod(minuteOfDay + 7 * cam, 30) < 3;
    }

    /** The recorded frame nearest to f at or after it (dir 1) or at or before it (dir -1); -1 if none. */
    static long seek(long f, int dir) {
        long first = LocalDate.now().minusDays(DAYS - 1).toEpochDay() * FPD, now = frame(LocalDateTime.now());
        f = dir > 0 ? Math.max(f, first) : Math.min(f, now);
        long day = Math.floorDiv(f, FPD) * FPD, sec = (f - day) / FPS;
        if (sec >= GAP_FROM && sec < GAP_TO) {
            f = dir > 0 ? day + GAP_TO * FPS : day + GAP_FROM * FPS - 1;
        }
        return f >= first && f <= now ? f : -1;
    }

    // ------------------------------------------------------------------ pictures and helpers

    /** A w x h JPEG (quality 0.7): camera-coloured backdrop, a disc crossing once a minute, text lines. */
    static byte[] picture(int w, int h, int cam, LocalDateTime t, String name, String ptz, String what)
            throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        try {
            Color c = Color.getHSBColor(Math.floorMod(cam * 37, 100) / 100f, 0.5f, 0.6f);
            g.setPaint(new GradientPaint(0, 0, c.brighter(), 0, h, c.darker().darker()));
            g.fillRect(0, 0, w, h);
            int r = Math.max(3, h / 12);
            g.setColor(Color.YELLOW);
            g.fillOval((int) ((w - 2 * r) * (t.getSecond() + t.getNano() / 1e9) / 60), h * 2 / 3 - r, 2 * r, 2 * r);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int fs = Math.max(8, Math.min(w / 16, h / 10));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fs));
            int y = fs + fs / 3;
            for (String s : new String[] {name, TIME.format(t), ptz, what}) {
                if (s != null && !s.isEmpty()) {
                    g.setColor(Color.BLACK);
                    g.drawString(s, fs / 2 + 1, y + 1);
                    g.setColor(Color.WHITE);
                    g.drawString(s, fs / 2, y);
                    y += fs + fs / 3;
                }
            }
        } catch (RuntimeException | Error e) {
            // no fonts: the picture goes without its text
        } finally {
            g.dispose();
        }
        ImageWriter wr = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream io = ImageIO.createImageOutputStream(bytes)) {
            ImageWriteParam p = wr.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(0.7f);
            wr.setOutput(io);
            wr.write(null, new IIOImage(im, null, null), p);
        } finally {
            wr.dispose();
        }
        return bytes.toByteArray();
    }

    /** "M/D/YYYY", "M/D/YYYY H:m:s" or "M/D/YYYY hh:mm:ss AM" as local time; null if unreadable. */
    static LocalDateTime parse(String s) {
        Matcher m = s == null ? null : DATE.matcher(s.trim());
        if (m == null || !m.lookingAt()) {
            return null;
        }
        try {
            int hour = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
            if (m.group(7) != null) {
                hour = hour % 12 + (m.group(7).equalsIgnoreCase("PM") ? 12 : 0);
            }
            return LocalDateTime.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)), hour, m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static int size(int v, int dflt, int max) {
        return v <= 0 ? dflt : Math.max(16, Math.min(max, v));
    }

    private static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "standin-media");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
