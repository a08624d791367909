/*
 * Receives one camera's live video over a TCP data socket, cuts the byte stream into frames and
 * shows them through a SurfaceHolder. run() opens the socket, sends a streaming request, then
 * loops reading chunks into m_TB_TotalBuffer. HandleBuffered finds the "VA" marker and parses the
 * frame header, and once a whole frame is buffered its payload goes to ProcessData. ProcessData
 * draws MJPG frames onto the surface canvas and feeds other formats to a VideoDecoder that renders
 * to m_CurSurface. The loop runs while the volatile m_Go is set, which StopStream and Close clear.
 */
package com.qualevan.vimobileplus.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.qualevan.vimobileplus.CameraView;
import com.qualevan.vimobileplus.Utils;
import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.tcpchannel.DataChannelCommand;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class LiveStreaming_HWThread extends Thread {
    public interface Callback {
        public void onDecoderError(int err);
    }

    private static final String TAG = "LiveStreaming_HWThread";
    /**
     * Upper bound on m_NumGopToWait, the number of key frames skipped after decoder failures.
     */
    private final int MaxNumGopToWait = 3;

    private CameraView mCameraView;

    private ServerConnection m_Connection;
    public Socket m_Socket;
    /**
     * m_ReceiverBufferSize is the most bytes asked of each socket read; it starts at 1024 and
     * drops to 36 for good once more than 10000 bytes are left over after a frame.
     */
    private int m_CameraID, m_ReceiverBufferSize = 1024;
    /**
     * m_Go keeps the run loop going; m_ResetPause is only cleared by that loop.
     */
    public volatile boolean m_ResetPause, m_Go;
    private SurfaceHolder m_CurSurfaceHolder;
    private Surface m_CurSurface;
    private int m_DisplayWidth, m_DisplayHeight;
    private DisplayMetrics m_metrics;

    private double m_CurAspectRatio;
    private int m_CurWidth, m_CurHeight, m_CurVideoFcc;

    /**
     * Reassembly state: m_TB_CurrentIndex is how many bytes m_TB_TotalBuffer holds,
     * m_TB_ThisFrameSize is the TotalLength of the frame being collected (0 while no header is
     * parsed) and m_TB_VIStartIndex is where its "VA" marker starts.
     */
    private int m_TB_CurrentIndex, m_TB_ThisCameraID, m_TB_ThisFrameSize, m_TB_VIStartIndex;
    private byte []m_TB_TotalBuffer;
    /**
     * m_AdjustedBufferSize tracks the length of m_TB_TotalBuffer as it grows; m_LeftReserved is
     * the length of the two-byte marker in front of each header.
     */
    private int m_AdjustedBufferSize=100000, m_DataFrameHeaderLen, m_LeftReserved;
    private DataFrameHeader m_DataFrameHeader;
    private byte []m_DataFrameHeaderPtr;
    private byte []m_VIBytes;

    private long m_ErrorCounter;
    private final int MAXNUMDECINIT=10;
    /**
     * Counts consecutive failed decoder creations in VideoFormatChange; creation is no longer
     * tried once this goes past MAXNUMDECINIT.
     */
    private int m_NumDecInitFails;
    /**
     * H.264 level passed to each new decoder; raised to at most 1 after a decode failure on an
     * H.264 stream.
     */
    private int m_DefCodecH264Level=0;

    private VideoDecoder m_Dec;
    private Rect m_srcRec;
    private Rect m_dstRec;
    /**
     * Key frames still to skip before decoding resumes; 0 means decode normally.
     */
    private int m_NumGopToWait;

    /**
     * width and height are the starting display size used to scale MJPG frames; the surface is
     * read from surfaceHolder once here, so a null holder leaves m_CurSurface null.
     */
    public LiveStreaming_HWThread(CameraView cameraView, SurfaceHolder surfaceHolder, ServerConnection connection, int cameraID, int width, int height)
    {
        mCameraView = cameraView;
        m_Connection = connection;
        m_CameraID = cameraID;
        m_CurAspectRatio = 1; //init value
        m_DisplayWidth = width;
        m_DisplayHeight = height;
        m_CurSurfaceHolder = surfaceHolder;
        if (m_CurSurfaceHolder!=null)
            m_CurSurface = m_CurSurfaceHolder.getSurface();

        m_ResetPause = false;
        m_Go = true;
        m_Socket = null;
        m_TB_CurrentIndex = 0;
        m_TB_TotalBuffer = null;
        m_TB_ThisCameraID = 0;
        m_TB_ThisFrameSize = 0;
        m_TB_VIStartIndex = 0;

        m_DataFrameHeader = new DataFrameHeader();
        m_DataFrameHeaderLen = m_DataFrameHeader.HeaderSize;
        m_DataFrameHeaderPtr = new byte[m_DataFrameHeaderLen];

        m_LeftReserved = 2;
        // The frame marker searched for in the stream.
        m_VIBytes = new byte[2];
        m_VIBytes[0]='V'; m_VIBytes[1]='A';

        m_ErrorCounter = 0;

        m_Dec = null;

        m_srcRec = new Rect();
        m_dstRec = new Rect();

        m_NumGopToWait = 0;
    }

    public void StopStream() {
        m_Go = false;
    }

    /**
     * Clears m_Go and waits one second on the caller's thread, giving the run loop time to leave
     * before the socket, header buffers and decoder are torn down.
     */
    public void Close() {
        m_Go = false;
        try { Thread.sleep(1000); } catch (Exception ignored) {}
        CloseSocket();
        m_DataFrameHeaderPtr = null;
        m_DataFrameHeader = null;
        m_VIBytes = null;
        ReleaseViDisplay();
        ReleaseDecoder();
        ResetVariable();
    }

    private void ReleaseDecoder() {
        if (null==m_Dec) return;
        try { m_Dec.Close(); } catch (Exception ignored) {}
        m_Dec = null;
    }

    /**
     * Returns null instead of a decoder that reports itself invalid, so callers only need to test
     * for null.
     */
    protected VideoDecoder GetDecoder(int width, int height, int videoFcc, Surface surface)
    {
        int []fcc = new int[1];
        fcc[0] = 0;
        short[] bitCount = new short[1];
        bitCount[0] = 32;

        VideoDecoder dec = new VideoDecoder(width, height, videoFcc, fcc[0], bitCount[0], surface, m_DefCodecH264Level);
        if (!dec.bIsDecValid) {
            dec.Close();
            dec = null;
        }
        return dec;
    }

    /**
     * The old decoder is always released; a new one is built only while m_NumDecInitFails is at
     * most MAXNUMDECINIT, so up to 11 tries in a row, and never for MJPG, which is drawn without a
     * decoder. m_CurVideoFcc changes only on success, so after a failure the next frame of the new
     * format calls this again and retries.
     */
    private void VideoFormatChange(int videoFcc)
    {
        if (videoFcc==m_CurVideoFcc) return;
        ReleaseDecoder();
        if (null==m_Dec && m_NumDecInitFails<=MAXNUMDECINIT && MediaShare.FOURCC_MJPG!=videoFcc) {
            m_Dec = GetDecoder(m_CurWidth, m_CurHeight, videoFcc, m_CurSurface);
            if (null==m_Dec) {
                m_NumDecInitFails++;
            } else {
                m_NumDecInitFails = 0;
                m_CurVideoFcc = videoFcc;
            }
        }
    }

    private void ReleaseViDisplay() {
        m_srcRec = null;
        m_dstRec = null;
        m_metrics = null;
    }

    private void CloseSocket() {
        if (null==m_Socket) return;
        try {
            if (m_Socket.isConnected()) {
                m_Socket.shutdownInput();
                m_Socket.shutdownOutput();
            }
        } catch (Exception ignored) {}
        try { m_Socket.close(); } catch (Exception ignored) {}
        m_Socket = null;
    }

    /**
     * Replaces any existing socket and connects with a 5 second timeout; any failure is swallowed
     * and reported as false.
     */
    private boolean OpenSocket(InetSocketAddress sockAddress) {
        boolean bValidConnection = false;
        final int connTimeout = 5 * 1000;
        try {
            if (null!=m_Socket) CloseSocket();
            m_Socket = new Socket();
            m_Socket.connect(sockAddress, connTimeout);
            bValidConnection = m_Socket.isConnected();
        } catch (Exception ignored) {}
        return bValidConnection;
    }

    /**
     * Scans srcArray from srcIdx up to and including maxIdx for beSearch and returns the index
     * where the match starts, or -1. Searching "VA" in {'x','V','A'} from 0 completes at i=2 with
     * pos=2 and returns 2-2+1=1.
     */
    private int SearchArrayInArray(byte []srcArray, int srcIdx, int maxIdx, byte []beSearch) {
        int pos = 0;
        for (int i = srcIdx; i <= maxIdx; ++i)
        {
            if (srcArray[i] == beSearch[pos]) {pos++;}
            else {pos = 0;}
            if (pos == beSearch.length) return (i - pos + 1); // Found a match.
        }
        return -1; // No matches found;
    }

    /**
     * Forgets the frame being collected and empties the buffer by setting its fill index to 0; the
     * buffer array itself is kept.
     */
    protected void ResetVariable() {
        m_TB_CurrentIndex = 0;
        m_TB_ThisCameraID = 0;
        m_TB_ThisFrameSize = 0;
        m_TB_VIStartIndex = 0;
    }

    /**
     * Copies the first oldSize bytes only when preserve is set and the array grows, and returns
     * null when the sizes are equal. Callers that only need scratch space pass oldSize 0, so a new
     * array is made for any nonzero size.
     */
    protected byte[] ReAllocateByteArray(byte[] oldBuffer, int oldSize, int newSize, boolean preserve) {
        if (newSize==oldSize) return null;
        byte[] newBuf = new byte[newSize];
        if (preserve && oldBuffer!=null)
            if (oldSize>0 && oldSize<newSize) System.arraycopy(oldBuffer, 0, newBuf, 0, oldSize);
        return newBuf;
    }

    /**
     * Parses a header only if the whole of it after the marker is already buffered, then records
     * the frame size and camera. m_TB_VIStartIndex is set even on failure, to -1 when no marker is
     * found.
     */
    protected boolean HandleBuffered(byte []dataPtr, int srcIdx, int maxIdx) {
        int pos = SearchArrayInArray(dataPtr, srcIdx, maxIdx, m_VIBytes);
        m_TB_VIStartIndex = pos;
        // The header starts m_LeftReserved bytes after the marker; requiring maxIdx beyond its end
        // keeps the arraycopy inside the buffered data.
        if (pos>=0 && maxIdx>(pos+m_DataFrameHeaderLen+m_LeftReserved))
        {
            if (null==m_DataFrameHeaderPtr) m_DataFrameHeaderPtr = new byte[m_DataFrameHeaderLen];
            //Explain the data header
            System.arraycopy(dataPtr, pos + m_LeftReserved, m_DataFrameHeaderPtr, 0,m_DataFrameHeaderLen);

            VIBitConverter conv = new VIBitConverter();
            // Header layout, all little-endian: TotalLength at 0 and CameraID at 4 as ints,
            // StreamingMode and KeyFlag as bytes at 8 and 9, then FrameWidth, FrameHeight and
            // MotionTime as shorts at 10, 12 and 14.
            m_DataFrameHeader.TotalLength = conv.toInt(m_DataFrameHeaderPtr, 0, VIBitConverter.FLAG_LITTLEENDIAN);
            m_DataFrameHeader.CameraID = conv.toInt(m_DataFrameHeaderPtr, 4, VIBitConverter.FLAG_LITTLEENDIAN);
            m_DataFrameHeader.StreamingMode = m_DataFrameHeaderPtr[8];
            m_DataFrameHeader.KeyFlag = m_DataFrameHeaderPtr[9];
            m_DataFrameHeader.FrameWidth = conv.toShort(m_DataFrameHeaderPtr, 10, VIBitConverter.FLAG_LITTLEENDIAN);
            m_DataFrameHeader.FrameHeight = conv.toShort(m_DataFrameHeaderPtr, 12, VIBitConverter.FLAG_LITTLEENDIAN);
            m_DataFrameHeader.MotionTime = conv.toShort(m_DataFrameHeaderPtr, 14, VIBitConverter.FLAG_LITTLEENDIAN);
            m_TB_ThisFrameSize = m_DataFrameHeader.TotalLength;
            m_TB_ThisCameraID = m_DataFrameHeader.CameraID;
            return true;
        }
        else return false;
    }

    /**
     * Only stores the size; it is used when drawing MJPG frames and by AdjustSurfaceAspectRatio.
     */
    public void UpdateNewDisplaySize(int newWidth, int newHeight) {
        if (newWidth<=0 || newHeight<=0) return;
        if (newWidth!=m_DisplayWidth || newHeight!=m_DisplayHeight) {
            m_DisplayWidth = newWidth;
            m_DisplayHeight = newHeight;
        }
    }

    /**
     * Fits the display size to the frame's aspect ratio and asks the holder for that fixed size.
     * Nothing happens if any size is zero, if the ratio moved less than 0.05, or if both scale
     * factors agree within 0.01. The side with more room shrinks: for a 1000x1000 display and a
     * 1920x1080 frame, wsRatio 0.52 is below hsRatio 0.93, so height becomes (int)(1000/1.78)=562.
     */
    protected void AdjustSurfaceAspectRatio(int frameWidth, int frameHeight) {
        if (m_DisplayWidth==0.0 || m_DisplayHeight==0.0 || frameHeight==0.0 || frameWidth==0.0) return;
        //adjust the aspect ratio
        double newRatio = frameWidth/(double)frameHeight;
        if (Math.abs(m_CurAspectRatio-newRatio)<0.05) return;
        m_CurAspectRatio = newRatio;
        int williamWidth = m_DisplayWidth;
        int williamHeight = m_DisplayHeight;
        double wsRatio = williamWidth/(double)frameWidth;
        double hsRatio = williamHeight/(double)frameHeight;
        if (Math.abs(wsRatio-hsRatio)<0.01) return; //no adjustment needed
        if (wsRatio>hsRatio) {
            m_DisplayWidth = (int) (williamHeight * m_CurAspectRatio);
        } else {
            m_DisplayHeight = (int) (williamWidth / m_CurAspectRatio);
        }
        if (null!=m_CurSurfaceHolder) m_CurSurfaceHolder.setFixedSize(m_DisplayWidth, m_DisplayHeight);
    }

    protected void ProcessData(byte []pData, int srcLen, DataFrameHeader dataFrameHeader)
    {
        int camId = dataFrameHeader.CameraID;
        // Modes not listed below stay FOURCC_RGB, which never triggers a format change.
        int videoFcc = MediaShare.FOURCC_RGB;
        // map the streaming mode of the frame header to a FOURCC
        switch (dataFrameHeader.StreamingMode)
        {
            case 3:   videoFcc = MediaShare.FOURCC_MJPG; break;
            case 8:   videoFcc = MediaShare.FOURCC_H264; break;
            case 9:   videoFcc = MediaShare.FOURCC_H263; break;
            case 16:  videoFcc = MediaShare.FOURCC_H265; break;
            case 4:
            case 6:
            case 12:  videoFcc = MediaShare.FOURCC_DIVX; break;
        }
        int frameWidth = dataFrameHeader.FrameWidth;
        int frameHeight = dataFrameHeader.FrameHeight;

        // Heights padded to a multiple of 16 are reported as the visible 1080 and 600 rows.
        if (1920==frameWidth && 1088==frameHeight) frameHeight = 1080;
        if (800==frameWidth && 608==frameHeight) frameHeight = 600;

        if (frameWidth>0 && frameHeight>0)
            if (m_CurWidth!=frameWidth || m_CurHeight!=frameHeight) {
                m_CurWidth = frameWidth;
                m_CurHeight = frameHeight;
            }

        // The first frame just sets the format; after that a different non-RGB format goes through
        // VideoFormatChange.
        if (0==m_CurVideoFcc)
                m_CurVideoFcc = videoFcc;
        else {
                if (videoFcc!=MediaShare.FOURCC_RGB && m_CurVideoFcc!=videoFcc) VideoFormatChange(videoFcc);
        }

        // MJPG frames are decoded to a Bitmap and scaled from the frame rectangle onto the display
        // rectangle; the canvas is posted in finally so it is released even when drawing throws.
        if (MediaShare.FOURCC_MJPG==videoFcc) {
            Canvas canvas = null;
            try {
                Bitmap bm= BitmapFactory.decodeByteArray(pData, 0, srcLen);
                if (bm!=null && m_CurSurfaceHolder!=null) {
                    canvas = m_CurSurfaceHolder.lockCanvas();
                    if (m_srcRec.right!=frameWidth || m_srcRec.bottom!=frameHeight) m_srcRec.set(0, 0, frameWidth, frameHeight);
                    if (m_dstRec.right!=m_DisplayWidth || m_dstRec.bottom!=m_DisplayHeight) m_dstRec.set(0, 0, m_DisplayWidth, m_DisplayHeight);
                    if (canvas!=null) canvas.drawBitmap(bm, m_srcRec, m_dstRec, null);
                }
            } catch (Exception ignored) {
            } finally {
                if (canvas!=null) m_CurSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        } else {
            // Each key frame counts the wait down. With a wait of 1, the next key frame brings it
            // to 0 and that same frame builds the decoder below and is decoded, so decoding
            // restarts on a key frame.
            if (m_NumGopToWait!=0 && dataFrameHeader.IsKey()) m_NumGopToWait = Math.max(0, m_NumGopToWait-1);

            // Without a decoder only a key frame can start one, since other frames depend on
            // earlier ones.
            if (null==m_Dec && m_NumGopToWait==0 && dataFrameHeader.IsKey()) {
                m_Dec = GetDecoder(frameWidth, frameHeight, videoFcc, m_CurSurface);
            }

            if (null!=m_Dec && m_NumGopToWait==0) {
                int dec = m_Dec.DecodeOneFrame(pData, 0, srcLen, 0);
                // decoder failure codes: drop the decoder and wait for the next key frames
                if (VideoDecoder.err_FailToGetInputBuf==dec || VideoDecoder.err_NeedSwitchToJPEG==dec) {
                    // The wait grows by one per failure up to MaxNumGopToWait.
                    // restartOnDecoderFailure is handed to the camera view through post, so it
                    // runs on the view's thread.
                    m_NumGopToWait = Math.min(MaxNumGopToWait, m_NumGopToWait+1);
                    if (MediaShare.FOURCC_H264==videoFcc) m_DefCodecH264Level = Math.min(1, m_DefCodecH264Level+1);
                    m_Dec.Close();
                    mCameraView.post(new Runnable() {
                        @Override
                        public void run() {
                            mCameraView.restartOnDecoderFailure();
                        }
                    });
                    m_Dec = null;
                }
            }
        }
    }

    @Override
    public void run()
    {
        Log.d(TAG, "LiveStreaming_HWThread.run()");
        int dataPort = m_Connection.getDataPort();
        String serverAddress = m_Connection.getAddress();
        int cameraId = m_CameraID;
        InetSocketAddress sockAddress;

        // Live Streaming port
        sockAddress = new InetSocketAddress(serverAddress, dataPort);

        // Create Socket Connection
        if (!OpenSocket(sockAddress)) return;

        // Sends a command to start the live streaming.
        DataChannelCommand command = null;
        int[] cameraIds = { cameraId };

        // The streaming request names this camera only.
        command = new DataChannelCommand(DataChannelCommand.CLIENT_TYPE_ACTIVEX, DataChannelCommand.DATA_CMD_CODE_STREAM, m_Connection, cameraIds);

        DataOutputStream soapPK;DataInputStream DataIS;
        byte[] request = null;
        try {
            soapPK = new DataOutputStream(m_Socket.getOutputStream());
            DataIS = new DataInputStream(m_Socket.getInputStream());
            String soapEnvelope = command.getSoapEnvelope();
            if (null!=soapEnvelope) {
                byte[] soapBytes = soapEnvelope.getBytes("UTF-8");
                // Request frame: a type byte 2, then a 4-byte length counting itself, the type
                // byte and the UTF-8 envelope, passed through Utils.bigToLittleEndian before the
                // putInt; a 100-byte envelope gives 105. The bytes stay in request to be sent
                // again after each reconnect.
                ByteBuffer buf = ByteBuffer.allocate(soapBytes.length + 5);
                buf.put((byte) 2).putInt(Utils.bigToLittleEndian(soapBytes.length + 5)).put(soapBytes);
                request = buf.array();
                soapPK.write(request);
            }
        } catch (Exception e) {
            Log.i(TAG, "Soap request fails -- " + e.getMessage());
            // Without the request sent the thread ends.
            return;
        }

        byte []dataPtr = new byte[m_ReceiverBufferSize]; byte []tmpArray = null;
        // Starts at 100000 bytes and grows to fit larger frames.
        m_TB_TotalBuffer = new byte[m_AdjustedBufferSize];
        int recvedLen = 0; int tmpLen = 0; int leftSize, consumed;
        while (m_Go && !interrupted())
        {
            // A failed or ended read leaves recvedLen at 0 or -1, which leads to the reconnect
            // block below.
            if (null!=m_Socket && m_Socket.isConnected()) {
                recvedLen = 0;
                try {
                    recvedLen = DataIS.read(dataPtr, 0, m_ReceiverBufferSize);
                } catch (Exception ignored) {}
            }

            if (m_ResetPause) {m_ResetPause=false;}

            if (recvedLen>0 && recvedLen<=m_ReceiverBufferSize) {
                // A chunk that would fill the buffer is not copied; control then falls through to
                // the reconnect block, which also resets the buffer.
                if ((m_TB_CurrentIndex + recvedLen) < (m_TB_TotalBuffer.length - 1)) {
                    System.arraycopy(dataPtr, 0, m_TB_TotalBuffer, m_TB_CurrentIndex, recvedLen);
                    m_TB_CurrentIndex += recvedLen;
                    // A header is parsed only when no frame is pending and at least 1024 bytes are
                    // buffered.
                    if (0==m_TB_ThisFrameSize && m_TB_CurrentIndex>0 && 1024<=m_TB_CurrentIndex)
                    {
                        if (!HandleBuffered(m_TB_TotalBuffer, 0, m_TB_CurrentIndex-1))
                        {
                            ResetVariable();
                        }
                        else if (m_TB_ThisFrameSize <= (m_DataFrameHeaderLen + m_LeftReserved + 2))
                        {
                            // A size no larger than marker, header and two trailing bytes leaves
                            // no payload, so the buffer is dropped.
                            ResetVariable();
                        }
                        else
                        {
                            //Adjust my buffer
                            if ((m_TB_ThisFrameSize + 1024) > m_AdjustedBufferSize)
                            {
                                // Frames near 20000000 bytes or more are dropped; otherwise the
                                // buffer grows to the frame size plus 2048 with its bytes kept, so
                                // the whole frame fits with room for the next chunk.
                                if (m_TB_ThisFrameSize >= 20000000 - 1024*2) {
                                    ResetVariable();
                                } else {
                                    int upperSize = m_TB_ThisFrameSize + 1024*2;
                                    m_TB_TotalBuffer = ReAllocateByteArray(m_TB_TotalBuffer, m_AdjustedBufferSize, upperSize, true);
                                    m_AdjustedBufferSize = upperSize;
                                }
                            }
                        }
                    }

                    // The frame is complete once TotalLength bytes have arrived from its marker
                    // on.
                    if (m_TB_ThisFrameSize>0 && m_TB_CurrentIndex>=(m_TB_ThisFrameSize+m_TB_VIStartIndex)) {
                        //the leading 2 bytes are 'VA'
                        try {
                            // TotalLength covers the 2-byte marker, the header, the payload and 2
                            // more bytes not passed on; with the marker at 0 and TotalLength 5000,
                            // 5000 minus header length minus 4 bytes are copied from offset 2 plus
                            // header length.
                            tmpLen = m_TB_ThisFrameSize - m_DataFrameHeaderLen - m_LeftReserved - 2;
                            if (null==tmpArray || tmpArray.length<tmpLen) tmpArray = ReAllocateByteArray(tmpArray, 0, tmpLen, false);
                            System.arraycopy(m_TB_TotalBuffer, m_TB_VIStartIndex + m_LeftReserved + m_DataFrameHeaderLen, tmpArray, 0, tmpLen);
                        } catch (Exception e) {
                            Log.d(TAG, "tmpArray handling error: " + e.getMessage());
                        }
                        ProcessData(tmpArray, tmpLen, m_DataFrameHeader);
                        consumed = m_TB_ThisFrameSize;
                        // Bytes after this frame start the next one and are moved to the buffer's
                        // front through tmpArray; anything before the marker is discarded.
                        leftSize = m_TB_CurrentIndex - (m_TB_VIStartIndex+consumed);
                        if (leftSize>0) {
                            if (leftSize>10000) {
                                if (m_ReceiverBufferSize>36) {
                                    m_ReceiverBufferSize = 36;
                                    dataPtr = ReAllocateByteArray(dataPtr, 0, m_ReceiverBufferSize, false);
                                }
                            }
                            if (null==tmpArray || tmpArray.length<leftSize) tmpArray = ReAllocateByteArray(tmpArray, 0, leftSize, false);
                            System.arraycopy(m_TB_TotalBuffer, m_TB_VIStartIndex + consumed, tmpArray, 0, leftSize);
                            System.arraycopy(tmpArray, 0, m_TB_TotalBuffer, 0, leftSize);
                            m_TB_CurrentIndex = leftSize;
                        } else {
                            m_TB_CurrentIndex = 0;
                        }
                        m_TB_ThisCameraID = 0;
                        m_TB_ThisFrameSize = 0;
                        m_TB_VIStartIndex = 0;
                    }
                    // Any stored chunk resets the reconnect backoff.
                    m_ErrorCounter = 0;
                    continue;
                }
            }
            if (m_Go)
            {
                // wait longer before reconnecting the more attempts have failed
                int timeOutMs = 10 * 1000;
                int maxCount = 10;
                // Backoff: 0 failures gives no wait, 1 to 5 give that many seconds, 6 to 10 give
                // 10 seconds and more than 10 give 30 seconds.
                if (m_ErrorCounter > (maxCount)) timeOutMs = 30*1000;
                else if (m_ErrorCounter <= (maxCount/2)) timeOutMs = (int)(m_ErrorCounter*1000);

                CloseSocket();
                if (timeOutMs>0) {
                    final long sleepTimeMilis = 100;
                    // Sleeps in 100 ms steps so StopStream can end the wait early; 3000 ms gives
                    // 30 steps, of which the loop runs 29, about 2.9 seconds.
                    int timeout = (int)(timeOutMs/(double)(sleepTimeMilis));
                    for(int i = 1; i < timeout && m_Go; i++){
                        try {
                            Thread.sleep(sleepTimeMilis);
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
                if (m_Go) {
                    m_ErrorCounter++;
                    // a new connection is read through its own stream and asks for the stream again
                    if (OpenSocket(sockAddress)) try {
                        DataIS = new DataInputStream(m_Socket.getInputStream());
                        if (null!=request) m_Socket.getOutputStream().write(request);
                    } catch (Exception ignored) {}
                    // Any partial frame from the old connection is discarded whether or not the
                    // reconnect worked.
                    ResetVariable();
                }
            }
        }
    }
}
