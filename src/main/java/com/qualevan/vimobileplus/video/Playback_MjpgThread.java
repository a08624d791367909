/*
 * Plays back recorded MJPG video for one camera and draws each decoded frame onto a Surface. The
 * caller builds the thread with a start time and starts it. run first asks the server, through a
 * one-shot NetworkIO request, for the file id and frame index recorded at that time. It then opens
 * its own command socket, sends a streaming request and loops reading messages whose first
 * little-endian int is either a control code or a video message size. The public Handle methods
 * change m_Status, which run checks before reading, and they send spacing or toggle codes on the
 * same output stream. Frame ticks become local Dates reported to the CameraView, and Close stops
 * the loop and frees the socket and buffers.
 */
package com.qualevan.vimobileplus.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.qualevan.vimobileplus.CameraView;
import com.qualevan.vimobileplus.Utils;
import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;
import com.qualevan.vimobileplus.tcpchannel.NetworkIO;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Playback_MjpgThread extends Thread {
    private static final int FRMMORESIZE = 131072;
    /**
     * Size of the first frame-buffer allocation and of each later growth step (128 KiB).
     */
    private static final int BUFMORESIZE = 131072;
    /**
     * Upper bound of 10 MiB for the frame buffer; timestamp payloads and frame payloads at or
     * above this size are rejected before being read.
     */
    private static final int MAXBUFSIZE = 10*1024*1024;

    // byte-order mode passed to VIBitConverter
    private static final int PAYLOAD_ARRANGE_MODE = VIBitConverter.FLAG_LITTLEENDIAN;
    // four-character code of MJPG frames
    private static final int FCC_MJPG = MediaShare.FOURCC_MJPG;
    // frame indices at or above this value mark a key frame
    private static final int KEYFRAME_INDEX_MARKER = 16777216;

    /**
     * Payload bytes are read from the socket in chunks of at most 4 KiB into m_ReceiverBuf and
     * then copied into m_CurFrameBuf.
     */
    private int m_ReceiverBufSize = 4*1024;
    private Context m_context = null;
    private ServerConnection m_Connection;
    private String  m_IpAddress;
    private int m_CMDPort;
    /**
     * Three-slot arrays such as this one and m_CurFileID are indexed by FileNumTotalFramesCh
     * ordinals: First is 0, Current is 1 and Last is 2.
     */
    private int[] m_CurFileNumTotalFrames;
    private int m_ServerID;

    private Calendar m_StartTime;
    private String  m_DateTime;

    private SurfaceHolder m_CurSurfaceHolder;
    private Surface m_CurSurface;
    /**
     * Volatile because Close clears it from outside the run loop; run also clears it when the
     * server reports no recording for the day.
     */
    public  volatile boolean m_Go;
    public  boolean mInitLive;
    /**
     * Replaced only inside m_lock by OpenSocket and closed inside m_lock by CloseSocket.
     */
    public  Socket m_Socket;      // Command Channel Socket
    private byte[] m_ReceiverBuf;
    private long   m_ErrorCounter;

    private Bitmap m_CurDecImageBmp;
    private int[] m_CurDecArgbAry;

    private int m_CurVideoFcc;
    private double m_CurFrameRate;
    private int m_CurFrameDuration;
    private long m_PrevFrameTimeTick;
    /**
     * Index of the last frame passed to the decoder; after a broken or failed connection the new
     * stream request starts from here.
     */
    private int m_CurDispFrameIndex;
    private int m_DisplayWidth, m_DisplayHeight;
    private int m_CurWidth, m_CurHeight;
    private int m_CurFrameBufCapacity;
    private byte[] m_CurFrameBuf;
    /**
     * Count of bytes at the front of m_CurFrameBuf that must survive a buffer growth; handleFrame
     * sets it just before growing.
     */
    private int   m_CurFrameBufValidLen;
    private Rect  m_srcRec, m_dstRec;

    /**
     * Set when run starts, by SetNewTime and after a connection loss; run sends a stream request
     * while it is set and clears it only when the send succeeds.
     */
    private boolean m_bNewRequest;
    private boolean m_bKeyFrameOnly;
    private byte[] m_short_buffer;
    private byte[] m_int_buffer;
    private byte[] m_lng_buffer;
    private int [] m_CurFileID;
    private int    m_CurStartFrameIndex;
    /**
     * Set by the first key frame after a request and cleared when the next request is sent, so
     * frames arriving before that key frame are read but not decoded.
     */
    private boolean m_bNewKeyFrameArrive;

    private DataOutputStream m_outputstream;
    private DataInputStream m_inputstream;

    /**
     * The ordinals select the slot in the three-element file arrays: First holds the file before
     * the current one during forward play and Last the one after it during fast backward.
     */
    private enum FileNumTotalFramesCh { First, Current, Last };
    private long   m_TimeZoneOffsetMs = 0;
    /**
     * Ticks subtracted from a frame tick before dividing by 10,000 to get epoch milliseconds; with
     * a +1 h offset the extra term is 3,600,000 ms × 10,000 = 36,000,000,000 ticks, so a
     * local-clock tick maps to the matching UTC instant.
     */
    private long   m_cTimeAdjust;
    private int m_CameraID;
    private byte[] m_CurFileTimestamps;
    private CameraView m_CurSfv;

    private static final long TICKS_PER_MILLISECOND = 10000L;
    /**
     * Current play mode; the Handle methods write it and run reads it to decide whether to read
     * from the stream.
     */
    private MediaShare.PlayStatus m_Status;

    /**
     * Current fast-forward and fast-backward multipliers, each stepping through 2, 4, 8 and 16.
     */
    private int m_FFSpeed, m_FBSpeed;

    private static final int PLAYBACK_DEFAULT_STATE = 0;
    private static final int PLAYBACK_TOGGLE_PLAY_PAUSE = 1;
    private static final int PLAYBACK_SEEK_TO_FRAME = 2;
    private static final int PLAYBACK_SET_INTERFRAME_SPACING = 3;
    private static final int PLAYBACK_SET_INTERFRAME_DELAY = 4;
    private static final int PLAYBACK_SOCKET_CLOSE  = 1000;

    /**
     * Guards socket replacement so CloseSocket and OpenSocket do not interleave.
     */
    private  Object m_lock = new Object();
    private static final int MAXSPEED = 16;

    // declare the status of receiving data
    private static final int RESPONSE_TYPE_EOF        =    0;
    private static final int RESPONSE_TYPE_ERROR      =    1;
    private static final int RESPONSE_TYPE_TIMESTAMPS =    2;
    private static final int RESPONSE_TYPE_HEARTBEAT =    4;
    /**
     * Codes 0, 1, 2, 4 and 8 are control messages; run treats any other leading int as the total
     * byte length of a video message.
     */
    private static final int RESPONSE_TYPE_NoRecordedDataOfTheSelectedDay = 8;

    MediaShare.PlaybackFileListStatus m_FileStatus;
    /**
     * Grows by 0.1 for each empty read and is reset by any data; above CONNECTIONBROKENTHRESH
     * seconds the connection is treated as broken.
     */
    private double m_NoDataReceivedTimeSec;
    private static final int CONNECTIONBROKENTHRESH = 5;

    public Playback_MjpgThread(CameraView sfv, SurfaceHolder surfaceHolder,
                               ServerConnection connection, int cameraID, Calendar startTime,
                               int nDisplayWidth, int nDisplayHeight, Context context) {
        // The offset is taken for the current instant, so it reflects today's daylight-saving
        // state rather than that of the recorded time.
        TimeZone tz = TimeZone.getDefault();
        Calendar cTime = GregorianCalendar.getInstance(tz);
        long mSec = cTime.getTimeInMillis();
        m_TimeZoneOffsetMs = tz.getOffset(mSec);
        // .NET ticks from 0001-01-01 to the Unix epoch
        m_cTimeAdjust   = m_TimeZoneOffsetMs*TICKS_PER_MILLISECOND + 621355968000000000L;

        m_StartTime = startTime;
        m_CurSfv = sfv;
        m_context = context;
        m_Connection = connection;
        m_CameraID = cameraID;
        m_Status = MediaShare.PlayStatus.unknown;
        m_IpAddress = m_Connection.getAddress();
        m_CMDPort   = m_Connection.getCommandPort();

        m_DisplayWidth  = nDisplayWidth;
        m_DisplayHeight = nDisplayHeight;

        m_CurFileNumTotalFrames = new int[3];
        for(int i=0; i<3; ++i)
            m_CurFileNumTotalFrames[i] = 0;
        m_DateTime = "";

        m_CurSurfaceHolder = surfaceHolder;
        if(m_CurSurfaceHolder != null)
            m_CurSurface = m_CurSurfaceHolder.getSurface();
        m_Go = true;
        mInitLive = false;
        m_Socket = null;
        // ResetBufs sets the receive buffer and the 2-, 4- and 8-byte scratch buffers to null, so
        // it has to run before they are allocated below.
        ResetBufs();
        m_ReceiverBuf = new byte[m_ReceiverBufSize];
        m_ErrorCounter = 0;

        m_srcRec = new Rect();
        m_dstRec = new Rect();

        m_bNewRequest = false;
        m_bKeyFrameOnly = false;
        m_short_buffer = new byte[2];
        m_int_buffer   = new byte[4];
        m_lng_buffer   = new byte[8];
        m_CurFileID = new int[3];
        for(int i=0; i<3; ++i)
            m_CurFileID[i] = 0;
        m_CurStartFrameIndex = -1;
        m_bNewKeyFrameArrive = false;
        m_outputstream = null;
        m_inputstream = null;

        m_CurDecImageBmp = null;
        m_CurDecArgbAry = null;

        m_FFSpeed = 1;
        m_FBSpeed = 1;
    }

    /**
     * Grows the frame buffer by max(nRequired, 128 KiB), capped at 10 MiB; for example, a
     * 131,072-byte buffer asked for 50,000 more grows to 262,144. The first call only allocates
     * 128 KiB and ignores nRequired.
     */
    private boolean AdjustCurFrameBuf(int nRequired){
        if(m_CurFrameBuf == null){
            m_CurFrameBufCapacity = BUFMORESIZE;
            m_CurFrameBuf = new byte[BUFMORESIZE];
            m_CurFrameBufValidLen = 0;
        }
        else{
            nRequired = Math.max(nRequired, BUFMORESIZE);
            nRequired += m_CurFrameBufCapacity;
            nRequired = Math.min(nRequired, MAXBUFSIZE);
            if(nRequired > m_CurFrameBufCapacity){
                byte[] tmp = new byte[nRequired];
                System.arraycopy(m_CurFrameBuf,0,tmp,0,m_CurFrameBufValidLen);
                m_CurFrameBufCapacity = nRequired;
                m_CurFrameBuf = tmp;
            }
            if(nRequired > MAXBUFSIZE)
                return false;
        }
        return true;
    }

    /**
     * Zero or negative sizes are ignored; RenderBmp picks up a new size on the next frame by
     * resetting its destination rectangle.
     */
    public void UpdateNewDisplaySize(int nWidth, int nHeight){
        if(nWidth >0 && nHeight >0 &&
                (nWidth != m_DisplayWidth || nHeight != m_DisplayHeight )){
            m_DisplayWidth = nWidth;
            m_DisplayHeight = nHeight;
        }
    }

    /**
     * Only flags run to send a fresh stream request on its next pass, using the stored file id and
     * start frame index.
     */
    public void SetNewTime(String dateTime ){
        if(dateTime != m_DateTime){
            m_DateTime = dateTime;
            m_bNewRequest = true;
        }
    }

    /**
     * The streams are closed before the socket itself, and both happen under m_lock so OpenSocket
     * cannot install a new socket halfway through.
     */
    private void CloseSocket(){
        if(m_Socket == null)
            return;
        synchronized(m_lock) {
            DisconnectCMDCh();
            try {
                if (m_Socket.isConnected())
                    m_Socket.close();
            } catch (Exception e) {
                Log.i("CloseSocket connection fails to close", e.getMessage());
            }
        }
        m_Socket = null;
    }

    /**
     * Connects with a 5-second timeout. On any exception it returns false and leaves m_Socket as
     * the new unconnected socket, so the next SendNewPlaybackRequest tries again because
     * isConnected is false.
     */
    private boolean OpenSocket(InetSocketAddress remoteAddr){
        boolean bRet=false;
        try{
            if(m_Socket != null)
                CloseSocket();
            synchronized(m_lock) {
                m_Socket = new Socket();
                m_Socket.connect(remoteAddr, 5000);
                bRet = m_Socket.isConnected();
            }
        }
        catch(Exception e)
        {
            Log.i("OpenSocket fails", e.getMessage());
        }
        return bRet;
    }

    /**
     * Setting both streams to null makes SendNewPlaybackRequest wrap the streams of the next
     * socket, and makes run skip reading until then.
     */
    public void DisconnectCMDCh(){
        try {
            if (m_outputstream != null){
                m_outputstream.close();
            }
            if (m_inputstream != null)
                m_inputstream.close();
        }
        catch(Exception e){
            Log.i("Fail to close in/out stream for CMD ch", e.getMessage());
        }
        m_outputstream = null;
        m_inputstream = null;
    }

    /**
     * The decoded bitmap is recycled so its pixel memory is released without waiting for garbage
     * collection.
     */
    private void ResetBufs(){
        m_ReceiverBuf = null;

        m_CurFrameBufCapacity = 0;
        m_CurFrameBuf = null;
        m_CurFrameBufValidLen = 0;
        m_short_buffer  = null;
        m_int_buffer    = null;
        m_lng_buffer    = null;

        if(m_CurDecImageBmp != null) {
            try {
                m_CurDecImageBmp.recycle();
            }catch(Exception ignored){}
            m_CurDecImageBmp  = null;
        }
    }

    /**
     * An InterruptedException is logged and the method returns early.
     */
    private void Sleep(long millis){
        try {
            Thread.sleep(millis);
        } catch (Exception e1) {
            Log.i("Playback_HWThread fails to terminate", e1.getMessage());
        }
    }

    public void Close() {
        m_Go = false;
        // A run still looking up its start file sets m_Go again; the interrupt ends its loop then.
        interrupt();
        m_bNewRequest = false;
        // The one-second pause gives run time to see m_Go before the socket and buffers it reads
        // from are torn down.
        Sleep(1000);

        CloseSocket();
        m_srcRec = null;
        m_dstRec = null;

        ResetBufs();
    }

    /**
     * Builds an unpadded "M/D/YYYY H:M:S" string, so minute 7 is written as 7, and sends it as a
     * one-shot request. Only an 8-byte reply is accepted: a little-endian file id stored in the
     * Current slot and a start frame index. Success requires a positive file id.
     */
    private boolean LocateNewFileStart(Calendar startTime){
        int ccyy, mm, dd, hr, mn, ss;
        boolean bSuccess = true;
        ccyy = startTime.get(Calendar.YEAR);
        mm = startTime.get(Calendar.MONTH);
        ++mm;   // On Android, the value returned for January is 0.
        dd = startTime.get(Calendar.DAY_OF_MONTH);
        hr = startTime.get(Calendar.HOUR_OF_DAY);mn = startTime.get(Calendar.MINUTE);  ss = startTime.get(Calendar.SECOND);
        String dateTime = ""+mm + "/" + dd + "/" + ccyy + " " + hr + ":" + mn  + ":" + ss;

        // Uses a separate one-shot connection through NetworkIO, not m_Socket.
        InetSocketAddress remoteAddr = new InetSocketAddress(m_Connection.getAddress(),
                m_Connection.getCommandPort());
        CommandChannelCommand cmd = new CommandChannelCommand(
                CommandChannelCommand.CLIENT_TYPE_ACTIVEX, CommandChannelCommand.CMD_CODE_GET_PLAYBACK_INFO_FROM_TIME,
                m_Connection,
                m_CameraID,
                0,
                0,
                dateTime,
                "",
                "" );
        byte[] resultBytes  =  NetworkIO.send(cmd, remoteAddr).getByteArray();
        int nValidData = resultBytes.length;
        if(nValidData == 8){
            m_CurFileID[1] = VIBitConverter.toInt(resultBytes, 0, PAYLOAD_ARRANGE_MODE);
            m_CurStartFrameIndex = VIBitConverter.toInt(resultBytes, 4, PAYLOAD_ARRANGE_MODE);
            bSuccess = m_CurFileID[1] > 0;
        }
        else
            bSuccess = false;
        return bSuccess;
    }

    /**
     * Opens the command socket if needed, then writes one framed SOAP request asking the server to
     * stream from the given file and frame. Stepping backward sends code -1 instead of 0. The
     * frame is one id byte, then a 4-byte length that counts those 5 header bytes, so a 200-byte
     * XML body is announced as 205.
     */
    private boolean SendNewPlaybackRequest(int CurFileID, int CurStartFrameIndex, boolean keyFrameOnly ){
        boolean bSuccess = false;
        CommandChannelCommand cmd;
        try {
            if (m_Socket == null || m_Socket.isConnected() == false) {
                bSuccess = OpenSocket(new InetSocketAddress(m_IpAddress, m_CMDPort));
                if (bSuccess == false)
                    return false;
            }
        }catch (Exception e) {
            bSuccess = false;
            Log.i("Socket connection fails", e.getMessage());
        }

        int nCode = 0;
        if(m_Status  == MediaShare.PlayStatus.stepbackward)
            nCode = -1;
        cmd = new CommandChannelCommand(
                CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_STREAM_PLAYBACK,
                m_Connection,
                CurFileID,
                CurStartFrameIndex,
                nCode,
                "",
                "",
                "" );

        try{
            bSuccess = false;
            // The streams are created once per socket; DisconnectCMDCh clears them so the next
            // socket gets fresh wrappers.
            if(m_outputstream == null){
                m_outputstream = new DataOutputStream(m_Socket.getOutputStream());
            }
            if(m_inputstream == null){
                m_inputstream = new DataInputStream(m_Socket.getInputStream());
            }
            String XmlString = cmd.getSoapEnvelope();
            if(XmlString != null) {
                byte[] XmlBytes = XmlString.getBytes("UTF-8");
                ByteBuffer buf = ByteBuffer.allocate(XmlBytes.length+5);
                byte[] mes_id = new byte[1];
                mes_id[0] = (byte)7;
                buf.put(mes_id);
                buf.putInt(Utils.bigToLittleEndian(XmlBytes.length+5));
                buf.put(XmlBytes);
                m_outputstream.write(buf.array());
                m_outputstream.flush();
                bSuccess = true;
            }
        }
        catch(Exception e){
            bSuccess = false;
            Log.i("Soap request fails", e.getMessage());
        }
        return bSuccess;
    }

    @Override
    public void run(){
        int nTypeCode=0;
        m_bNewRequest = true;
        m_bKeyFrameOnly = false;
        m_CurFileTimestamps = null;
        m_bNewKeyFrameArrive = false;
        m_Status = MediaShare.PlayStatus.play;
        // m_Go stays false during the start-file lookup and is set true only once a file is known.
        m_Go = false;
        int nCurReceiveCount;
        Calendar cTime = m_StartTime;

        // When a Current file id is already stored, the lookup is skipped and that file and
        // m_CurStartFrameIndex are reused.
        if(m_CurFileID[1] == 0  && !LocateNewFileStart(cTime)){
            handleNoRecordedDataOfTheSelectedDay(cTime);
            return;
        }

        m_FileStatus = MediaShare.PlaybackFileListStatus.InFileListRange;
        m_PrevFrameTimeTick = 0;

        m_Go = true;
        while ( m_Go && !Thread.interrupted())
        {
            // Pause and unknown are not in this list, so in those modes the loop only polls every
            // 50 ms and reads nothing.
            if(MediaShare.PlayStatus.play != m_Status &&
                    MediaShare.PlayStatus.fastbackward != m_Status &&
                    MediaShare.PlayStatus.fastforward != m_Status &&
                    MediaShare.PlayStatus.stepforward != m_Status &&
                    MediaShare.PlayStatus.stepbackward != m_Status &&
                    MediaShare.PlayStatus.peek != m_Status) {
                Sleep(50);
                continue;
            }

            if(m_bNewRequest){
                // A failed send leaves m_bNewRequest set, so the request is retried on the next
                // pass.
                if( SendNewPlaybackRequest(m_CurFileID[FileNumTotalFramesCh.Current.ordinal()], m_CurStartFrameIndex, m_bKeyFrameOnly)) {
                    m_bNewRequest = false;
                    m_bNewKeyFrameArrive = false;
                }
            }

            if(m_inputstream != null){
                try{
                    // The first int of each message is the control code, or the whole message size
                    // for video.
                    nCurReceiveCount = m_inputstream.read(m_int_buffer, 0, m_int_buffer.length);
                    if(nCurReceiveCount > 0) {
                        if(m_NoDataReceivedTimeSec > 0)
                            m_NoDataReceivedTimeSec = 0;
                        // store message ID
                        nTypeCode = VIBitConverter.toInt(m_int_buffer, 0, PAYLOAD_ARRANGE_MODE);
                        switch (nTypeCode) {
                            case RESPONSE_TYPE_HEARTBEAT:
                                handleHeartbeat();
                                break;
                            case RESPONSE_TYPE_EOF:
                                handleEOF(nTypeCode);
                                break;
                            case RESPONSE_TYPE_ERROR:   // do nothing for now
                                break;
                            case RESPONSE_TYPE_TIMESTAMPS:
                                handleTimestamps();
                                break;
                            case RESPONSE_TYPE_NoRecordedDataOfTheSelectedDay:
                                handleNoRecordedDataOfTheSelectedDay(cTime);
                                m_Go = false;
                                break;
                            default:    // video packet
                                m_FileStatus = MediaShare.PlaybackFileListStatus.InFileListRange;
                                handleFrame(nTypeCode);
                                break;
                        }

                    }
                    else{   // nCurReceiveCount <= 0
                        // read returns -1 at end of stream, so a closed peer also lands here; each
                        // empty read waits 100 ms, so about 5 seconds of silence pass before the
                        // connection is judged broken.
                        Sleep(100);
                        m_NoDataReceivedTimeSec += 0.1;
                        if(m_NoDataReceivedTimeSec > CONNECTIONBROKENTHRESH){
                            m_FileStatus = MediaShare.PlaybackFileListStatus.ConnectionBroken;
                            m_NoDataReceivedTimeSec = 0;
                            CloseSocket();
                            // Playback resumes from the last displayed frame; without a known file
                            // id there is nothing to resume, so the view is told the connection is
                            // broken instead.
                            m_CurStartFrameIndex =  m_CurDispFrameIndex;
                            if( m_CurFileID[FileNumTotalFramesCh.Current.ordinal()] == 0) {
                                m_CurSfv.TriggerPlaybackEvent(false, new Date(0), m_FileStatus);
                            }
                            else
                                m_bNewRequest = true;
                        }
                    }
                }
                catch(Exception e){
                    Log.i("Fail to receive data from CMD channel", e.getMessage());
                    // A reset connection throws on every read, so it is reopened from the frame
                    // last shown.
                    CloseSocket();
                    m_CurStartFrameIndex =  m_CurDispFrameIndex;
                    m_bNewRequest = true;
                }
            }
        }
        CloseSocket();
        m_Go = false;
    }

    /**
     * run passes only code 0 here, which maps to NoMoreNewFiles. The view is notified only when
     * the status changes, so repeated EOF messages report once.
     */
    private void handleEOF(int nEofType){
        MediaShare.PlaybackFileListStatus fileStatus = MediaShare.PlaybackFileListStatus.Unknown;
        if( RESPONSE_TYPE_EOF == nEofType)
            fileStatus = MediaShare.PlaybackFileListStatus.NoMoreNewFiles;
        else if(2 == nEofType)
            fileStatus = MediaShare.PlaybackFileListStatus.NoMoreOldFiles;

        if(fileStatus != m_FileStatus ) {
            Date fileTime = new Date(0);
            m_FileStatus = fileStatus;
            m_CurSfv.TriggerPlaybackEvent(false, fileTime, m_FileStatus);
        }
    }

    /**
     * Does nothing when the time is at or before the epoch or there is no view to notify.
     */
    private void  handleNoRecordedDataOfTheSelectedDay(Calendar cTime){
        if(cTime.getTimeInMillis() > 0 && m_CurSfv != null){
            m_CurSfv.TriggerPlaybackNoRecordedDataOfTheSelectedDay(cTime);
        }
    }

    private void  handleError(){
        m_Go = false;
    }

    private void  handleHeartbeat(){
        // do nothing for now
    }

    /**
     * Reads a 4-byte little-endian size, then reads the payload in pieces of at most 8 bytes until
     * the size is reached or a read returns nothing. The bytes go to m_CurFileTimestamps, and
     * success needs at least 8 bytes. A size of 0 asks for 0 bytes, which ends the loop with an
     * empty array and false.
     */
    private boolean handleTimestamps(){
        int nSize;
        int nDataSize;
        int nCurReceiveCount;
        boolean bSuccess=false;
        byte[] bufSize = new byte[4];
        byte[] bufSamples = new byte[8];
        try{
            if(m_inputstream != null){
                m_inputstream.readFully(bufSize, 0, bufSize.length);
            }
            nSize = ByteBuffer.wrap(bufSize).order(ByteOrder.LITTLE_ENDIAN).getInt();  // payload
            if(nSize < 0 || nSize > MAXBUFSIZE)
                return false;
            nDataSize = 0;
            int nCurSampleSize;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            do {
                nCurSampleSize = Math.min(nSize-nDataSize, 8);
                nCurReceiveCount = m_inputstream.read(bufSamples, 0, nCurSampleSize);
                if (nCurReceiveCount > 0) {
                    nDataSize += nCurReceiveCount;
                    outputStream.write(bufSamples, 0, nCurReceiveCount);
                }
            }while(nCurReceiveCount > 0 && nDataSize < nSize);

            outputStream.flush();
            m_CurFileTimestamps = outputStream.toByteArray();
            bSuccess = m_CurFileTimestamps != null && m_CurFileTimestamps.length >=8;
        }
        catch(Exception e){
            Log.i("Fail to obtain Timestamps", e.getMessage());
            bSuccess = false;
        }
        return bSuccess;
    }

    /**
     * Adds a fixed 128 KiB up to the 10 MiB cap, for example from 131,072 to 262,144, and copies
     * only the first m_CurFrameBufValidLen bytes. One step always covers a 4 KiB read chunk.
     */
    private void AdjustCurFrameBuf(){
        if(m_CurFrameBuf == null){
            m_CurFrameBufCapacity = BUFMORESIZE;
            m_CurFrameBuf = new byte[BUFMORESIZE];
            m_CurFrameBufValidLen = 0;
        }
        else{
            int nRequired = BUFMORESIZE;
            nRequired += m_CurFrameBufCapacity;
            nRequired = Math.min(nRequired, MAXBUFSIZE);
            if(nRequired > m_CurFrameBufCapacity){
                byte[] tmp = new byte[nRequired];
                System.arraycopy(m_CurFrameBuf,0,tmp,0,m_CurFrameBufValidLen);
                m_CurFrameBufCapacity = nRequired;
                m_CurFrameBuf = tmp;
            }
        }
    }

    /**
     * Scales the whole decoded bitmap into the display rectangle. Both rectangles are reset only
     * when a size changes, and the canvas is posted in finally so a failed draw does not keep the
     * surface locked.
     */
    private boolean RenderBmp(Bitmap bmp, int nDecodedWidth, int nDecodedHeight){
        boolean bSuccess = false;
        if(bmp != null && m_CurSurface != null){
            if(nDecodedWidth > 0 && nDecodedHeight > 0){
                Canvas canvas = null;
                try{
                    if(m_srcRec.right != nDecodedWidth || m_srcRec.bottom !=nDecodedHeight){
                        m_srcRec.set(0, 0, nDecodedWidth, nDecodedHeight);
                    }
                    if(m_dstRec.right != m_DisplayWidth || m_dstRec.bottom !=m_DisplayHeight){
                        m_dstRec.set(0, 0, m_DisplayWidth, m_DisplayHeight);
                    }
                    canvas = m_CurSurface.lockCanvas(m_dstRec);
                    canvas.drawBitmap(bmp, m_srcRec, m_dstRec, null);
                    bSuccess = true;
                }
                catch(Exception e){
                    Log.i("Canvas drawing fails ", e.toString());
                }
                finally{
                    if(canvas!=null)
                        m_CurSurface.unlockCanvasAndPost(canvas); // always unlock and post
                }
            }
        }
        return bSuccess;
    }

    /**
     * Only MJPG data is decoded. The bitmap is drawn before returning, so it is recycled right
     * away.
     */
    protected void ProcessData(byte[] data, int offset, int length, int fcc, int nWidth, int nHeight, boolean bKeyFrame){
        switch(fcc){
            case FCC_MJPG:
                Bitmap image = null;
                try {
                    image = BitmapFactory.decodeByteArray(data, offset, length);
                    if(image!=null) {
                        RenderBmp(image, image.getWidth(), image.getHeight());
                    }
                }
                finally {
                    if(image != null)
                        image.recycle();
                }
                break;
            default: break;
        }
    }

    /**
     * After the size int, a video message carries a frame count (4 bytes), a tick (8), a file id
     * (4), a file's total frames (4) and a frame index (4). That makes the 28 header bytes,
     * followed by the JPEG payload. The frame is decoded only once a key frame has arrived since
     * the last request.
     */
    private boolean handleFrame(int nSoF){
        boolean bSuccess=false;
        int nDataSize;
        int nCurReceiveCount;
        int nCurDataSize;
        boolean bFileChanged;
        boolean bNewKeyFrameArrive = false;
        if(m_inputstream == null)
            return bSuccess;

        try{
            m_inputstream.readFully(m_int_buffer, 0, m_int_buffer.length);
            VIBitConverter.toInt(m_int_buffer, 0, PAYLOAD_ARRANGE_MODE);   // frame count, not used
            m_inputstream.readFully(m_lng_buffer, 0, m_lng_buffer.length);

            long timeTick = VIBitConverter.toLong(m_lng_buffer, 0, PAYLOAD_ARRANGE_MODE); // in .NET ticks (1/10,000 ms)
            // A view event is raised only for positive ticks at least 1 ms (10,000 ticks) away
            // from the last reported one.
            if( timeTick > 0 && Math.abs(m_PrevFrameTimeTick-timeTick) >= TICKS_PER_MILLISECOND) {
                m_PrevFrameTimeTick = timeTick;
                Date d = new Date((timeTick-m_cTimeAdjust)/TICKS_PER_MILLISECOND );
                m_CurSfv.TriggerPlaybackEvent(true, d, m_FileStatus);
            }

            m_inputstream.readFully(m_int_buffer, 0, m_int_buffer.length);
            int fileID = VIBitConverter.toInt(m_int_buffer, 0, PAYLOAD_ARRANGE_MODE);

            // A changed file id rotates the slots: in forward play the old current moves to First
            // and Last is cleared, and in fast backward it moves to Last and First is cleared.
            if(fileID != m_CurFileID[FileNumTotalFramesCh.Current.ordinal()]){ // If currently the file changes ...
                bFileChanged = true;
                if(m_Status == MediaShare.PlayStatus.fastbackward){
                    m_CurFileID[FileNumTotalFramesCh.Last.ordinal()] = m_CurFileID[FileNumTotalFramesCh.Current.ordinal()];
                    m_CurFileID[FileNumTotalFramesCh.Current.ordinal()] = fileID;
                    m_CurFileID[FileNumTotalFramesCh.First.ordinal()] = 0;
                }else{
                    m_CurFileID[FileNumTotalFramesCh.First.ordinal()]   = m_CurFileID[FileNumTotalFramesCh.Current.ordinal()];
                    m_CurFileID[FileNumTotalFramesCh.Current.ordinal()] = fileID;
                    m_CurFileID[FileNumTotalFramesCh.Last.ordinal()] = 0;
                }
            }
            else     // file remains the same
                bFileChanged = false;

            m_inputstream.readFully(m_int_buffer, 0, m_int_buffer.length);
            int numTotalFrames = VIBitConverter.toInt(m_int_buffer, 0, PAYLOAD_ARRANGE_MODE);
            // Frame counts rotate only in fast backward and play. For an unchanged file the count
            // is filled in only while the stored one is still 0.
            if(bFileChanged){
                if(m_Status == MediaShare.PlayStatus.fastbackward){
                    m_CurFileNumTotalFrames[FileNumTotalFramesCh.Last.ordinal()] = m_CurFileNumTotalFrames[FileNumTotalFramesCh.Current.ordinal()];
                    m_CurFileNumTotalFrames[FileNumTotalFramesCh.Current.ordinal()] = numTotalFrames;
                    m_CurFileNumTotalFrames[FileNumTotalFramesCh.First.ordinal()] = 0;
                }
                else if(m_Status == MediaShare.PlayStatus.play){
                    m_CurFileNumTotalFrames[FileNumTotalFramesCh.First.ordinal()] = m_CurFileNumTotalFrames[FileNumTotalFramesCh.Current.ordinal()];
                    m_CurFileNumTotalFrames[FileNumTotalFramesCh.Current.ordinal()] = numTotalFrames;
                    m_CurFileNumTotalFrames[FileNumTotalFramesCh.Last.ordinal()] = 0;
                }
            }
            else{
                if(m_CurFileNumTotalFrames[FileNumTotalFramesCh.Current.ordinal()] == 0)
                    m_CurFileNumTotalFrames[FileNumTotalFramesCh.Current.ordinal()] = numTotalFrames;
            }

            m_inputstream.readFully(m_int_buffer, 0, m_int_buffer.length);
            int frameIndex = VIBitConverter.toInt(m_int_buffer, 0, PAYLOAD_ARRANGE_MODE);
            // For example, 16,777,221 arrives as key frame index 5.
            if(  frameIndex >= KEYFRAME_INDEX_MARKER ){
                frameIndex -= KEYFRAME_INDEX_MARKER;
                bNewKeyFrameArrive = m_bNewKeyFrameArrive =true;
            }

            // the message size includes the 28-byte header read so far
            nDataSize = nSoF - 28;
            // Negative sizes and sizes at or above 10 MiB return before the payload is read.
            if(nDataSize < 0 || nDataSize >= MAXBUFSIZE)
                return bSuccess;
            int nDataHandled = 0;
            int nCurReadingSize;
            // Each read asks for at most 4 KiB. The buffer grows before a copy would overrun it,
            // and the loop stops early if a read returns nothing.
            do {
                nCurReadingSize = Math.min(nDataSize-nDataHandled, m_ReceiverBufSize);
                nCurReceiveCount = m_inputstream.read(m_ReceiverBuf, 0, nCurReadingSize);
                if (nCurReceiveCount > 0) {
                    nCurDataSize = nDataHandled + nCurReceiveCount;
                    if(nCurDataSize >= MAXBUFSIZE)
                        break;
                    if(m_CurFrameBuf == null || nCurDataSize > m_CurFrameBuf.length){
                        m_CurFrameBufValidLen = nDataHandled;
                        AdjustCurFrameBuf();
                    }
                    System.arraycopy(m_ReceiverBuf, 0, m_CurFrameBuf, nDataHandled, nCurReceiveCount);
                    nDataHandled = nCurDataSize;
                }
            }while(nCurReceiveCount > 0 && nDataHandled < nDataSize);
            // For example, with nSoF = 50,028 the frame is decoded only after all 50,000 payload
            // bytes are in and a key frame has been seen.
            if(m_bNewKeyFrameArrive && (nDataHandled >= nDataSize ) ){
                m_CurFrameBufValidLen = nDataSize;
                m_CurDispFrameIndex = frameIndex;
                ProcessData(m_CurFrameBuf, 0, nDataSize, FCC_MJPG, m_CurWidth, m_CurHeight, bNewKeyFrameArrive);
            }
        }
        catch(Exception e){
            Log.i("Fail to handle frame", e.getMessage());
        }
        return bSuccess;
    }

    /**
     * Hands the codes and the output stream held at this moment to a SendStreamCommandTask; the
     * result is true whatever the task does.
     */
    private boolean sendStreamCommand(Integer... commands){
        new SendStreamCommandTask(m_outputstream).execute(commands);
        return true;
    }

    /**
     * Sends a toggle only from pause or a step mode, which resumes the stream before a new mode's
     * spacing is set.
     */
    private void  SendPauseRequest(){
        if( m_Status == MediaShare.PlayStatus.pause ||
                m_Status == MediaShare.PlayStatus.stepforward
                || m_Status == MediaShare.PlayStatus.stepbackward )
            sendStreamCommand(PLAYBACK_TOGGLE_PLAY_PAUSE);
    }

    /**
     * The toggle is sent only from a mode not in this list.
     */
    public void  HandlePause(){
        // The toggle pauses a running stream; a paused or stepping one stays as it is.
        if( m_Status != MediaShare.PlayStatus.pause && m_Status != MediaShare.PlayStatus.stepforward
                && m_Status != MediaShare.PlayStatus.stepbackward )
            sendStreamCommand(PLAYBACK_TOGGLE_PLAY_PAUSE);
        m_Status = MediaShare.PlayStatus.pause;
    }

    public void  HandlePlay(){
        SendPauseRequest();
        // Spacing 1 means normal forward play.
        sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, 1);
        m_Status = MediaShare.PlayStatus.play;
    }

    /**
     * Each press in fast forward doubles the speed through 2, 4, 8 and 16; the next press gives
     * 32, which exceeds MAXSPEED and wraps to 2. The new speed is returned.
     */
    public int  HandleFastForward(){
        int ret = 0;
        if( m_Status != MediaShare.PlayStatus.fastforward ){
            SendPauseRequest();
            m_FFSpeed = 2;
        }
        else{
            m_FFSpeed = m_FFSpeed << 1;
            if(m_FFSpeed > MAXSPEED)
                m_FFSpeed = 2;
        }
        ret = m_FFSpeed;
        sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, m_FFSpeed);
        m_Status = MediaShare.PlayStatus.fastforward;
        return ret;
    }

    /**
     * Works like fast forward, but the spacing and the returned value are negative, for example -4
     * on the second press.
     */
    public int  HandleFastBackward(){
        int ret=0;
        if(m_Status != MediaShare.PlayStatus.fastbackward ){
            SendPauseRequest();
            m_FBSpeed = 2;
        }
        else{
            m_FBSpeed = m_FBSpeed << 1;
            if(m_FBSpeed > MAXSPEED)
                m_FBSpeed = 2;
        }
        ret = -m_FBSpeed;
        sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING,  -m_FBSpeed);
        m_Status = MediaShare.PlayStatus.fastbackward;
        return ret;
    }

    /**
     * Sends spacing +1 or -1. On a mode change the toggle is sent only if the previous mode was
     * pause or a step, and stepping backward also makes later stream requests carry code -1.
     */
    public void HandleSingleStep(int nDirection) {
        int nSpacing=1;
        MediaShare.PlayStatus stepStatus = MediaShare.PlayStatus.unknown;

        if(nDirection > 0){
            stepStatus = MediaShare.PlayStatus.stepforward;
            nSpacing = 1;
        }
        else{
            stepStatus = MediaShare.PlayStatus.stepbackward;
            nSpacing = -1;
        }

        if( m_Status != stepStatus ){
            SendPauseRequest();
            m_Status = stepStatus;
        }

        sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, nSpacing);
    }


}
