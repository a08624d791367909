/*
 * Shows a camera's live or recorded video on a SurfaceView and forwards playback commands to
 * whichever decoding worker is running. startLive and startPlayback each stop the other mode's
 * workers and then start one new worker. Live video uses either LiveStreaming_HWThread or the
 * inner VideoThread, which reads length-prefixed JPEG frames from the server's command port and
 * paints them itself. Playback uses Playback_HWThread or Playback_MjpgThread, chosen by the server
 * version. The surface callbacks keep the shared display size and surface-created flag that the
 * workers read, destroying the surface closes every worker, and the hosting Activity must
 * implement CameraViewListener to receive surface and playback events.
 */
package com.qualevan.vimobileplus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.qualevan.vimobileplus.data.Server;
import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;
import com.qualevan.vimobileplus.video.LiveStreaming_HWThread;
import com.qualevan.vimobileplus.video.MediaShare;
import com.qualevan.vimobileplus.video.Playback_HWThread;
import com.qualevan.vimobileplus.video.Playback_MjpgThread;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private final static String TAG = "CameraView";
    /**
     * Shared by every instance; drawToSurface sets it on the frame paint only while placing the
     * fps overlay.
     */
    private static final PorterDuffXfermode mTransferMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);

    /**
     * At most one of the two live workers and at most one of the two playback workers is non-null
     * at a time, because the start methods clear both of a pair before creating one; the close
     * helpers rely on this by closing only the first non-null one.
     */
    private VideoThread mVideoThread;
    private LiveStreaming_HWThread mLiveHWThread;
    private Playback_HWThread mPlayHWThread;
    private Playback_MjpgThread mPlayMjpgThread;

    /**
     * Set by startPlayback and by each Playback_ method before the command is forwarded; Peek and
     * Seek leave it unchanged when no hardware playback worker exists.
     */
    public MediaShare.PlayStatus CurPlayStatus;

    private ServerConnection mConnection;

    private Paint mOverlayPaint;
    private int mOverlayTextColor;
    private int mOverlayBackgroundColor;
    private int mOverlayPosition;
    /**
     * Compared by VideoThread.destRect against the SIZE_ constants; init sets it to
     * DISPLAY_MODE_AVC, whose value 2 equals SIZE_BEST_FIT, and nothing else in this class changes
     * it, so frames are laid out by the best-fit branch.
     */
    private int mDisplayMode;
    /**
     * Current surface size in pixels, reread from getWidth/getHeight when a mode starts and
     * updated by surfaceChanged; VideoThread reads these fields directly on every frame.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;
    private DisplayMetrics m_metrics;

    private int m_VideoThreadType;
    /**
     * Whether the hardware decoding path may be used; init sets it from the SDK level,
     * SetHWCodecFlag overrides it, and startLive or startPlayback can clear it, after which it
     * stays false until set again.
     */
    private boolean m_bEnableHWCodec;
    private boolean mRun = false;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; VideoThread skips drawing while it is
     * false.
     */
    private boolean mIsSurfaceCreated = false;
    private CameraViewListener mCameraViewListener;

    private Context m_context = null;

    private boolean mWarnOnZoom = true;

    private final int m_sdkVersion = Build.VERSION.SDK_INT;
    private static final int INVALID_POINTER_ID = -1;
    private static float MIN_ZOOM = 1.f;
    private static float MAX_ZOOM = 10.f;

    /**
     * Zoom factor for the best-fit layout; it starts at 1 and nothing in this class changes it, so
     * the zoomed branch of destRect is not reached.
     */
    private float mScaleFactor = 1.f;
    private int mActivePointerId = INVALID_POINTER_ID;

    private float mStartX = 0.f;
    private float mStartY = 0.f;

    /**
     * Pan offset in pixels added to the zoomed rectangle's origin when mScaleFactor exceeds 1.
     */
    private float mTranslateX = 0.f;
    private float mTranslateY = 0.f;

    private int mCameraID = 0;
    public Server m_Server = null;
    private CameraView mCameraView;

    public final static int SIZE_STANDARD = 1;
    public final static int SIZE_BEST_FIT = 2;
    public final static int SIZE_FULLSCREEN = 3;
    public final static int SIZE_ZOOM = 4;

    // Overlay positions
    public final static int POSITION_UPPER_LEFT  = 9;
    /**
     * drawToSurface only distinguishes upper from lower and left from right; any other value
     * leaves the overlay at its previous coordinates.
     */
    public final static int POSITION_UPPER_RIGHT = 3;
    public final static int POSITION_LOWER_LEFT = 12;
    public final static int POSITION_LOWER_RIGHT = 6;

    /**
     * Requested modes for startLive; on Jelly Bean or later any value other than
     * DISPLAY_MODE_MJPEG is turned into AVC or MJPEG there according to the hardware flag.
     */
    public final static int DISPLAY_MODE_BEST_AVAILABLE = 0;
    public final static int DISPLAY_MODE_MJPEG = 1;
    public final static int DISPLAY_MODE_AVC = 2;

    private boolean mShowFps = true;

    public CameraView(Context context) {
        super(context);
        init(context);
        mCameraView = this;
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

        mCameraView = this;
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

        mCameraView = this;
    }

    /**
     * Shared by all constructors: decides hardware decoding from the SDK level, registers this
     * view for surface callbacks and sets overlay defaults. The context must be an Activity that
     * implements CameraViewListener, or construction fails with ClassCastException.
     */
    private void init(Context context) {
        m_context = context;
        if(m_sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
        {
            m_bEnableHWCodec = false;
        }
        else
        {
            m_bEnableHWCodec = true;
        }

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        setFocusable(true);

        mOverlayPaint = new Paint();
        mOverlayPaint.setTextAlign(Paint.Align.LEFT);
        mOverlayPaint.setTextSize(12);
        mOverlayPaint.setTypeface(Typeface.DEFAULT);
        mOverlayTextColor = Color.WHITE;
        mOverlayBackgroundColor = Color.BLACK;
        mOverlayPosition = POSITION_LOWER_RIGHT;
        mDisplayMode = DISPLAY_MODE_AVC;
        // Before layout a view's size is 0, so these stay 0 until surfaceChanged or a start method
        // reads the real size.
        mDisplayWidth = getWidth();
        mDisplayHeight = getHeight();
        mVideoThread = null;
        mLiveHWThread = null;
        mPlayHWThread = null;

        mPlayMjpgThread = null;

        Activity activity = (Activity) context;
        try {
            mCameraViewListener = (CameraViewListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TimelineViewListener");
        }
    }

    /**
     * Closes whichever live worker exists and swallows any exception, so both references are
     * always cleared afterwards.
     */
    private void CloseLiveStreamingThread() {
        try {
            if (mVideoThread != null) {
                mVideoThread.Close();
            } else if (mLiveHWThread != null) {
                mLiveHWThread.Close();
            }
        } catch (Exception e) {
        }
        mVideoThread = null;
        mLiveHWThread = null;
    }

    /**
     * Same pattern for the playback workers; callers may invoke it when nothing is running.
     */
    private void ClosePlaybackThread(){
        try {
            if (mPlayHWThread != null){
                mPlayHWThread.Close();
            } else if ( mPlayMjpgThread != null){
                mPlayMjpgThread.Close();
            }
        } catch (Exception e){
        }
        mPlayHWThread = null;
        mPlayMjpgThread = null;
    }
    public void surfaceCreated(SurfaceHolder holder){
        mIsSurfaceCreated = true;
        mCameraViewListener.onSurfaceCreated();
    }

    /**
     * Zero sizes and unchanged sizes are ignored; otherwise the new size is stored and pushed to
     * the active playback worker and the hardware live worker, while VideoThread picks it up from
     * the fields on its next frame.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (width > 0 && height > 0) {
            if (width != mDisplayWidth || height != mDisplayHeight) {
                mDisplayWidth = width;
                mDisplayHeight = height;
                if (mPlayHWThread != null) {
                    mPlayHWThread.UpdateNewDisplaySize(width, height);
                } else if (mPlayMjpgThread != null){
                    mPlayMjpgThread.UpdateNewDisplaySize(width, height);
                }

                if (mLiveHWThread != null) {
                    mLiveHWThread.UpdateNewDisplaySize(width, height);
                }
            }
        }
    }

    /**
     * Every worker is closed because none can draw without the surface; clearing the flag makes
     * drawToSurface return early for any frame that arrives afterwards.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        CloseLiveStreamingThread();
        ClosePlaybackThread();
        m_metrics = null;
        mIsSurfaceCreated = false;
    }
    public void preview(){
    }

    public void startPlayback(Server server, int cameraID, int codecType, Calendar playbackTime) {
        mCameraID = cameraID;
        m_Server = server;
        ServerConnection connection = null;

        if (server != null) {
            connection = server.getConnection();
        }

        // stop live thread if it running.
        CloseLiveStreamingThread();

        mRun = true;

        // Both old workers are closed individually, with exceptions ignored, before the references
        // are dropped.
        if (mPlayHWThread != null) {
            try {
                mPlayHWThread.Close();
            } catch (Exception e) {
            }
        }
        mPlayHWThread = null;

        if (mPlayMjpgThread != null) {
            try {
                mPlayMjpgThread.Close();
            } catch (Exception e) {
            }
        }
        mPlayMjpgThread = null;

        // Reread so the new worker starts with the view's current dimensions rather than a stale
        // size.
        mDisplayWidth = getWidth();
        mDisplayHeight = getHeight();

        if (Utils.isAtLeastVersion(m_Server.getVersion(), "5.5.20.4")) {

            // codecType 1 or an SDK below Jelly Bean forces software decoding; the flag stays
            // false afterwards, so later startLive calls on Jelly Bean or later also choose MJPEG.
            if (codecType == 1 || m_sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
            {
                m_bEnableHWCodec = false;
            }

            mPlayHWThread = new Playback_HWThread(this, getHolder(), connection, cameraID, playbackTime, mDisplayWidth, mDisplayHeight, m_context, m_bEnableHWCodec);

                mPlayHWThread.start();
            CurPlayStatus = MediaShare.PlayStatus.play;
        } else {

            mPlayMjpgThread = new Playback_MjpgThread(this, getHolder(), connection, cameraID, playbackTime, mDisplayWidth, mDisplayHeight, m_context);

                mPlayMjpgThread.start();
            CurPlayStatus = MediaShare.PlayStatus.play;
        }
    }

    /**
     * Falls back to the inner JPEG reader with the last live connection and camera; startLive then
     * clears the hardware flag, so on Jelly Bean or later subsequent startLive calls also choose
     * MJPEG until SetHWCodecFlag(true) is called.
     */
    public void restartOnDecoderFailure()
    {
        startLive(mConnection, mCameraID,DISPLAY_MODE_MJPEG);
    }

    /*
     * Thread to handle updating the surface with bitmaps received over the socket.
     */
    private class VideoThread extends Thread {
        private final SurfaceHolder mSurfaceHolder;
        private final ServerConnection mConnection;
        private final int mCameraID;
        /**
         * Recomputed for every frame; the fps overlay is positioned relative to it.
         */
        private Rect mDestRect;
        private Socket mSocket;
        /**
         * Frames drawn since mStart; turned into the fps text once a second has passed.
         */
        private int mFrameCounter = 0;
        private long mStart = System.currentTimeMillis();
        private String mFps;
        private int mFpsWidth;
        private int mFpsHeight;
        private Canvas mCanvas = null;
        private Paint mPaint = new Paint();
        private Rect mSourceRect;
        /**
         * Most recent fps overlay; null until the first full second, so no overlay appears before
         * then.
         */
        private Bitmap mBitmap;
        private boolean mIsCancelled;

        public VideoThread(SurfaceHolder holder, ServerConnection connection, int cameraID) {
            super();
            mSurfaceHolder = holder;
            mConnection = connection;
            mCameraID = cameraID;
        }

        /**
         * Maps a bmw by bmh bitmap to a rectangle on the surface according to mDisplayMode:
         * standard centers it unscaled, best fit scales it to the largest size that keeps its
         * aspect ratio and centers it, full screen stretches it over the whole surface, and zoom
         * or unknown modes return null.
         */
        private Rect destRect(int bmw, int bmh) {
            int tempx;
            int tempy;
            Rect draw = null;

            switch (mDisplayMode) {
                case SIZE_STANDARD:
                    // Example: a 640x480 frame on a 1920x1080 surface gives left 640 and top 300,
                    // centered at native size; a frame larger than the surface gets negative
                    // offsets and is cropped on both sides.
                    tempx = (mDisplayWidth / 2) - (bmw / 2);
                    tempy = (mDisplayHeight / 2) - (bmh / 2);
                    return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);

                case SIZE_BEST_FIT: {
                    float bmasp = (float) bmw / (float) bmh;
                    // Width is fitted first. Example on a 1080x1920 portrait surface with a
                    // 640x480 frame: aspect 1.333 gives height 810, which fits.
                    int newWidth = mDisplayWidth;
                    int newHeight =  (int) (mDisplayWidth/bmasp);
                    // check if image would be too larger than height of view.
                    if ( newHeight > mDisplayHeight ){
                        // Otherwise height is fitted. Example on a 1920x1080 surface with the same
                        // frame: the width-fitted height 1440 exceeds 1080, so the frame becomes
                        // 1440x1080.
                        newHeight = mDisplayHeight;
                        newWidth = (int) (mDisplayHeight * bmasp);
                    }
                    //preserve the aspect ratio.
                    tempx = (mDisplayWidth/2) - (newWidth/2);
                    // Centering 1440x1080 on 1920x1080 gives left 960 - 720 = 240 and Rect(240, 0,
                    // 1680, 1080); integer division can shift odd sizes by one pixel.
                    tempy = (mDisplayHeight/2) - (newHeight/2);
                    Rect dest = new Rect(tempx, tempy, newWidth+tempx, newHeight+tempy);
                    if (mScaleFactor > 1) {
                        // Zoom enlarges the fitted size around the surface center and then shifts
                        // it by the pan offset, so parts may lie off the surface. Example:
                        // 1080x810 fitted on 1080x1920 at factor 2 becomes 2160x1620 with origin
                        // (-540, 150) before panning.
                        int newX = (int) (newWidth*mScaleFactor);
                        int newY = (int) (newHeight*mScaleFactor);
                        tempx = (mDisplayWidth/2) - (newX/2);
                        tempy = (mDisplayHeight/2) - (newY/2);
                        // The compound assignment truncates the float offsets toward zero.
                        tempx += mTranslateX;
                        tempy += mTranslateY;
                        dest = new Rect(tempx, tempy, newX+tempx, newY+tempy);
                    }
                    return dest;
                }

                case SIZE_FULLSCREEN:
                    draw = new Rect(0, 0, mDisplayWidth, mDisplayHeight);
                    break;

                case SIZE_ZOOM:
                    return draw;
                default:
                    break;
            }

            return draw;
        }

        // Draw the frame rate on a filled background
        private Bitmap makeFpsOverlay(Paint p, String text) {
            // The bitmap is the text bounds plus 2 pixels each way, filled with the background
            // color; bounds of 40x10 give a 42x12 bitmap with the text inset 1 pixel. The paint
            // keeps the text color afterwards.
            Rect b = new Rect();
            p.getTextBounds(text, 0, text.length(), b);
            int bwidth = b.width() + 2;
            int bheight = b.height() + 2;
            Bitmap bm = Bitmap.createBitmap(bwidth, bheight,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            p.setColor(mOverlayBackgroundColor);

            // Draw background
            c.drawRect(0, 0, bwidth, bheight, p);

            // Draw text
            p.setColor(mOverlayTextColor);
            // -b.left removes the glyphs' left bearing, and subtracting the midpoint of ascent and
            // descent from half the height centers the text vertically.
            c.drawText(text, -b.left + 1,
                    (bheight / 2) - ((p.ascent() + p.descent()) / 2) + 1, p);
            return bm;
        }

        /**
         * Runs on the caller's thread: it waits 500 ms, then shuts the socket down in both
         * directions so a blocking read in run fails and the loop ends, then closes it. If run has
         * not created a socket yet it returns after the wait.
         */
        public void Close() {
            try {
                sleep(500);
            } catch (Exception e) {
            }

            if (mSocket == null) {
                return;
            }

            try {
                if (mSocket.isConnected()) {
                    mSocket.shutdownInput();
                    mSocket.shutdownOutput();
                }
            } catch (Exception e) {
            }

            try {
                mSocket.close();
            } catch (Exception e) {
            }

            mSocket = null;
        }

        @Override
        public void run() {
            // Connect to the server
            SocketAddress sockaddr = new InetSocketAddress(mConnection.getAddress(), mConnection.getCommandPort());

            // Connect failures are swallowed; the socket stays unconnected, getOutputStream then
            // throws, and the outer catch ends the thread without drawing.
            final int connectTimeout = 5000;
            CommandChannelCommand startStreamCommand = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_STREAM_IMAGES_NEW, mConnection, 0, 0, 0, Integer.toString(mCameraID), "", "");

            try {
                mSocket = new Socket();
                mSocket.connect(sockaddr, connectTimeout);
            } catch (Exception e1) {
            } // ignore

            try {
                DataOutputStream output = new DataOutputStream(mSocket.getOutputStream());

                final DataInputStream input = new DataInputStream(mSocket.getInputStream());

                ByteBuffer buf;

                // The request is the byte 7, a 4-byte total length passed through
                // Utils.bigToLittleEndian and written by ByteBuffer in big-endian order, then the
                // UTF-8 envelope. Example: a 200-byte envelope gives a 205-byte buffer whose
                // length field carries 205. Nothing is sent when the envelope is null.
                String request = startStreamCommand.getSoapEnvelope();
                if (request != null) {
                    byte[] reqBytes = request.getBytes("UTF-8");
                    int reqlen = reqBytes.length;
                    buf = ByteBuffer.allocate(5 + reqlen);
                    buf.put((byte) 7);
                    buf.putInt(Utils.bigToLittleEndian(reqlen + 5));
                    buf.put(reqBytes);
                    output.write(buf.array());
                }

                byte[] frameSize = new byte[4];
                byte[] jpegStart = new byte[4];
                int buffSize = 4096;
                final byte[] buffer = new byte[buffSize];
                ByteArrayOutputStream baos = null;
                // Each frame is an 8-byte header followed by toReadLen bytes of image data; the
                // loop ends when the connection drops, on interrupt, on a negative length, on a
                // short body, or when a read throws.
                while (mSocket.isConnected() && (!Thread.interrupted())) {
                    // First 4 bytes: length of the image data
                    input.readFully(frameSize, 0, 4);
                    // Next 4 bytes are read but not used
                    input.readFully(jpegStart, 0, 4);
                    // Both header fields are little-endian; the second is decoded and discarded.
                    int toReadLen = ByteBuffer.wrap(frameSize).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    ByteBuffer.wrap(jpegStart).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if (toReadLen < 0) {
                        break;
                    }

                    // Reads at most 4096 bytes at a time and never past the frame end. Example:
                    // 10000 bytes arrive as 4096, 4096 and 1808; the remaining count is then 0,
                    // read returns 0 and the inner loop exits. End of stream returns -1 and leaves
                    // totalDataLen short.
                    int totalDataLen = 0;

                    int len;

                    // A fresh stream per frame keeps each frame's bytes separate.
                    baos = new ByteArrayOutputStream();
                    // Read in the image now
                    while ( (len = input.read( buffer, 0, Math.min(toReadLen - totalDataLen, buffSize))) > 0 ) {
                        baos.write(buffer, 0, len);
                        totalDataLen += len;
                    }
                    baos.flush();
                    // A body shorter than its header says means the stream ended, so the thread
                    // stops instead of decoding a partial frame.
                    if (totalDataLen < toReadLen) {
                        break;
                    }
                    byte[] frameData = baos.toByteArray();
                    // BitmapFactory returns null for bytes it cannot decode, including a
                    // zero-length frame; such frames are skipped and the next header is read.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
                    if (bitmap == null) {
                        continue;
                    }
                    drawToSurface(bitmap);
                }
                output.close();
                input.close();
            } catch (Exception e1) {
            } // ignore

            // Final close after the loop ends or an exception is caught; the null check covers
            // Close having already cleared mSocket.
            try {
                if (mSocket != null && mSocket.isConnected()) {
                    mSocket.close();
                }
            } catch (IOException e) {
            }
        }

        /**
         * Paints one decoded frame: clears to black, scales the bitmap into destRect's rectangle
         * and, with fps display on, draws the previous second's overlay and advances the counter.
         * The canvas is posted in finally whenever lockCanvas returned one.
         */
        private void drawToSurface(Bitmap bitmap) {
            // Update the surface with the image
            if (mIsSurfaceCreated == false) {
                return;
            }

            try {
                mCanvas = mSurfaceHolder.lockCanvas();
                synchronized (mSurfaceHolder) {
                    mDestRect = destRect(bitmap.getWidth(),
                            bitmap.getHeight());
                    // Clear the previous bitmap
                    mCanvas.drawColor(Color.BLACK);
                    // Update the canvas with the new bitmap
                    mCanvas.drawBitmap(bitmap, null, mDestRect, mPaint);

                    if (mShowFps) {
                        // DST_OVER is set only for the overlay step and reset below, so the next
                        // frame's drawBitmap with mPaint uses normal blending.
                        mPaint.setXfermode(mTransferMode);
                        if (mBitmap != null) {
                            switch (mOverlayPosition) {
                                case POSITION_LOWER_LEFT:
                                case POSITION_LOWER_RIGHT:
                                    // Lower positions align the overlay's bottom with the frame's
                                    // bottom, upper ones its top with the frame's top; a 42x12
                                    // overlay on Rect(240, 0, 1680, 1080) at lower right is drawn
                                    // at (1638, 1068).
                                    mFpsHeight = mDestRect.bottom - mBitmap.getHeight();
                                    break;
                                case POSITION_UPPER_LEFT:
                                case POSITION_UPPER_RIGHT:
                                    mFpsHeight = mDestRect.top;
                                    break;
                            }
                            switch (mOverlayPosition) {
                                case POSITION_LOWER_LEFT:
                                case POSITION_UPPER_LEFT:
                                    mFpsWidth = mDestRect.left;
                                    break;
                                case POSITION_LOWER_RIGHT:
                                case POSITION_UPPER_RIGHT:
                                    mFpsWidth = mDestRect.right - mBitmap.getWidth();
                                    break;
                            }
                            mCanvas.drawBitmap(mBitmap, mFpsWidth,
                                    mFpsHeight, null);
                        }

                        mPaint.setXfermode(null);
                        ++mFrameCounter;
                        // The count covers the whole elapsed time, so 25 frames over 1.2 s still
                        // shows "25 fps".
                        if ((System.currentTimeMillis() - mStart) >= 1000) {
                            mFps = String.valueOf(mFrameCounter) + " fps";
                            mFrameCounter = 0;
                            mStart = System.currentTimeMillis();
                            // Update the Fps overlay
                            mBitmap = makeFpsOverlay(mOverlayPaint, mFps);
                        }
                    }
                }
            } finally {
                if (mCanvas != null) {
                    mSurfaceHolder.unlockCanvasAndPost(mCanvas);
                }
            }
        }
    }

    /**
     * Switches to live video: any playback worker is stopped, the mode resolved, the old live
     * worker closed and one new live worker started with the current view size. On Jelly Bean or
     * later any mode other than MJPEG becomes AVC if the hardware flag is set and MJPEG otherwise;
     * an explicit MJPEG request or an older SDK clears the flag, so the choice sticks for later
     * calls.
     */
    public void startLive(ServerConnection connection, int cameraID, int displayMode) {
        mConnection = connection;
        mCameraID = cameraID;

        // stop play if it is running.
        ClosePlaybackThread();

        mRun = true;
        if (displayMode != DISPLAY_MODE_MJPEG && m_sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            if (m_bEnableHWCodec) {
                displayMode = DISPLAY_MODE_AVC;
            } else {
                displayMode = DISPLAY_MODE_MJPEG;
            }
        } else {
            m_bEnableHWCodec = false;
        }

        m_VideoThreadType = displayMode;

        // VideoThread.Close blocks this caller for 500 ms before closing its socket.
        if (mVideoThread != null) {
            mVideoThread.Close();
        } else if (mLiveHWThread != null) {
            mLiveHWThread.Close();
        }
        mVideoThread = null;
        mLiveHWThread = null;

        mDisplayWidth = getWidth();
        mDisplayHeight = getHeight();

        // Any mode value other than MJPEG reaching here starts the hardware live worker; the inner
        // reader is used only for MJPEG.
        if (displayMode != DISPLAY_MODE_MJPEG) {// hardware codec only need Android API >= 4.1, Jelly Bean.
            mLiveHWThread = new LiveStreaming_HWThread(this, getHolder(), connection, cameraID, mDisplayWidth, mDisplayHeight);
            mLiveHWThread.start();
        } else {
            mVideoThread = new VideoThread(getHolder(), connection, cameraID);
            mVideoThread.start();
        }
    }


    /**
     * Playback commands set CurPlayStatus first and then forward to whichever playback worker
     * exists; both are checked, but at most one is non-null.
     */
    public void Playback_Play() {
        CurPlayStatus = MediaShare.PlayStatus.play;
        if (mPlayHWThread != null){
            mPlayHWThread.HandlePlay();
        }
        if (mPlayMjpgThread != null){
            mPlayMjpgThread.HandlePlay();
        }
    }

    public void Playback_Pause() {
        CurPlayStatus = MediaShare.PlayStatus.pause;
        if (mPlayHWThread != null){
            mPlayHWThread.HandlePause();
        }
        if (mPlayMjpgThread != null){
            mPlayMjpgThread.HandlePause();
        }
    }

    /**
     * Returns the rate the worker reports, or 0 when no playback worker exists.
     */
    public int Playback_FastReverse(){
        CurPlayStatus = MediaShare.PlayStatus.fastbackward;
        int rate = 0;
        if (mPlayHWThread != null){
            rate = mPlayHWThread.HandleFastBackward();
        }
        if (mPlayMjpgThread != null){
            rate = mPlayMjpgThread.HandleFastBackward();
        }
        return rate;
    }

    public int Playback_FastForward(){
        CurPlayStatus = MediaShare.PlayStatus.fastforward;
        int rate = 0;
        if (mPlayHWThread != null){
            rate = mPlayHWThread.HandleFastForward();
        }
        if (mPlayMjpgThread != null){
            rate = mPlayMjpgThread.HandleFastForward();
        }

        return rate;
    }

    /**
     * Steps one frame forward; Playback_StepBack passes -1 to the same handler.
     */
    public void Playback_StepForward(){
        CurPlayStatus = MediaShare.PlayStatus.stepforward;
        if (mPlayHWThread != null){
            mPlayHWThread.HandleSingleStep(1);
        }

        if (mPlayMjpgThread != null){
            mPlayMjpgThread.HandleSingleStep(1);
        }
    }

    public void Playback_StepBack(){
        CurPlayStatus = MediaShare.PlayStatus.stepbackward;
        if (mPlayHWThread != null){
            mPlayHWThread.HandleSingleStep(-1);
        }
        if (mPlayMjpgThread != null){
            mPlayMjpgThread.HandleSingleStep(-1);
        }
    }

    /**
     * Peek and Seek are served only by the hardware playback worker; with the MJPEG worker or
     * none, Peek returns false, Seek does nothing, and CurPlayStatus is left unchanged.
     */
    public boolean Playback_Peek(Calendar playbackTime){
        if (mPlayHWThread == null){
            return false;
        } else {
            CurPlayStatus = MediaShare.PlayStatus.peek;
            return mPlayHWThread.HandlePeek(playbackTime);
        }
    }

    public void Playback_Seek(Calendar playbackTime){
        if (mPlayHWThread == null){
            return;
        }
        // A seek is recorded as paused at the new time.
        CurPlayStatus = MediaShare.PlayStatus.pause;
        mPlayHWThread.HandleSeek(playbackTime);
    }

    /**
     * Takes effect at the next startLive or startPlayback, which may still clear it.
     */
    public void SetHWCodecFlag(boolean hwcodecflag){
        m_bEnableHWCodec = hwcodecflag;

    }


    /**
     * Stops only live streaming; a running playback worker is left alone, see stopPlayback.
     */
    public void Close() {
        stopLiveStreaming();
    }

    public void stopLiveStreaming() {
        CloseLiveStreamingThread();
    }

    public void stopPlayback() {
        ClosePlaybackThread();
    }
    /**
     * Captures the whole window by building the root view's drawing cache, copying it with
     * createBitmap so the copy survives destroyDrawingCache, then disabling the cache again so it
     * is not kept for later draws.
     */
    public Bitmap getBitmap()
    {

        isHardwareAccelerated();
        // Return root view to get its bitmap
        View rootView = getRootView();
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache(true);
        Bitmap src = rootView.getDrawingCache(true);
        Bitmap image = Bitmap.createBitmap(src);
        rootView.setDrawingCacheEnabled(false);
        rootView.destroyDrawingCache();
        return image;
    }
    /**
     * Implemented by the hosting Activity; init casts the context to it.
     */
    public interface CameraViewListener {
        public void onSurfaceCreated();
        public void onPlayBackUpdate(boolean beginStat, Date date, final MediaShare.PlaybackFileListStatus playbackSDCardStatus);
        public void onPlayBackNoRecordedDataOfTheSelectedDay(final Calendar date);
    }

    /**
     * These relay playback events to the Activity's listener on whatever thread calls them.
     */
    public void TriggerPlaybackEvent(boolean beginStat, Date date, final MediaShare.PlaybackFileListStatus playbackSDCardStatus) {
        mCameraViewListener.onPlayBackUpdate(beginStat, date, playbackSDCardStatus);
    }
    public void TriggerPlaybackNoRecordedDataOfTheSelectedDay(final Calendar date){
        mCameraViewListener.onPlayBackNoRecordedDataOfTheSelectedDay(date);
    }
}
