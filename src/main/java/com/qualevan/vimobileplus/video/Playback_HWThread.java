/*
 * Streams recorded video from a server over one TCP command socket and shows it on a surface.
 * Hardware-decoded formats go to a VideoDecoder, and MJPG frames are decoded to bitmaps and drawn
 * directly. run first asks the server for the file and frame at the start time, then sends a SOAP
 * playback request and loops reading a 4-byte type code per message: the listed small codes are
 * status messages and any other value is a frame, whose 30-byte header and payload handleFrame
 * reads before passing the payload to ProcessData. The public Handle methods change m_Status and
 * send control commands through sendStreamCommand, and run reads the socket only while m_Status is
 * a playing state. A separate pool keeps whole packed frames in one growing byte array and hands
 * them back in order for HandlePackedFrame, which parses the same header from memory.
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
import com.qualevan.vimobileplus.video.MediaShare.PlayStatus;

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

public class Playback_HWThread extends Thread {

    /**
     * Upper bound for m_NumGopToWait: after repeated decoder input failures, at most 3 key frames
     * are skipped before a new decoder is tried.
     */
    private final int MaxNumGopToWait = 3;

    /**
     * Growth steps and the hard cap for the frame buffers and the packed-frame pool: a buffer
     * grows by at least 128KB per step and never past 10MB.
     */
    private final int FRMMORESIZE = 128 * 1024; // 128KB
    private final int BUFMORESIZE = 128 * 1024; // 128KB
    private final int MAXBUFSIZE = 10240 * 1024; // 10MB

    /**
     * Reassembly buffer for the current frame payload. The valid length must be set before a grow,
     * because the grow copies only that many bytes into the new array.
     */
    private int m_CurFrameBufCapacity;
    private byte[] m_CurFrameBuf;
    private int m_CurFrameBufValidLen;

    /**
     * Same triple for one packed frame read by AccumOnePackedFrame before it is stored in the
     * pool.
     */
    private int m_PackedFrameBufCapacity;
    private byte[] m_PackedFrameBuf;
    private int m_PackedFrameBufValidLen;

    /**
     * Raw bytes read by handleTimestamps; a read counts as a success only when at least 8 bytes
     * arrived.
     */
    private byte[] m_CurFileTimestamps;

    /**
     * Last file-list status, passed along with each playback event; handleEOF raises an event only
     * when this value changes.
     */
    MediaShare.PlaybackFileListStatus m_FileStatus;

    /**
     * Command codes sent as the first parameter of sendStreamCommand; some are followed by extra
     * integers, such as a spacing factor or a time split into two 32-bit halves.
     */
    private static final int PLAYBACK_DEFAULT_STATE = 0;
    private static final int PLAYBACK_TOGGLE_PLAY_PAUSE = 1;
    private static final int PLAYBACK_SEEK_TO_FRAME = 2;
    private static final int PLAYBACK_SET_INTERFRAME_SPACING = 3;
    private static final int PLAYBACK_SET_INTERFRAME_DELAY = 4;

    private static final int PLAYBACK_TRACKBAR_SCROLL = 7;
    private static final int PLAYBACK_FORCE_PAUSE = 8;
    private static final int PLAYBACK_FORCE_CONTINUE = 9;
    private static final int PLAYBACK_SPEEDUP = 10;
    private static final int PLAYBACK_SLOWDOWN = 11;

    private static final int PLAYBACK_TRACKBARMOUSEUP = 12;

    private static final int PLAYBACK_FORCESEEK = 13;

    private static final int PLAYBACK_STEPFORWARD = 14;
    private static final int PLAYBACK_STEPBACKWARD = 15;


    private static final int PLAYBACK_SOCKET_CLOSE = 1000;

    /**
     * Values of the first 4-byte word of each server message; run treats any value it does not
     * handle by name as the byte size of a frame.
     */
    private static final int RESPONSE_TYPE_EOF = 0;
    private static final int RESPONSE_TYPE_ERROR = 1;
    private static final int RESPONSE_TYPE_TIMESTAMPS = 2;
    private static final int RESPONSE_TYPE_HEARTBEAT = 4;
    private static final int RESPONSE_TYPE_NoRecordedDataOfTheSelectedDay = 8;

    // set in the frame index of a key frame
    private static final int KEYFRAME_FLAG = 0x01000000;

    // 100-ns ticks from 0001-01-01 to 1970-01-01
    private static final long TICKS_AT_EPOCH = 621355968000000000L;

    /**
     * Decoder creation is tried while the fail count is at most 10, so 11 failures in a row stop
     * further attempts until ResetDecoder clears the count.
     */
    private final int MAXNUMDECINIT = 10; // max number of decoder initialization failures allowed.

    private CameraView m_CurSfv;
    private SurfaceHolder m_CurSurfaceHolder;
    private Surface m_CurSurface;

    private int m_ServerID;
    /**
     * Index 1 holds the file now playing; index 0 or 2 keeps the file left behind, depending on
     * whether playback moved forward or backward into the new file.
     */
    private int m_CurFileID[];
    /**
     * Highest fast-forward or fast-backward spacing; doubling past it wraps back to 2.
     */
    private final static int MAXSPEED = 16;
    /**
     * Start frame sent with each new playback request; LocateNewFileStart sets it, and after a
     * lost connection it becomes the last shown frame.
     */
    private int m_CurStartFrameIndex;
    private long m_ErrorCounter;

    private double m_CurFrameRate;
    private int m_CurFrameDuration; // in milli-seconds (ms)

    /**
     * Frame totals kept slot for slot alongside m_CurFileID.
     */
    private int m_CurFileNumTotalFrames[];
    private String m_DateTime;
    private int m_CameraID;
    private int m_DisplayWidth;
    private int m_DisplayHeight;

    /**
     * Command socket for the stream; OpenSocket replaces it and CloseSocket sets it to null.
     */
    public Socket m_Socket;
    private ServerConnection m_Connection;
    private String m_IpAddress;
    private int m_CMDPort;
    /**
     * Loop flag for run; volatile, so a write from another thread, such as in Close, is seen by
     * the loop on its next check.
     */
    public volatile boolean m_Go;
    public boolean mInitLive;

    /**
     * Hardware decoder, built only when needed and dropped on a format change, a seek, an
     * input-buffer failure or Close.
     */
    private VideoDecoder m_Dec;
    private int m_NumDecInitFails;
    private boolean m_bDecWithSurface;
    private Rect m_srcRec, m_dstRec;
    private Context m_context;
    /**
     * Set when run must send a fresh playback request before reading more data.
     */
    private boolean m_bNewRequest;
    private boolean m_bKeyFrameOnly;

    private int m_CurVideoFcc;
    private int m_CurWidth, m_CurHeight;

    /**
     * Chunk buffer for socket reads; payloads come in at most 4096 bytes at a time and are then
     * copied into the frame buffers.
     */
    private byte[] m_ReceiverBuf; // buffer for receiving captured video
    private int m_ReceiverBufSize = 4096;

    private static final int CONNECTIONBROKENTHRESH = 5;
    /**
     * Seconds of empty reads in a row, counted in 0.1 s steps; past CONNECTIONBROKENTHRESH the
     * socket is dropped and reopened.
     */
    private double m_NoDataReceivedTimeSec;

    /**
     * Scratch arrays for the 2-, 4- and 8-byte little-endian header fields.
     */
    private byte[] m_short_buffer;
    private byte[] m_int_buffer;
    private byte[] m_lng_buffer;

    /**
     * Tick of the last frame that raised a playback event; a new event fires only when a tick
     * differs from it by at least one millisecond.
     */
    private long m_PrevFrameTimeTick;
    private static final long TICKS_PER_MILLISECOND = 10000L; // A single tick represents one hundred nanoseconds or one ten-millionth of a
    // second. There are 10,000 ticks in a millisecond.

    private Calendar m_StartTime;
    private long m_TimeZoneOffsetMs = 0L;
    /**
     * Subtracted from a server tick to get Unix epoch milliseconds times 10000: the epoch offset
     * in ticks plus the local zone offset in ticks.
     */
    private long m_cTimeAdjust;

    private byte[] m_SingleStepFrameBuf;
    private int m_SingleStepFrameBufCapacity;
    private int m_CurSingleStepFrameLen;

    private int m_DefCodecH264Level = 0;

    private PlayStatus m_Status;
    private int m_CurDispFrameIndex;
    private long m_CurDispTimeMs = 0;

    private boolean m_bEnableHWCodec;

    /**
     * Nothing is decoded until a key frame has arrived since the last new request, so decoding of
     * each new stream starts at a key frame.
     */
    private boolean m_bNewKeyFrameArrive;

    private DataOutputStream m_outputstream;
    private DataInputStream m_inputstream;

    private Bitmap m_CurDecImageBmp;
    private int[] m_CurDecArgbAry;

    private boolean m_bSwitchFromJpeg;

    /**
     * Current fast-forward and fast-backward spacing factors, cycling through 2, 4, 8 and 16.
     */
    private int m_FFSpeed;
    private int m_FBSpeed;
    /**
     * Wall-clock time of the last accepted peek, used to drop peeks that come less than 100 ms
     * apart.
     */
    private long m_PrevPeekTimeMs;
    private final static int NUMMAXCACHEDPEEKTIME = 20;
    private int m_NumValidRequestedPeekTime = 0;
    /**
     * Sliding list of recent peek times, up to NUMMAXCACHEDPEEKTIME entries; updates return at
     * once while the array is null.
     */
    private long[] m_RequestedPeekTimeMs = null;

    /**
     * Packed-frame pool: frames are stored back to back in m_FrameBufPool and
     * m_FrameBufPoolOffsets keeps an (offset, size) pair per frame. The store index is the next
     * free pair, the pick index the next frame to hand out, and both the store and the retrieve
     * paths change these under m_BufPoolLock.
     */
    private Object m_BufPoolLock;
    private byte[] m_FrameBufPool;
    private int[] m_FrameBufPoolOffsets;
    private int m_FrameBufPoolCapacity;
    private int m_FrameBufPoolCurOffset;
    private int m_FrameBufPoolCurPickIdx;
    private int m_FrameBufPoolMaxNumFrames;
    private int m_FrameBufPoolCurStoreIdx;

    private int m_NumGopToWait; // number of key frames to skip before the decoder is re-created
    /**
     * Guards creating and closing m_Socket, so OpenSocket and CloseSocket do not interleave on the
     * socket.
     */
    private final Object m_lock = new Object();

    public void UpdateNewDisplaySize( int width, int height )
    {
        // Zero or negative sizes are ignored; RenderBmp reads the stored size on its next frame
        // and resets its destination rectangle then.
        if( width > 0 && height > 0 )
        {
            if( width != m_DisplayWidth || height != m_DisplayHeight )
            {
                m_DisplayWidth = width;
                m_DisplayHeight = height;
            }
        }
    }

    public void SetNewTime( String time )
    {
        // Flags a new request for run; the request itself still uses m_CurFileID[1] and
        // m_CurStartFrameIndex, not this string.
        if( time != m_DateTime )
        {
            m_DateTime = time;
            m_bNewRequest = true;
        }
    }


    /**
     * The zone offset is read once here, for the current instant, and then used for every tick
     * conversion in both directions.
     */
    public Playback_HWThread( CameraView sfv, SurfaceHolder holder, ServerConnection connection, int cameraID, Calendar startTime, int width, int height,
                              Context context, boolean bEnableHWCodec)
    {
        m_bEnableHWCodec = bEnableHWCodec;

        // adjust origin for the difference between universal time and zoned time
        TimeZone tz = TimeZone.getDefault();
        // With a +2 h zone the offset is 7,200,000 ms, which becomes 72,000,000,000 ticks added to
        // TICKS_AT_EPOCH below.
        m_TimeZoneOffsetMs = tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());
        m_cTimeAdjust = m_TimeZoneOffsetMs * TICKS_PER_MILLISECOND + TICKS_AT_EPOCH;

        m_StartTime = startTime;
        m_CurSfv = sfv;
        m_context = context;
        m_Connection = connection;
        m_CameraID = cameraID;
        m_Status = PlayStatus.unknown;
        m_IpAddress = m_Connection.getAddress();
        m_CMDPort = m_Connection.getCommandPort();
        m_DisplayWidth = width;
        m_DisplayHeight = height;
        m_CurFileID = new int[3];
        m_CurFileNumTotalFrames = new int[3];
        m_DateTime = "";
        m_CurSurfaceHolder = holder;
        if( m_CurSurfaceHolder != null )
        {
            m_CurSurface = m_CurSurfaceHolder.getSurface();
        }
        m_Go = true;
        mInitLive = false;
        m_Socket = null;

        // ResetBufs sets the receive and scratch buffers to null, so it must run before they are
        // allocated below; with the order swapped they would end up null.
        ResetBufs();
        m_ReceiverBuf = new byte[m_ReceiverBufSize];
        m_ErrorCounter = 0;
        m_Dec = null;
        m_NumDecInitFails = 0;
        m_bDecWithSurface = true;
        m_srcRec = new Rect();
        m_dstRec = new Rect();
        m_bNewRequest = false;
        m_bKeyFrameOnly = false;

        m_short_buffer = new byte[2];
        m_int_buffer = new byte[4];
        m_lng_buffer = new byte[8];

        for( int w = 0; w < 3; w++ )
        {
            m_CurFileNumTotalFrames[w] = m_CurFileID[w] = 0;
        }

        // Stays -1 until LocateNewFileStart supplies a real start frame from the server.
        m_CurStartFrameIndex = -1;

        m_SingleStepFrameBuf = null;
        m_SingleStepFrameBufCapacity = 0;

        m_bNewKeyFrameArrive = false;

        m_outputstream = null;
        m_inputstream = null;

        m_CurDecImageBmp = null;
        m_CurDecArgbAry = null;
        m_bSwitchFromJpeg = false;

        m_FFSpeed = 1;
        m_FBSpeed = 1;
        m_PrevPeekTimeMs = 0;

        m_BufPoolLock = new Object();
        // The pool starts at 1MB with room for 1024 (offset, size) pairs; only the byte array is
        // regrown later, in BufferOnePackedFrame.
        m_FrameBufPoolCapacity = 1 * 1024 * 1024;
        m_FrameBufPoolCurOffset = 0;
        m_FrameBufPool = new byte[m_FrameBufPoolCapacity];
        m_FrameBufPoolCurPickIdx = 0;

        m_FrameBufPoolMaxNumFrames = 1024;
        m_FrameBufPoolCurStoreIdx = 0;
        m_FrameBufPoolOffsets = new int[m_FrameBufPoolMaxNumFrames * 2]; // 2: two entries for each packed frame, (i) offset; (ii) size
    }

    // add one received packed frame into the pool
    private boolean BufferOnePackedFrame( byte[] buf, int len )
    {
        boolean bRet = false;

        // Null or empty input is rejected before the lock is taken.
        if( buf == null || len <= 0 )
        {
            return false;
        }

        try
        {
            synchronized(m_BufPoolLock)
            {
                // Once more frames have been taken than min(30, frame rate × 10), the consumed
                // front of the pool is dropped so it does not keep growing: at 2.5 fps the limit
                // is 25 frames, and at 25 fps it is 30.
                if( m_FrameBufPoolCurPickIdx > Math.min(3 * 10, (int) (m_CurFrameRate * 10)) )
                {
                    // clear out the buffer by shifting the remaining items to the head of the buffer
                    int offset = m_FrameBufPoolOffsets[(m_FrameBufPoolCurPickIdx - 1) * 2]; // starting offset of the last popped item
                    System.arraycopy(m_FrameBufPool, offset, m_FrameBufPool, 0, m_FrameBufPoolCurOffset - offset);
                    m_FrameBufPoolCurOffset -= offset;

                    for( int i = 0; i < m_FrameBufPoolCurPickIdx; i++ )
                    {
                        m_FrameBufPoolOffsets[i * 2] = m_FrameBufPoolOffsets[(i + m_FrameBufPoolCurPickIdx) * 2] - offset;
                        m_FrameBufPoolOffsets[i * 2 + 1] = m_FrameBufPoolOffsets[(i + m_FrameBufPoolCurPickIdx) * 2 + 1];
                    }
                    // The store index moves back by the number of frames taken, and picking starts
                    // again at 0.
                    m_FrameBufPoolCurStoreIdx -= m_FrameBufPoolCurPickIdx;
                    m_FrameBufPoolCurPickIdx = 0;
                }

                // Growth adds a quarter of the capacity or the frame length, whichever is larger:
                // a full 1MB pool given a 300KB frame grows to 1MB + 300KB. A size above 10MB
                // refuses the frame instead.
                if( m_FrameBufPoolCurOffset + len > m_FrameBufPoolCapacity )
                {
                    // resize the free pool
                    int nTargetSize = m_FrameBufPoolCapacity + Math.max(m_FrameBufPoolCapacity / 4, len);
                    if( nTargetSize <= MAXBUFSIZE )
                    {
                        byte[] newPool = new byte[nTargetSize];
                        System.arraycopy(m_FrameBufPool, 0, newPool, 0, m_FrameBufPoolCurOffset);
                        m_FrameBufPoolCapacity = nTargetSize;
                        m_FrameBufPool = null;
                        m_FrameBufPool = newPool;
                    }
                    else
                    {
                        return false;
                    }
                }

                // The frame is appended at the current end and its (offset, size) pair recorded at
                // the store index.
                System.arraycopy(buf, 0, m_FrameBufPool, m_FrameBufPoolCurOffset, len);
                m_FrameBufPoolOffsets[m_FrameBufPoolCurStoreIdx * 2] = m_FrameBufPoolCurOffset;
                m_FrameBufPoolOffsets[m_FrameBufPoolCurStoreIdx * 2 + 1] = len;
                m_FrameBufPoolCurStoreIdx += 1;
                m_FrameBufPoolCurOffset += len;

                bRet = true;
            }
        }
        catch( Exception e )
        {
            Log.i("BufferOneFrame fails: ", e.getMessage());
        }
        return bRet;
    }

    // adjust the buffer to be used for current frame to hold at least ar more bytes
    private boolean AdjustCurFrameBuf( int ar )
    {
        // The first call allocates only 128KB, whatever ar is; later calls grow by the larger of
        // ar and 128KB, capped at MAXBUFSIZE, so a 128KB buffer asked for 200KB more becomes
        // 328KB. Only m_CurFrameBufValidLen bytes are copied into the new array.
        if( m_CurFrameBuf == null )
        {
            m_CurFrameBufCapacity = BUFMORESIZE;
            m_CurFrameBuf = new byte[m_CurFrameBufCapacity];
            m_CurFrameBufValidLen = 0;
        }
        else
        {
            int nmax = Math.min(MAXBUFSIZE, m_CurFrameBufCapacity + Math.max(ar, BUFMORESIZE));

            if( nmax > m_CurFrameBufCapacity )
            {
                byte[] newbuf = new byte[nmax]; // new buffer
                System.arraycopy(m_CurFrameBuf, 0, newbuf, 0, m_CurFrameBufValidLen); // copy previously received data

                m_CurFrameBufCapacity = nmax;
                m_CurFrameBuf = newbuf;
            }

            if( nmax > MAXBUFSIZE )
            {
                return false;
            }
        }
        return true;
    }

    // retrieve one packed frame from the frame buffer pool
    private boolean RetrieveOnePackedFrame()
    {
        // Checked before the lock, so an empty pool returns false without waiting for it.
        if( m_FrameBufPoolCurStoreIdx <= 0 )
        {
            return false;
        }

        boolean bRet = false;
        try
        {
            synchronized(m_BufPoolLock)
            {
                int start = m_FrameBufPoolOffsets[m_FrameBufPoolCurPickIdx * 2];
                int size = m_FrameBufPoolOffsets[m_FrameBufPoolCurPickIdx * 2 + 1];
                // The current frame buffer is grown only when it is missing or smaller than the
                // stored frame.
                if( m_CurFrameBuf == null || size > m_CurFrameBuf.length )
                {
                    if( !AdjustCurFrameBuf(size) )
                    {
                        return false;
                    }
                }
                System.arraycopy(m_FrameBufPool, start, m_CurFrameBuf, 0, size);
                m_CurFrameBufValidLen = size;
                // Advancing the pick index marks the frame as taken; its bytes stay in the pool
                // until the next compaction in BufferOnePackedFrame.
                m_FrameBufPoolCurPickIdx++;
                bRet = true;
            }
        }
        catch( Exception e )
        {
            Log.i("RetrieveOneFrame", " fails: " + e.getMessage());
            bRet = false;
        }
        return bRet;
    }

    // determine if too many frames has been buffered
    private boolean TooManyBufferedFrames()
    {
        // read without holding m_BufPoolLock
        return ((m_FrameBufPoolCurStoreIdx - m_FrameBufPoolCurPickIdx) >= 10);
    }

    // adjust the buffer to be used for one packed frame
    private boolean AdjustPackedFrameBuf( int ar )
    {
        // Same growth rules as AdjustCurFrameBuf(int), using FRMMORESIZE as the first size and the
        // minimum step.
        if( m_PackedFrameBuf == null )
        {
            m_PackedFrameBufCapacity = FRMMORESIZE;
            m_PackedFrameBuf = new byte[m_PackedFrameBufCapacity];
            m_PackedFrameBufValidLen = 0;
        }
        else
        {
            int nmax = Math.min(MAXBUFSIZE, m_PackedFrameBufCapacity + Math.max(ar, FRMMORESIZE));

            if( nmax > m_PackedFrameBufCapacity )
            {
                byte[] newbuf = new byte[nmax]; // new buffer
                System.arraycopy(m_PackedFrameBuf, 0, newbuf, 0, m_PackedFrameBufValidLen); // copy previously received data

                m_PackedFrameBufCapacity = nmax;
                m_PackedFrameBuf = newbuf;
            }

            if( nmax > MAXBUFSIZE )
            {
                return false;
            }
        }
        return true;
    }

    // accumulate one packed frame from socket
    private boolean AccumOnePackedFrame( int totalLen )
    {
        boolean bRet = false;
        // A zero length or a missing stream returns false before anything is read.
        if( m_inputstream == null || totalLen == 0 )
        {
            return false;
        }

        try
        {
            int remLen = totalLen;
            int accumLen = 0;
            boolean bNeedMoreTry = true;
            while( bNeedMoreTry )
            {
                // Asks for at most 4096 bytes or the bytes still due, so no bytes past this frame
                // are taken from the stream.
                int localLen = Math.min(remLen, m_ReceiverBufSize);
                int readlen = m_inputstream.read(m_ReceiverBuf, 0, localLen);

                if( readlen > 0 )
                {
                    int tmpAccumLen = accumLen + readlen;
                    if( tmpAccumLen >= MAXBUFSIZE )
                    {
                        // received frame is larger than the buffer upper limit
                        break;
                    }

                    // Before growing, the valid length is set to the bytes kept so far, which is
                    // what AdjustPackedFrameBuf copies into the new array.
                    if( m_PackedFrameBuf == null || tmpAccumLen > m_PackedFrameBuf.length )
                    {
                        m_PackedFrameBufValidLen = accumLen;
                        if( !AdjustPackedFrameBuf(readlen) )
                        {
                            break;
                        }
                    }

                    System.arraycopy(m_ReceiverBuf, 0, m_PackedFrameBuf, accumLen, readlen);

                    remLen -= readlen;
                    accumLen += readlen;
                }

                // A read of 0 or -1 ends the loop even when the frame is still short.
                bNeedMoreTry = (readlen > 0 && accumLen < totalLen);
            }

            // Only a fully received frame goes into the pool; a partial one is dropped and false
            // returned.
            if( accumLen == totalLen )
            {
                bRet = BufferOnePackedFrame(m_PackedFrameBuf, totalLen);
            }
        }
        catch( Exception e )
        {
            Log.i("AccumOnePackedFrame", " fails: " + e.getMessage());
        }

        return bRet;
    }

    /**
     * Parses the same 30-byte header as handleFrame, but from m_CurFrameBuf as filled by
     * RetrieveOnePackedFrame, then passes the bytes after the header to ProcessData.
     */
    private boolean HandlePackedFrame( boolean bSkipDecodingDisplay )
    {
        if( m_CurFrameBuf == null || m_CurFrameBufValidLen == 0 )
        {
            return false;
        }

        boolean bKeyFrame = false;

        try
        {
            int offset = 0;   // offset in the current frame buffer

            int newFile;
            newFile = VIBitConverter.toInt(m_CurFrameBuf, offset, VIBitConverter.FLAG_LITTLEENDIAN);
            offset += 4;

            boolean bNewFile = false;
            // A new file id rotates the slots: in fast backward the old current file moves to slot
            // 2, otherwise to slot 0, and the other neighbour slot is cleared.
            if( newFile != m_CurFileID[1] )
            {
                bNewFile = true;
                if( m_Status == PlayStatus.fastbackward )
                {
                    m_CurFileID[2] = m_CurFileID[1];
                    m_CurFileID[1] = newFile;
                    m_CurFileID[0] = 0;
                }
                else
                {
                    m_CurFileID[0] = m_CurFileID[1];
                    m_CurFileID[1] = newFile;
                    m_CurFileID[2] = 0;
                }
            }

            int newVideoFcc = VIBitConverter.toInt(m_CurFrameBuf, offset, VIBitConverter.FLAG_LITTLEENDIAN);
            offset += 4;

            int totalFramesCurFile = VIBitConverter.toInt(m_CurFrameBuf, offset, VIBitConverter.FLAG_LITTLEENDIAN);
            offset += 4;

            // Frame totals rotate the same way, but only in fast backward or play; in other states
            // the old totals stay. With no new file, a still-zero total for the current file is
            // filled in.
            if( bNewFile )
            {
                if( m_Status == PlayStatus.fastbackward )
                {
                    m_CurFileNumTotalFrames[2] = m_CurFileNumTotalFrames[1];
                    m_CurFileNumTotalFrames[1] = totalFramesCurFile;
                    m_CurFileNumTotalFrames[0] = 0;
                }
                else if( m_Status == PlayStatus.play )
                {
                    m_CurFileNumTotalFrames[0] = m_CurFileNumTotalFrames[1];
                    m_CurFileNumTotalFrames[1] = totalFramesCurFile;
                    m_CurFileNumTotalFrames[2] = 0;
                }
            }
            else if( m_CurFileNumTotalFrames[1] == 0 )
            {
                m_CurFileNumTotalFrames[1] = totalFramesCurFile;
            }

            // must process the index number to figure whether a key frame is received
            int frmIndex = VIBitConverter.toInt(m_CurFrameBuf, offset, VIBitConverter.FLAG_LITTLEENDIAN);
            offset += 4;

            // Key frames carry KEYFRAME_FLAG added to the index, so 16777316 (0x01000064) is key
            // frame 100.
            if( frmIndex >= KEYFRAME_FLAG )
            {
                frmIndex -= KEYFRAME_FLAG;
                bKeyFrame = true;
                m_bNewKeyFrameArrive = true;
            }

            long tmpTimeTick = VIBitConverter.toLong(m_CurFrameBuf, offset, VIBitConverter.FLAG_LITTLEENDIAN);
            offset += 8;

            // A tick of 0 or less, or one within 1 ms of the last reported tick, raises no event;
            // the Date comes from subtracting m_cTimeAdjust and dividing by 10000.
            if( tmpTimeTick > 0 && Math.abs(m_PrevFrameTimeTick - tmpTimeTick) >= TICKS_PER_MILLISECOND )
            {
                m_PrevFrameTimeTick = tmpTimeTick;
                Date newDate = new Date((tmpTimeTick - m_cTimeAdjust) / TICKS_PER_MILLISECOND);
                m_CurSfv.TriggerPlaybackEvent(true, newDate, m_FileStatus);
            }

            short newWidth = VIBitConverter.toShort(m_CurFrameBuf, offset, VIBitConverter.FLAG_LITTLEENDIAN);
            offset += 2;
            short newHeight = VIBitConverter.toShort(m_CurFrameBuf, offset, VIBitConverter.FLAG_LITTLEENDIAN);
            offset += 2;

            // Zero or negative sizes are ignored; a change updates the decoder's size fields
            // without rebuilding the decoder.
            if( newWidth > 0 && newHeight > 0 && (newWidth != m_CurWidth || newHeight != m_CurHeight) )
            {
                m_CurWidth = newWidth;
                m_CurHeight = newHeight;
                if( m_Dec != null )
                {
                    m_Dec.Width = m_CurWidth;
                    m_Dec.Height = m_CurHeight;
                }
            }

            short frameRateTenths = VIBitConverter.toShort(m_CurFrameBuf, offset, VIBitConverter.FLAG_LITTLEENDIAN);
            offset += 2;
            // The frame rate arrives in tenths: 250 gives 25.0 fps and a duration of (int)(40 +
            // 0.5) = 40 ms, and 300 gives 30 fps and 33 ms.
            double frameRate = frameRateTenths / 10.0;
            if( m_CurFrameRate != frameRate )
            {
                m_CurFrameRate = frameRate;
                m_CurFrameDuration = (int) ((1000.0 / m_CurFrameRate) + 0.5);
            }

            // A zero on either side, or no change, just takes the new code; only a switch between
            // two nonzero formats goes through VideoFormatChange.
            if( m_CurVideoFcc == 0 || newVideoFcc == 0 || m_CurVideoFcc == newVideoFcc )
            {
                m_CurVideoFcc = newVideoFcc;
            }
            else
            {
                VideoFormatChange(newVideoFcc); // re-initializes the decoder
            }

            int totalLen = m_CurFrameBufValidLen - offset;

            // Frames before the first key frame since the last new request are parsed but not
            // decoded.
            if( m_bNewKeyFrameArrive && !bSkipDecodingDisplay )
            {
                m_CurDispFrameIndex = frmIndex;
                ProcessData(m_CurFrameBuf, offset, totalLen, m_CurVideoFcc, m_CurWidth, m_CurHeight, bKeyFrame);
            }
        }
        catch( Exception e )
        {
            Log.i("Fail to handle frame", e.getMessage());
        }
        return false;
    }

    private void handleEOF( int eof_type )
    {
        // Maps the end type to a status: 0 gives NoMoreNewFiles, 2 gives NoMoreOldFiles, and
        // anything else Unknown.
        MediaShare.PlaybackFileListStatus tmpStatus = MediaShare.PlaybackFileListStatus.Unknown;

        switch( eof_type )
        {
            case 0 :
            {
                tmpStatus = MediaShare.PlaybackFileListStatus.NoMoreNewFiles;
                break;
            }

            case 2 :
            {
                tmpStatus = MediaShare.PlaybackFileListStatus.NoMoreOldFiles;
                break;
            }
        }

        // The view gets an event with a zero Date only when the status differs from the stored
        // one, so repeated end messages raise a single event.
        if( tmpStatus != m_FileStatus )
        {
            Date newDate = new Date(0);
            m_FileStatus = tmpStatus;

            m_CurSfv.TriggerPlaybackEvent(false, newDate, m_FileStatus);
        }
    }

    private void handleNoRecordedDataOfTheSelectedDay( Calendar startTime )
    {
        // The view is notified only for a start time after the Unix epoch and only when a view
        // exists.
        if( startTime.getTimeInMillis() > 0 && m_CurSfv != null )
            m_CurSfv.TriggerPlaybackNoRecordedDataOfTheSelectedDay(startTime);
    }

    private void handleError()
    {
        // Stops the run loop at its next check of m_Go.
        this.m_Go = false;
    }

    private boolean handleTimestamps()
    {
        // Reads a 4-byte little-endian length, then that many bytes in pieces of at most 8, into
        // m_CurFileTimestamps.
        byte[] lenbuf = new byte[4];
        byte[] inbuf = new byte[8];
        boolean bRet = false;

        try
        {
            int tslen, accumLen, readlen;

            if( m_inputstream != null )
            {
                m_inputstream.readFully(lenbuf, 0, 4);
            }
            ByteBuffer bb = ByteBuffer.wrap(lenbuf).order(ByteOrder.LITTLE_ENDIAN);
            tslen = bb.getInt();
            // A negative length or one over MAXBUFSIZE returns false before the body is read.
            if( tslen < 0 || tslen > MAXBUFSIZE )
            {
                return false;
            }

            ByteArrayOutputStream tsarray = new ByteArrayOutputStream();
            accumLen = 0;
            do
            {
                int pkLen = Math.min(tslen - accumLen, 8);
                // A short read is kept and the loop asks for the rest; a read of 0 or -1 stops
                // early with whatever has arrived.
                readlen = m_inputstream.read(inbuf, 0, pkLen);
                if( readlen > 0 )
                {
                    tsarray.write(inbuf, 0, readlen);
                    accumLen += readlen;
                }
            } while( readlen > 0 && accumLen < tslen );

            tsarray.flush();
            m_CurFileTimestamps = tsarray.toByteArray();

            // Success needs at least 8 bytes, so a length of 0 or a body cut short below 8 bytes
            // gives false.
            if( m_CurFileTimestamps != null && m_CurFileTimestamps.length >= 8 )
            {
                bRet = true;
            }
        }
        catch( Exception e )
        {
            Log.i("Playback_HWThread", "Fail to obtain Timestamps : " + e.getMessage());
        }
        return bRet;
    }


    private boolean handleFrame( int frameSize, boolean bSkipDecodingDisplay )
    {
        // frameSize is the type code run read. The header is read field by field with readFully,
        // which blocks until each field is complete, and the payload is then read in chunks into
        // m_CurFrameBuf.
        if( m_inputstream == null )
        {
            return false;
        }

        boolean bKeyFrame = false;
        try
        {
            int readlen;
            // Header layout, all little-endian: file id 4, codec 4, frames in file 4, frame index
            // 4, tick 8, width 2, height 2, frame rate 2, 30 bytes in all.
            m_inputstream.readFully(m_int_buffer, 0, m_int_buffer.length);
            int newFile = VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
            boolean bNewFile = false;
            if( newFile != m_CurFileID[1] )
            {
                bNewFile = true;
                if( m_Status == PlayStatus.fastbackward )
                {
                    m_CurFileID[2] = m_CurFileID[1];
                    m_CurFileID[1] = newFile;
                    m_CurFileID[0] = 0;
                }
                else
                {
                    m_CurFileID[0] = m_CurFileID[1];
                    m_CurFileID[1] = newFile;
                    m_CurFileID[2] = 0;
                }
            }

            m_inputstream.readFully(m_int_buffer, 0, m_int_buffer.length);
            int newVideoFcc = VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);

            m_inputstream.readFully(m_int_buffer, 0, m_int_buffer.length);
            int totalFramesCurFile = VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);

            if( bNewFile )
            {
                if( m_Status == PlayStatus.fastbackward )
                {
                    m_CurFileNumTotalFrames[2] = m_CurFileNumTotalFrames[1];
                    m_CurFileNumTotalFrames[1] = totalFramesCurFile;
                    m_CurFileNumTotalFrames[0] = 0;
                }
                else if( m_Status == PlayStatus.play )
                {
                    m_CurFileNumTotalFrames[0] = m_CurFileNumTotalFrames[1];
                    m_CurFileNumTotalFrames[1] = totalFramesCurFile;
                    m_CurFileNumTotalFrames[2] = 0;
                }
            }
            else if( m_CurFileNumTotalFrames[1] == 0 )
            {
                m_CurFileNumTotalFrames[1] = totalFramesCurFile;
            }

            // must process the index number to figure whether a key frame is received
            m_inputstream.readFully(m_int_buffer, 0, m_int_buffer.length);
            int frmIndex = VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
            if( frmIndex >= KEYFRAME_FLAG )
            {
                frmIndex -= KEYFRAME_FLAG;
                bKeyFrame = true;
                m_bNewKeyFrameArrive = true;
            }

            m_inputstream.readFully(m_lng_buffer, 0, m_lng_buffer.length);
            long tmpTimeTick = VIBitConverter.toLong(m_lng_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
            if( tmpTimeTick > 0 && Math.abs(m_PrevFrameTimeTick - tmpTimeTick) >= TICKS_PER_MILLISECOND )
            {
                m_PrevFrameTimeTick = tmpTimeTick;
                Date newDate = new Date((tmpTimeTick - m_cTimeAdjust) / TICKS_PER_MILLISECOND);
                m_CurSfv.TriggerPlaybackEvent(true, newDate, m_FileStatus);
            }

            m_inputstream.readFully(m_short_buffer, 0, m_short_buffer.length);
            short newWidth = VIBitConverter.toShort(m_short_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);

            m_inputstream.readFully(m_short_buffer, 0, m_short_buffer.length);
            short newHeight = VIBitConverter.toShort(m_short_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);

            if( newWidth > 0 && newHeight > 0 && (newWidth != m_CurWidth || newHeight != m_CurHeight) )
            {
                m_CurWidth = newWidth;
                m_CurHeight = newHeight;
                if( m_Dec != null )
                {
                    m_Dec.Width = m_CurWidth;
                    m_Dec.Height = m_CurHeight;
                }
            }

            m_inputstream.readFully(m_short_buffer, 0, m_short_buffer.length);
            short frameRateTenths = VIBitConverter.toShort(m_short_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
            double frameRate = frameRateTenths / 10.0;
            if( m_CurFrameRate != frameRate )
            {
                m_CurFrameRate = frameRate;
                m_CurFrameDuration = (int) ((1000.0 / m_CurFrameRate) + 0.5);
            }

            if( m_CurVideoFcc == 0 || newVideoFcc == 0 || m_CurVideoFcc == newVideoFcc )
            {
                m_CurVideoFcc = newVideoFcc;
            }
            else
            {
                VideoFormatChange(newVideoFcc); // re-initializes the decoder
            }

            // 34 is the 30 header bytes read above plus 4 more, so a frameSize of 1034 leaves a
            // 1000-byte payload.
            int totalframelen = frameSize - 34;
            int remLen = totalframelen;
            int accumLen = 0;
            boolean bNeedMoreTry = true;

            while( bNeedMoreTry )
            {
                int localLen = Math.min(remLen, m_ReceiverBufSize);
                readlen = m_inputstream.read(m_ReceiverBuf, 0, localLen);
                if( readlen > 0 )
                {
                    int tmpAccumLen = accumLen + readlen;
                    if( tmpAccumLen >= MAXBUFSIZE )
                    {
                        // received frame is larger than the buffer upper limit
                        break;
                    }

                    // The no-argument AdjustCurFrameBuf adds 128KB, far more than one 4096-byte
                    // chunk, so one grow per chunk is enough; the valid length is set first so the
                    // copy keeps earlier chunks.
                    if( m_CurFrameBuf == null || tmpAccumLen > m_CurFrameBuf.length )
                    {
                        m_CurFrameBufValidLen = accumLen;
                        AdjustCurFrameBuf();
                    }

                    System.arraycopy(m_ReceiverBuf, 0, m_CurFrameBuf, accumLen, readlen);
                    remLen -= readlen;
                    accumLen += readlen;
                }
                bNeedMoreTry = (readlen > 0 && accumLen < totalframelen);
            }

            // A payload is passed on only when it is complete and a key frame has been seen since
            // the last request; otherwise its bytes are dropped.
            if( m_bNewKeyFrameArrive && accumLen >= totalframelen )
            {
                m_CurFrameBufValidLen = totalframelen;
                // bSkipDecodingDisplay is always false now.
                if( !bSkipDecodingDisplay )
                {
                    m_CurDispFrameIndex = frmIndex;
                    ProcessData(m_CurFrameBuf, 0, totalframelen, m_CurVideoFcc, m_CurWidth, m_CurHeight, bKeyFrame);
                }
            }
        }
        catch( Exception e )
        {
            Log.i("Fail to handle frame", e.getMessage());
        }
        return false;
    }

    private boolean sendStreamCommand( Integer... params )
    {
        // Hands the command code and its integers to SendStreamCommandTask with the current output
        // stream; the result is true whatever happens to the send.
        new SendStreamCommandTask(m_outputstream).execute(params);
        return true;
    }

    public void HandlePause()
    {
        // ForcePause already sends a forced pause and sets the pause state, so the assignment
        // below leaves the same state.
        ForcePause();
        m_Status = PlayStatus.pause;
    }

    public void HandlePlay()
    {
        // Resumes and then sets spacing back to 1, which undoes any fast-forward or fast-backward
        // factor.
        ForcePlay();
        sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, 1);
        m_Status = PlayStatus.play;
    }

    public int HandleFastForward()
    {
        // The first call from another state resumes and starts at 2; each further call doubles, 2,
        // 4, 8, 16 and then back to 2. The returned factor is the one sent.
        if( m_Status != PlayStatus.fastforward )
        {
            ForcePlay();
            m_FFSpeed = 2;
        }
        else
        {
            m_FFSpeed *= 2;
            if( m_FFSpeed > MAXSPEED )
            {
                m_FFSpeed = 2;
            }
        }

        sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, m_FFSpeed);
        m_Status = PlayStatus.fastforward;

        return m_FFSpeed;
    }

    public int HandleFastBackward()
    {
        // Same cycle as fast forward, but the spacing is sent negative, so a factor of 4 goes out
        // as -4 and -4 is returned.
        if( m_Status != PlayStatus.fastbackward )
        {
            ForcePlay();
            m_FBSpeed = 2;
        }
        else
        {
            m_FBSpeed *= 2;
            if( m_FBSpeed > MAXSPEED )
            {
                m_FBSpeed = 2;
            }
        }
        sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, -m_FBSpeed);

        m_Status = PlayStatus.fastbackward;

        return -m_FBSpeed;
    }

    public void HandleSingleStep( int requestedStep )
    {
        PlayStatus expStatus = PlayStatus.unknown;
        int step = 0;

        // Any positive request steps forward one frame; zero or a negative value steps backward.
        if( requestedStep > 0 )
        {
            expStatus = PlayStatus.stepforward;
            step = 1;
        }
        else
        {
            expStatus = PlayStatus.stepbackward;
            step = -1;
        }

        // The stored step mode also makes SendNewPlaybackRequest send mode -1 for backward steps
        // on the next new request.
        if( m_Status != expStatus )
        {
            m_Status = expStatus;
        }

        if( 1 == step )
        {
            sendStreamCommand(PLAYBACK_STEPFORWARD);
        }
        else
        {
            sendStreamCommand(PLAYBACK_STEPBACKWARD);
        }
    }

    private void SendPauseRequest()
    {
        // Sends a toggle only when m_Status is pause, step forward, step backward or peek; in play
        // or the fast modes nothing is sent.
        if( m_Status == PlayStatus.pause || m_Status == PlayStatus.stepforward || m_Status == PlayStatus.stepbackward || m_Status == PlayStatus.peek )
        {
            sendStreamCommand(PLAYBACK_TOGGLE_PLAY_PAUSE);
        }
    }

    private void UpdateRequestedPeekTime( long timeMs )
    {
        if( m_RequestedPeekTimeMs == null )
        {
            return;
        }
        try
        {
            // When the list is full, every entry shifts down one and the newest goes at the end,
            // so the oldest time is lost. Any exception is dropped silently.
            if( m_NumValidRequestedPeekTime >= NUMMAXCACHEDPEEKTIME )
            {
                for( int i = 1; i < NUMMAXCACHEDPEEKTIME; i++ )
                {
                    m_RequestedPeekTimeMs[i - 1] = m_RequestedPeekTimeMs[i];
                }
                m_NumValidRequestedPeekTime--;
            }
            m_RequestedPeekTimeMs[m_NumValidRequestedPeekTime] = timeMs;
            m_NumValidRequestedPeekTime++;
        }
        catch( Exception e )
        {
        }
    }

    public boolean HandlePeek( Calendar time )
    {
        long currentTime = System.currentTimeMillis();

        // A call within 100 ms of the last accepted peek returns without sending anything or
        // changing the state.
        if( 0 < m_PrevPeekTimeMs && Math.abs(currentTime - m_PrevPeekTimeMs) <= 100 )
        {
            return false;
        }

        m_PrevPeekTimeMs = currentTime;
        SendPauseRequest();
        m_Status = PlayStatus.peek;

        // The time in milliseconds is turned into 100-ns ticks with the local origin and sent as
        // two 32-bit halves: a tick of 0x0000000100000005 goes out as low 5 and high 1.
        long timeStamp = time.getTimeInMillis();

        // convert to 100-ns ticks and shift the origin
        timeStamp *= TICKS_PER_MILLISECOND;
        timeStamp += m_cTimeAdjust;

        // The cast keeps the low 32 bits, and the shift by 32 keeps the high bits with the sign.
        int lowPart = (int) timeStamp;
        int highPart = (int) (timeStamp >> 32);

        sendStreamCommand(PLAYBACK_TRACKBAR_SCROLL, lowPart, highPart);

        return false;
    }

    private void ResetDecoder()
    {
        // Closes the decoder and clears the fail count; with no decoder nothing happens, so the
        // count is kept.
        if( m_Dec != null )
        {
            m_Dec.Close();
            m_Dec = null;
            m_NumDecInitFails = 0;
        }
    }

    public boolean HandleSeek( Calendar time )
    {
        // Uses the same tick conversion and split as HandlePeek.
        long timeStamp = time.getTimeInMillis();

        // convert to 100-ns ticks and shift the origin
        timeStamp *= TICKS_PER_MILLISECOND;
        timeStamp += m_cTimeAdjust;

        int lowPart = (int) timeStamp;
        int highPart = (int) (timeStamp >> 32);

        // The decoder is dropped before the command goes out, so the next key frame builds a fresh
        // one.
        ResetDecoder();

        // The request names the current file and a start frame 10 before the one last shown, so
        // with frame 50 shown the start is 40, plus the target time in two halves; cached peek
        // times are cleared.
        int startFrameIndex = m_CurDispFrameIndex - 10;
        int newFile = m_CurFileID[1];
        sendStreamCommand(PLAYBACK_FORCESEEK, newFile, startFrameIndex, lowPart, highPart);
        m_Status = PlayStatus.pause;
        m_NumValidRequestedPeekTime = 0;
        return false;
    }

    public void HandleSeek()
    {
        // Tells the server the trackbar was released and leaves the thread paused.
        sendStreamCommand(PLAYBACK_TRACKBARMOUSEUP);
        m_Status = PlayStatus.pause;
    }

    /**
     * Heartbeats need no action; run's switch also ignores them without calling this.
     */
    private void handleHeartbeat()
    {
    }

    private void ForcePause()
    {
        sendStreamCommand(PLAYBACK_FORCE_PAUSE);
        m_Status = PlayStatus.pause;
    }

    private void ForcePlay()
    {
        sendStreamCommand(PLAYBACK_FORCE_CONTINUE);
        m_Status = PlayStatus.play;
    }

    private void ForceSpeedUp()
    {
        // Speed changes are sent without touching m_Status.
        sendStreamCommand(PLAYBACK_SPEEDUP);
    }

    private void ForceSlowDown()
    {
        sendStreamCommand(PLAYBACK_SLOWDOWN);
    }

    private void ReleaseDecoder()
    {
        // Wraps ResetDecoder so a failing Close is only logged; m_Dec is cleared in either case.
        try
        {
            ResetDecoder();
        }
        catch( Exception e )
        {
            Log.i("Playback_HWThread", "Playback_HWThread decoder fails to close - " + e.getMessage());
        }
        m_Dec = null;
    }

    private void Sleep( long delayMiliseconds )
    {
        try
        {
            // An exception, including an interrupt, is only logged, and the caller continues.
            Thread.sleep(delayMiliseconds);
        }
        catch( Exception e )
        {
            Log.i("Playback_HWThread", "Playback_HWThread fails to terminate : " + e.getMessage());
        }
    }

    private void ResetBufs()
    {
        // Sets every buffer to null so it can be collected, recycling the decoded bitmap first;
        // any recycle error is ignored.
        m_ReceiverBuf = null;

        m_CurFrameBufCapacity = 0;
        m_CurFrameBuf = null;
        m_CurFrameBufValidLen = 0;

        m_short_buffer = null;
        m_int_buffer = null;
        m_lng_buffer = null;

        m_SingleStepFrameBuf = null;
        m_SingleStepFrameBufCapacity = 0;
        m_CurSingleStepFrameLen = 0;

        m_FrameBufPool = null;
        m_FrameBufPoolCapacity = 0;
        m_FrameBufPoolCurOffset = 0;
        m_FrameBufPoolOffsets = null;

        if( m_CurDecImageBmp != null )
        {
            try
            {
                m_CurDecImageBmp.recycle();
            }
            catch( Exception e )
            {
            }
            m_CurDecImageBmp = null;
        }
    }

    public void Close()
    {
        m_Go = false;
        // A run still looking up its start file sets m_Go again; the interrupt ends its loop then.
        interrupt();
        // Clearing m_bNewRequest keeps a loop that is still running from sending another playback
        // request.
        m_bNewRequest = false;
        // Gives run time to see m_Go before the socket, decoder and buffers it uses are closed.
        Sleep(1000);
        CloseSocket();
        ReleaseDecoder();
        m_srcRec = null;
        m_dstRec = null;
        ResetBufs();
    }


    private boolean LocateNewFileStart( Calendar tmpStartTime )
    {
        // Asks the server, in a separate command exchange, for the file and frame at the start
        // time. Only an 8-byte reply is used: two little-endian ints, file id then start frame,
        // and success needs a positive file id.
        boolean bRet = false;

        String[] timestampArray = new String[6];
        int year = tmpStartTime.get(Calendar.YEAR);
        // Calendar months count from 0, hence the + 1.
        int month = tmpStartTime.get(Calendar.MONTH) + 1;
        int day = tmpStartTime.get(Calendar.DAY_OF_MONTH);
        int hour = tmpStartTime.get(Calendar.HOUR_OF_DAY);
        int minute = tmpStartTime.get(Calendar.MINUTE);
        int second = tmpStartTime.get(Calendar.SECOND);
        timestampArray[0] = String.valueOf(month);
        timestampArray[1] = String.valueOf(day);
        timestampArray[2] = String.valueOf(year);
        timestampArray[3] = String.valueOf(hour);
        timestampArray[4] = String.valueOf(minute);
        timestampArray[5] = String.valueOf(second);
        // Sent as month/day/year hour:minute:second without zero padding, so a time of 09:05:00
        // becomes 9:5:0.
        String time = timestampArray[0] + "/" + timestampArray[1] + "/" + timestampArray[2] + " " + timestampArray[3] + ":" + timestampArray[4] +
                ":" + timestampArray[5];

        InetSocketAddress inetaddr = new InetSocketAddress(m_Connection.getAddress(), m_Connection.getCommandPort());
        int serialno = m_CameraID;
        int seqno = 0;
        int mode = 0;

        CommandChannelCommand cmd =
                new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_ACTIVEX, CommandChannelCommand.CMD_CODE_GET_FRAME_INDEX_FROM_TIME, m_Connection, serialno, seqno, mode, time, "", "");

        byte[] packetbuf = NetworkIO.send(cmd, inetaddr).getByteArray();

        if( packetbuf.length == 8 )
        {
            m_CurFileID[1] = VIBitConverter.toInt(packetbuf, 0, VIBitConverter.FLAG_LITTLEENDIAN);
            m_CurStartFrameIndex = VIBitConverter.toInt(packetbuf, 4, VIBitConverter.FLAG_LITTLEENDIAN);
            bRet = (m_CurFileID[1] > 0);
        }
        return bRet;
    }

    private boolean SendNewPlaybackRequest( int fileID, int startFrameIndex, boolean bKeyFrameOnly )
    {
        // Opens the socket if needed, builds the playback command and writes it as one framed SOAP
        // message; the file id and start frame travel in the serial and sequence fields.
        boolean bRet = false;

        try
        {
            // A failed connect returns false so run retries on its next pass; an exception here is
            // only logged and the request is still attempted.
            if( (m_Socket == null) || !m_Socket.isConnected() )
            {
                InetSocketAddress inetaddr = new InetSocketAddress(m_IpAddress, m_CMDPort);
                if( !OpenSocket(inetaddr) )
                {
                    return false;
                }
            }
        }
        catch( Exception e )
        {
            Log.i("Socket connection fails", e.getMessage());
        }

        int serialno = fileID;
        int seqno = startFrameIndex;
        int mode = 0; // 0: play; -1: single step backward

        String nominalCodec;
        // The codec string asks for JPEG when hardware decoding is off and for the original stream
        // otherwise, with ",keyonly" appended for key frames only.
        if( false == m_bEnableHWCodec )
        {
            nominalCodec = "jpeg";
        }
        else
            nominalCodec = "original";

        if( bKeyFrameOnly )
        {
            nominalCodec += ",keyonly";
            // Once set, m_bKeyFrameOnly stays true, and run passes it on with later requests.
            m_bKeyFrameOnly = true;
        }

        if( m_Status == PlayStatus.stepbackward )
        {
            mode = -1;
        }

        CommandChannelCommand cmd =
                new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_STREAM_PLAYBACK_Android, m_Connection, serialno, seqno, mode, "", "", nominalCodec);
        try
        {
            // The streams are created once per socket; CloseSocket sets them to null, so a
            // reopened socket gets new ones.
            if( m_outputstream == null )
                m_outputstream = new DataOutputStream(m_Socket.getOutputStream());
            if( m_inputstream == null )
                m_inputstream = new DataInputStream(m_Socket.getInputStream());

            String soap = cmd.getSoapEnvelope();

            if( soap != null )
            {
                // Wire frame: one type byte (7), a 4-byte length that counts these 5 header bytes,
                // then the SOAP text in UTF-8. A 200-byte envelope gives a length of 205.
                byte[] soapBytes = soap.getBytes("UTF-8");
                int nBufLen = soapBytes.length + 5;
                ByteBuffer mybb = ByteBuffer.allocate(nBufLen);
                mybb.put(((byte) (7)));

                mybb.putInt(Utils.bigToLittleEndian(5 + soapBytes.length));
                mybb.put(soapBytes);
                m_outputstream.write(mybb.array());
                m_outputstream.flush();
                // true means the bytes were written and flushed, not that the server accepted the
                // request.
                bRet = true;
            }
        }
        catch( Exception e )
        {
            Log.i("Soap request fails", e.getMessage());
        }

        return bRet;
    }


    /**
     * Starts a fresh session, finds the start file if none is known yet, then loops until m_Go is
     * cleared or the thread is interrupted.
     */
    @Override
    public void run()
    {
        m_bNewRequest = true;
        m_bKeyFrameOnly = false;
        m_CurFileTimestamps = null;
        m_bNewKeyFrameArrive = false;

        m_Status = PlayStatus.play;

        Calendar tmpStartTime = m_StartTime;
        // m_Go stays false until a start file is known; a failed lookup tells the view and returns
        // without entering the loop.
        m_Go = false;

        // A file id that is already set skips the lookup and plays from it.
        if( m_CurFileID[1] == 0 )
        {
            boolean bRet = false;
            bRet = LocateNewFileStart(tmpStartTime);
            if( bRet == false )
            {
                handleNoRecordedDataOfTheSelectedDay(tmpStartTime);
                return;
            }
        }

        m_FileStatus = MediaShare.PlaybackFileListStatus.InFileListRange;

        m_Go = true;
        m_PrevFrameTimeTick = 0; // reset it

        while( m_Go && !Thread.interrupted() )
        {
            // The socket is read only in these states; in pause the loop just sleeps 50 ms and the
            // server's data waits in the socket.
            if( (PlayStatus.play == m_Status || PlayStatus.fastbackward == m_Status || PlayStatus.fastforward == m_Status || PlayStatus.stepforward == m_Status ||
                    PlayStatus.stepbackward == m_Status || PlayStatus.peek == m_Status) )
            {
                if( m_bNewRequest )
                {
                    // A failed send leaves m_bNewRequest set, so the send is retried on the next
                    // pass.
                    if( SendNewPlaybackRequest(m_CurFileID[1], m_CurStartFrameIndex, m_bKeyFrameOnly) )
                    {
                        m_bNewRequest = false;
                        // Decoding waits for the first key frame of the new stream.
                        m_bNewKeyFrameArrive = false;
                    }
                }

                if( m_inputstream != null )
                {
                    try
                    {
                        // A positive read is handled as a message; a read of 0 or -1 counts as
                        // idle time.
                        if( m_inputstream.read(m_int_buffer, 0, m_int_buffer.length) > 0 )
                        {
                            if( m_NoDataReceivedTimeSec > 0 )
                            {
                                m_NoDataReceivedTimeSec = 0.0;
                            }

                            int typeCode = VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
                            switch( typeCode )
                            {
                                case RESPONSE_TYPE_EOF :
                                {
                                    handleEOF(typeCode);
                                    break;
                                }

                                case RESPONSE_TYPE_ERROR :
                                case RESPONSE_TYPE_HEARTBEAT :
                                {
                                    break;
                                }

                                case RESPONSE_TYPE_NoRecordedDataOfTheSelectedDay :
                                {
                                    handleNoRecordedDataOfTheSelectedDay(tmpStartTime);
                                    m_Go = false;
                                    break;
                                }

                                default :
                                {
                                    // Any other code is a frame, and the code is its byte size.
                                    m_FileStatus = MediaShare.PlaybackFileListStatus.InFileListRange;
                                    // handle frame
                                    handleFrame(typeCode, false);
                                    break;
                                }
                            }
                        }
                        else
                        {
                            Sleep(100);
                            // Each idle pass adds 0.1 s, so the link counts as broken after a
                            // little over 5 s with no data.
                            if( (m_NoDataReceivedTimeSec += 0.1) > CONNECTIONBROKENTHRESH )
                            {
                                m_FileStatus = MediaShare.PlaybackFileListStatus.ConnectionBroken;
                                m_NoDataReceivedTimeSec = 0;
                                CloseSocket();
                                // Playback resumes from the last shown frame; with no known file
                                // the view gets a ConnectionBroken event instead.
                                m_CurStartFrameIndex = m_CurDispFrameIndex;

                                if( m_CurFileID[1] == 0 )
                                {
                                    m_CurSfv.TriggerPlaybackEvent(false, new Date(0), m_FileStatus);
                                }
                                else
                                {
                                    m_bNewRequest = true;
                                }
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        Log.i("Playback_HWThread", "Fail to receive data from CMD channel" + e.getMessage());
                        // A reset connection throws on every read, so it is reopened from the
                        // frame last shown.
                        CloseSocket();
                        m_CurStartFrameIndex = m_CurDispFrameIndex;
                        m_bNewRequest = true;
                    }
                }
            }
            else
            {
                Sleep(50);
            }
        }
        // The socket is closed on every exit from the loop.
        CloseSocket();
        m_Go = false;
    }


    private boolean OpenSocket( InetSocketAddress inetaddr )
    {
        // Closes any old socket first, then connects with a 5-second timeout; a failure is logged
        // and gives false.
        boolean bIsConnected = false;
        try
        {
            if( m_Socket != null )
            {
                CloseSocket();
            }
            synchronized(m_lock)
            {
                m_Socket = new Socket();
                m_Socket.connect(inetaddr, 5 * 1000);
                bIsConnected = m_Socket.isConnected();
            }
        }
        catch( Exception e )
        {
            Log.i("OpenSocket fails", e.getMessage());
        }
        return bIsConnected;
    }


    private void CloseSocket()
    {
        // Closes the streams, shuts down both directions and closes the socket, each step logging
        // its own failure so the next step still runs.
        if( m_Socket == null )
        {
            return;
        }
        synchronized(m_lock)
        {
            DisconnectCMDCh();
            try
            {
                if( m_Socket.isConnected() )
                {
                    m_Socket.shutdownInput();
                    m_Socket.shutdownOutput();
                }
            }
            catch( Exception e )
            {
                Log.i("CloseSocket", "connection fails to shut down " + e.getMessage());
            }
            try
            {
                m_Socket.close();
            }
            catch( Exception e )
            {
                Log.i("CloseSocket", "failed to close " + e.getMessage());
            }
        }
        m_Socket = null;
    }

    public void DisconnectCMDCh()
    {
        // Both references are cleared even when a close throws, so the next request builds new
        // streams.
        try
        {
            if( m_outputstream != null )
            {
                m_outputstream.close();
            }
            if( m_inputstream != null )
            {
                m_inputstream.close();
            }
        }
        catch( Exception e )
        {
            Log.i("Fail to close", "Fail to close in/out stream for CMD ch " + e.getMessage());
        }

        m_outputstream = null;
        m_inputstream = null;
    }

    // adjust the buffer to be used for current frame
    private void AdjustCurFrameBuf()
    {
        // Grows in fixed 128KB steps, capped at MAXBUFSIZE; at the cap the buffer is left as it is
        // and no error is returned.
        if( m_CurFrameBuf == null )
        {
            m_CurFrameBufCapacity = BUFMORESIZE;
            m_CurFrameBuf = new byte[m_CurFrameBufCapacity];
            m_CurFrameBufValidLen = 0;
        }
        else
        {
            int nmax = Math.min(MAXBUFSIZE, m_CurFrameBufCapacity + BUFMORESIZE);

            if( nmax > m_CurFrameBufCapacity )
            {
                byte[] newbuf = new byte[nmax]; // new buffer
                System.arraycopy(m_CurFrameBuf, 0, newbuf, 0, m_CurFrameBufValidLen); // copy previously received data

                m_CurFrameBufCapacity = nmax;
                m_CurFrameBuf = newbuf;
            }
        }
    }

    protected VideoDecoder GetDecoder( int width, int height, int videoFormat, Surface surface, boolean bDecWithSurface )
    {
        // Builds a decoder on the given surface or, when bDecWithSurface is false, with no
        // surface; the fcc value 0 and pixel format 32 are passed as they stand.
        VideoDecoder dec;

        int[] fcc = {0};
        short[] pixfmt = {32};
        if( bDecWithSurface )
        {
            dec = new VideoDecoder(width, height, videoFormat, fcc[0], pixfmt[0], surface, m_DefCodecH264Level);
        }
        else
        {
            dec = new VideoDecoder(width, height, videoFormat, fcc[0], pixfmt[0], null, m_DefCodecH264Level);
        }

        // An invalid decoder is closed and null returned, and for H.264 the level passed to later
        // decoders rises from 0 to 1, once.
        if( dec.bIsDecValid == false )
        {
            dec.Close();
            dec = null;

            if( videoFormat == MediaShare.FOURCC_H264 )
            {
                if( m_DefCodecH264Level < 1 )
                {
                    m_DefCodecH264Level++;
                }
            }
        }

        return dec;
    }

    private boolean RenderBmp( Bitmap bmp, int bmpWidth, int bmpHeight )
    {
        boolean bRet = false;
        // A null bitmap, no surface or a non-positive size returns false without locking the
        // canvas.
        if( bmp == null || m_CurSurface == null || bmpWidth <= 0 || bmpHeight <= 0 )
        {
            return bRet;
        }

        Canvas canvas = null;

        try
        {
            // The rectangles are reset only when sizes change; the whole bitmap is scaled onto the
            // display rectangle.
            if( m_srcRec.right != bmpWidth || m_srcRec.bottom != bmpHeight )
            {
                m_srcRec.set(0, 0, bmpWidth, bmpHeight);
            }

            if( m_dstRec.right != m_DisplayWidth || m_dstRec.bottom != m_DisplayHeight )
            {
                m_dstRec.set(0, 0, m_DisplayWidth, m_DisplayHeight);
            }

            canvas = m_CurSurface.lockCanvas(m_dstRec);
            canvas.drawBitmap(bmp, m_srcRec, m_dstRec, null);
            bRet = true;
        }
        catch( Exception e )
        {
            Log.i("Canvas drawing fails ", e.toString());
        }
        finally
        {
            // unlockCanvasAndPost runs whenever a canvas was locked, even after a drawing error.
            if( canvas != null )
            {
                m_CurSurface.unlockCanvasAndPost(canvas);
            }
        }
        return bRet;
    }

    protected void ProcessData( byte[] data, int offset, int length, int videoFormat, int width, int height, boolean bKeyFrame )
    {
        // Only the listed formats are handled and other codes are ignored; MJPG frames are decoded
        // to a bitmap and drawn here, and the rest go to the hardware decoder.
        switch( videoFormat )
        {
            case MediaShare.FOURCC_H263 :
            case MediaShare.FOURCC_H264 :
            case MediaShare.FOURCC_H265 :
            case MediaShare.FOURCC_MJPG :
            case MediaShare.FOURCC_DIVX :
            {

                Bitmap bmp = null;
                try
                {
                    if( MediaShare.FOURCC_MJPG == videoFormat )
                    {
                        // decode JPEG
                        bmp = BitmapFactory.decodeByteArray(data, offset, length);
                        // A JPEG that fails to decode is skipped; the bitmap is recycled in the
                        // finally block after drawing.
                        if( bmp != null )
                        {
                            int bmpWidth = bmp.getWidth();
                            int bmpHeight = bmp.getHeight();
                            RenderBmp(bmp, bmpWidth, bmpHeight);
                        }
                        if( m_bSwitchFromJpeg == false )
                        {
                            m_bSwitchFromJpeg = true;
                        }
                        // This break leaves the try block, so the finally block still runs and
                        // recycles the bitmap.
                        break;
                    }

                    // Each key frame counts the wait down by one: with a wait of 2, the second key
                    // frame after the failure is the first one decoded.
                    if( m_NumGopToWait != 0 && bKeyFrame )
                    {
                        m_NumGopToWait = Math.max(0, m_NumGopToWait - 1);
                    }

                    if( m_Dec == null && m_NumDecInitFails <= MAXNUMDECINIT )
                    {
                        // A decoder is built only at a key frame with no wait left, and the
                        // surface is fetched again each time.
                        if( bKeyFrame && m_NumGopToWait == 0 )
                        {
                            m_CurSurface = m_CurSurfaceHolder.getSurface(); // VALID ONLY AFTER SURFACE CREATION EVENT
                            m_Dec = GetDecoder(width, height, videoFormat, m_CurSurface, m_bDecWithSurface);
                            if( m_Dec == null )
                            {
                                m_NumDecInitFails++;
                            }
                            else
                            {
                                m_NumDecInitFails = 0;
                            }
                        }
                    }

                    if( m_Dec != null && m_NumGopToWait == 0 )
                    {
                        int retVal = m_Dec.DecodeOneFrame(data, offset, length, 0);
                        // Each such failure raises the wait by one, up to 3, and for H.264 raises
                        // the level once, as GetDecoder does.
                        if( VideoDecoder.err_FailToGetInputBuf == retVal )
                        {
                            // drop the decoder and wait for later key frames
                            m_NumGopToWait = Math.min(MaxNumGopToWait, m_NumGopToWait + 1);
                            if( videoFormat == MediaShare.FOURCC_H264 )
                            {
                                if( m_DefCodecH264Level < 1 )
                                {
                                    m_DefCodecH264Level++;
                                }
                            }
                            m_Dec.Close();
                            m_Dec = null;
                        }
                    }
                }
                finally
                {
                    if( bmp != null )
                    {
                        bmp.recycle();
                    }
                }
                break;
            }
        }
    }

    private void VideoFormatChange( int newVideoFcc )
    {
        // Same format: the current decoder is kept.
        if( newVideoFcc == m_CurVideoFcc )
        {
            return;
        }

        // The old decoder is closed first, whatever happens next.
        ReleaseDecoder();

        // MJPG never gets a decoder, so it is taken over at once. For other formats m_CurVideoFcc
        // changes only when a new decoder was built, so a failed switch is retried on each
        // following frame.
        if( MediaShare.FOURCC_MJPG == newVideoFcc )
        {
            m_CurVideoFcc = newVideoFcc;
        }
        // Built at once from the last known size rather than at a key frame; failures count toward
        // MAXNUMDECINIT like those in ProcessData.
        if( m_Dec == null && m_NumDecInitFails <= MAXNUMDECINIT && MediaShare.FOURCC_MJPG != newVideoFcc )
        {
            m_Dec = GetDecoder(m_CurWidth, m_CurHeight, newVideoFcc, m_CurSurface, m_bDecWithSurface);
            if( m_Dec == null )
            {
                m_NumDecInitFails++;
            }
            else
            {
                m_NumDecInitFails = 0;
                m_CurVideoFcc = newVideoFcc; // only when decoder is ready again, the video format can be updated
            }
        }
    }
}
