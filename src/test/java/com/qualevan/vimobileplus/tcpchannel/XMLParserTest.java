/*
 * Robolectric tests of NetworkResponse and XMLParser. A reply is built from the UTF-8 bytes of an
 * XML text, NetworkResponse reads its ResultCode, and the XMLParser methods turn it into Camera,
 * Server, DoorState and AlarmLogItem objects. Failed, cut-off or non-XML replies must give -1 and
 * empty or fallback values, never partial data.
 */
package com.qualevan.vimobileplus.tcpchannel;

import com.qualevan.vimobileplus.data.AlarmLogItem;
import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.DoorState;
import com.qualevan.vimobileplus.data.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Replies as the server sends them, and as a broken connection leaves them. */
@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

    /**
     * Wraps the text as a successful reply: its UTF-8 bytes and a null error, where the failure
     * tests pass an IOException instead.
     */
    private static NetworkResponse reply(String xml) {
        return new NetworkResponse(xml.getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * Two rows: the first has every column the test checks, plus an escaped ampersand; the second
     * spells its ID column in lower case and leaves out the rest, yet it must still be read as
     * camera 102.
     */
    private static final String CAMERAS = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response><ResultCode>2</ResultCode><Rows>"
            + "<Row><CameraID>101</CameraID><CameraName>Lobby &amp; Hall</CameraName><IsPTZ>1</IsPTZ>"
            + "<PlaybackPermitted>true</PlaybackPermitted><FrameWidth>640</FrameWidth><FrameHeight>480</FrameHeight></Row>"
            + "<Row><cameraid>102</cameraid></Row></Rows></Response>";

    @Test
    public void goodReplyGivesItsRowsWithDefaultsForMissingColumns() {
        NetworkResponse resp = reply(CAMERAS);
        assertEquals(2, resp.getResultCode());
        // 7 is the server ID handed in, and every parsed camera must carry it, as the getServerID
        // check shows.
        ArrayList<Camera> cameras = XMLParser.parseCameraList(resp, 7);
        assertEquals(2, cameras.size());
        Camera lobby = cameras.get(0);
        assertEquals(101, lobby.getID());
        assertEquals("Lobby & Hall", lobby.getName());
        assertEquals(7, lobby.getServerID());
        assertTrue(lobby.isPtz());
        assertTrue(lobby.isPlaybackPermitted());
        // PTZPermitted is absent from the row, so it falls back to false.
        assertFalse(lobby.isPtzPermitted());
        assertEquals(640, lobby.getFrameWidth());
        // A column left out is the type's default, and names are never null.
        assertEquals(102, cameras.get(1).getID());
        assertEquals("", cameras.get(1).getName());
        // The cache keeps the reply's text and parses it again the same way.
        assertEquals(2, XMLParser.parseCameraData(resp.getString(), 7).size());
    }

    @Test
    public void brokenOrMissingRepliesGiveNoDataAndFallbacks() {
        // A reply with no bytes and an error: its result code is -1, and each parser gives an
        // empty or default value instead of null.
        NetworkResponse failed = new NetworkResponse(null, new java.io.IOException("refused"));
        assertEquals(-1, failed.getResultCode());
        assertTrue(XMLParser.parseCameraList(failed, 1).isEmpty());
        Server server = XMLParser.parseServerInfo(failed);
        assertNotNull(server);
        assertEquals("", server.getName());
        DoorState state = XMLParser.parseDoorState(failed);
        assertEquals(-1, state.getOpenState());
        assertEquals("", XMLParser.parseMapImage(failed));

        // A reply cut off in the middle is not half used.
        NetworkResponse cut = reply(CAMERAS.substring(0, CAMERAS.indexOf("<Row><cameraid>")));
        // Cutting just before the second row leaves the XML unclosed, so the whole reply is
        // rejected, even though the first row was complete.
        assertEquals(-1, cut.getResultCode());
        assertTrue(XMLParser.parseCameraList(cut, 1).isEmpty());
        assertEquals(-1, reply("").getResultCode());
        assertEquals(-1, new NetworkResponse(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, null).getResultCode());
        // A well-formed reply with no rows still gives its own result code, here 3.
        assertEquals(3, reply("<Response><ResultCode>3</ResultCode><Message>Login failed</Message></Response>").getResultCode());
    }

    @Test
    public void logDatesComeFromLogTimeOrStartTime() {
        ArrayList<AlarmLogItem> items = XMLParser.parseAlarmLog(reply("<Response><ResultCode>2</ResultCode><Rows>"
                + "<Row><LogID>1</LogID><LogTime>2024-01-15 13:05:09</LogTime><StartTime>Jan 15 2024  1:05:09:000PM</StartTime></Row>"
                + "<Row><LogID>2</LogID></Row></Rows></Response>"));
        assertEquals(2, items.size());
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(items.get(0).getDate());
        // Both columns hold 13:05:09, so hour 13 and second 9 hold whichever column the parser
        // reads.
        assertEquals(13, cal.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(9, cal.get(java.util.Calendar.SECOND));
        // Even with neither time column, the date must not be null.
        assertNotNull(items.get(1).getDate());
    }
}
