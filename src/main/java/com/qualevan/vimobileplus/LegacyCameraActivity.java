/*
 * Shows a camera's live or recorded video in an Android activity, and drives its pan, tilt and
 * zoom buttons and presets. Live video comes from StreamLiveVideoTask, which reads size-prefixed
 * images from a socket. Recorded video starts with GetPlaybackInfoTask, which looks up the file
 * and frame at the chosen time. StreamRecordedVideoTask then reads typed messages, while
 * sendStreamCommand writes player commands back over the same socket. The tasks share
 * mIsCancelled, which ends a stream loop, and mInitPlayback and mInitLive, which a finished stream
 * task reads in onPostExecute to start the next stream. When no stream task is running, the next
 * stream starts at once.
 */
package com.qualevan.vimobileplus;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.EnterpriseObject;
import com.qualevan.vimobileplus.data.PlaybackInfoEx;
import com.qualevan.vimobileplus.data.Server;
import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.data.VideoFrame;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;
import com.qualevan.vimobileplus.tcpchannel.NetworkIO;
import com.qualevan.vimobileplus.tcpchannel.NetworkResponse;
import com.qualevan.vimobileplus.video.SendStreamCommandTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/* Activity where live and recorded video of a camera is displayed */
public class LegacyCameraActivity extends Activity
        implements DateTimePickerDialogFragment.DateTimePickerDialogListener {

    // region Constants

    private final static boolean DEVELOPER_MODE = false;

    /**
     * The first little-endian int of each recorded-stream message selects how
     * StreamRecordedVideoTask handles it; any value not listed here is taken as the total byte
     * size of a video frame.
     */
    private static final int RESPONSE_TYPE_EOF = 0;
    private static final int RESPONSE_TYPE_ERROR = 1;
    private static final int RESPONSE_TYPE_TIMESTAMPS = 2;
    private static final int RESPONSE_TYPE_HEARTBEAT = 4;

    private static final int PLAYBACK_DEFAULT_STATE = 0;

    /**
     * Sent alone to flip between playing and paused; onPlayerClick mirrors each toggle it sends in
     * mIsPlaybackPaused.
     */
    private static final int PLAYBACK_TOGGLE_PLAY_PAUSE = 1;

    private static final int PLAYBACK_SEEK_TO_FRAME = 2;

    /**
     * Sent followed by the new spacing, e.g. (3, -2) after pressing rewind once from real time;
     * the speed label then shows -2x.
     */
    private static final int PLAYBACK_SET_INTERFRAME_SPACING = 3;

    private static final int PLAYBACK_SET_INTERFRAME_DELAY = 4;

    private static final int INT_NOT_INITIALIZED = -1;

    private static final int INVALID_ID = -1;

    // endregion

    // region Members

    private ArrayList<EnterpriseObject> mCameraPresets = new ArrayList<>();

    private static final String TAG = "CameraActivity";

    /**
     * Set to this activity in onCreate and used as the context for dialogs, message boxes and
     * intents.
     */
    private Context mContext;

    private Server mServer;

    /**
     * Cached by getCamera on first use; stays null while the intent carries no positive camera ID.
     */
    private Camera mCamera;

    private int mServerID;

    /**
     * Socket of whichever stream task connected last; both stream tasks assign it.
     */
    private Socket mSocket;

    /**
     * Write side of the recorded-stream socket, used by sendStreamCommand; the live task keeps its
     * own streams in local variables.
     */
    private DataOutputStream mOutputStream;

    // Playback commands are written on this thread, in the order they are sent, as a socket may
    // not be written on the UI thread that handles the player buttons.
    private final ExecutorService mCommandExecutor = Executors.newSingleThreadExecutor();

    /**
     * Read side of the recorded-stream socket, consumed by the handle methods of
     * StreamRecordedVideoTask.
     */
    private DataInputStream mInputStream;

    private ImageView mImageView;

    private ImageView mPlayButton;

    private LinearLayout mGoLiveButton;

    private LinearLayout mSetDateTimeButton;

    /**
     * Last stream task started; its status decides whether switching to playback or live must wait
     * for its onPostExecute or can start at once.
     */
    private AsyncTask mStreamVideoTask;

    /**
     * Playback step between frames: the sign gives the direction, 1 is real time and -1 is reverse
     * real time. Forward and rewind double it, and each new stream resets it to 1.
     */
    private int mPlaybackInterframeSpacing = 1;

    private int mPlaybackInterframeDelay;

    /**
     * Paused state as tracked here; it flips with each PLAYBACK_TOGGLE_PLAY_PAUSE sent and decides
     * whether a button must send a toggle and what the speed label shows.
     */
    private boolean mIsPlaybackPaused = false;

    /**
     * Set by each stream task when it starts; while true, the player buttons only show a prompt to
     * pick a date and time.
     */
    private boolean mIsLive = true;

    /**
     * Request to start recorded playback once the running stream task ends; both stream tasks read
     * it in onPostExecute, and GetPlaybackInfoTask clears it.
     */
    private boolean mInitPlayback = false;

    /**
     * Request to start live video once the recorded stream ends; set on end of file or by the Live
     * menu item, and cleared when the recorded task acts on it.
     */
    private boolean mInitLive = false;

    /**
     * Shared stop signal for both stream loops. It is checked once per message, so a stream ends
     * only after its current read returns, and it is cleared again before a new stream starts.
     */
    private boolean mIsCancelled = false;

    private TextView mTimeStamp;

    /**
     * Date and time picked for playback; reset to now whenever live video starts.
     */
    private Calendar mSelectedTime = Calendar.getInstance();

    /**
     * Time of the last recorded frame shown, updated in StreamRecordedVideoTask.onProgressUpdate.
     */
    private Calendar mVideoTime = Calendar.getInstance();

    private ImageView mPanLeftButton;

    private ImageView mPanRightButton;

    private ImageView mTiltUpButton;

    private ImageView mTiltDownButton;

    private ImageView mZoomInButton;

    private ImageView mZoomOutButton;

    private Switch mPtzSwitch;

    /**
     * Last PTZ command code sent, starting at -1, so repeated touch events for the same press send
     * nothing more.
     */
    private int mCurrentPtzState = -1;

    // endregion

    // region Methods

    // region Override Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Presets are fetched in the background only for PTZ cameras the user may control; the
        // result fills mCameraPresets for the Presets menu item.
        Camera camera = getCamera();
        if(camera.isPtz() && camera.isPtzPermitted()){
            Server server = App.getDataManager().getServer(camera.getServerID());
            // The thread pool lets this request run alongside the stream tasks started with plain
            // execute.
            new LoadPresetsTask(server.getConnection(), camera.getID()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        initializeInterface();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

        Camera camera = getCamera();

        // The action bar is styled on every resume, then titled with the camera name when the
        // camera is known.
        Utils.initActionBar(getActionBar(), getResources().getDrawable(R.drawable.header_background), getResources().getString(R.string.oem_app_name));

        if (camera != null) {
            // action bar
            ActionBar actionBar = getActionBar();
            actionBar.setTitle(camera.getName());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Each resume starts a fresh live stream, since onPause and onStop set mIsCancelled and
        // end the previous one.
        initLiveStreaming();
    }

    @Override
    public void onPause() {
        super.onPause();

        // stop streaming
        mIsCancelled = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // stop streaming
        mIsCancelled = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //stop streaming
        mIsCancelled = true;
        // Shutting the executor down lets queued player commands finish but refuses new
        // submissions.
        mCommandExecutor.shutdown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.camera, menu);

        Camera camera = getCamera();
        // Uses the same test as onCreate, so the item appears only for cameras whose presets were
        // requested.
        MenuItem presets = menu.findItem(R.id.menu_presets);
        if(camera.isPtz() && camera.isPtzPermitted())
            presets.setVisible(true);
        else
            presets.setVisible(false);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_live:
                // A running recorded stream is stopped first; its onPostExecute then starts live
                // video, as after an end of file.
                if (!mIsLive && mStreamVideoTask != null && mStreamVideoTask.getStatus() != AsyncTask.Status.FINISHED) {
                    mIsCancelled = true;
                    mInitLive = true;
                } else {
                    // When video is already live, or no recorded task is still running, live video
                    // starts immediately.
                    initLiveStreaming();
                }
                break;

            case R.id.menu_playback:
                // The version is read from the camera's own server; the date picker cannot be
                // dismissed by back or an outside touch, so only its buttons close it.
                Server server = App.getDataManager().getServer(getCamera().getServerID());
                String version = server.getVersion();
                // recorded video requires at least 5.5.14.1
                if (Utils.isAtLeastVersion(version, App.MIN_VERSION)) {
                    DialogFragment newFragment = new DateTimePickerDialogFragment();
                    newFragment.setCancelable(false);
                    newFragment.show(getFragmentManager(), "DateTimePickerDialogFragment");
                } else {
                    Utils.MessageBox(mContext, "Server Update Required", "This app requires Video Insight server version 5.5.14.1 or higher in order to view recorded video.", null);
                }
                break;

            case R.id.menu_alarm_log:
                Intent intent = new Intent(mContext, ExpandableAlarmLogViewerActivity.class);
                // Passes the camera ID under the same extra key that getCamera reads.
                intent.putExtra("ENTERPRISE_ID", getCamera().getID());
                startActivity(intent);
                break;

            case R.id.menu_presets:
                // Shows whatever presets have loaded so far; the list stays empty until
                // LoadPresetsTask succeeds.
                showPresetsDialog(mCameraPresets);
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // region Frame Selected Dialog Methods

    @Override
    public void onDialogDateTimeSelected(DialogFragment dialog, Calendar newDateTime) {
        // User touched the dialog's positive button
        if (dialog != null)
            dialog.dismiss();

        // Must be stored before switchToPlayback, because initPlayback formats mSelectedTime,
        // possibly later from a finishing stream task.
        mSelectedTime = newDateTime;

        // start playback
        switchToPlayback();
    }

    @Override
    public void onDialogCancelClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    // endregion

    // endregion

    // region Custom Methods

    public boolean sendStreamCommand(int... commands) {
        // SendStreamCommandTask writes each value as a little-endian int, so (3, 2) sends 8 bytes.
        // It runs on the command thread, in call order. mOutputStream is assigned only by the
        // recorded-stream task, so earlier calls send nothing and return false.
        Integer[] values = new Integer[commands.length];
        // The ints are boxed one by one because AsyncTask parameters are objects; their order is
        // kept, so the command code goes first.
        for (int i = 0; i < commands.length; i++) {
            values[i] = commands[i];
        }
        new SendStreamCommandTask(mOutputStream).executeOnExecutor(mCommandExecutor, values);
        return mOutputStream != null;
    }

    private void initializeInterface() {
        setContentView(R.layout.legacy_camera_activity);

        // Timestamp label
        mTimeStamp = (TextView) findViewById(R.id.txtTimestamp);
        mPlayButton = (ImageView) findViewById(R.id.ctrl_play);
        mPanLeftButton = (ImageView) findViewById(R.id.imgPtzLeft);
        mPanRightButton = (ImageView) findViewById(R.id.imgPtzRight);
        mTiltUpButton = (ImageView) findViewById(R.id.imgPtzUp);
        mTiltDownButton = (ImageView) findViewById(R.id.imgPtzDown);
        mZoomInButton = (ImageView) findViewById(R.id.imgPtzZoomIn);
        mZoomOutButton = (ImageView) findViewById(R.id.imgPtzZoomOut);
        mPtzSwitch = (Switch) findViewById(R.id.switchPtz);

        // Hide PTZ control if we lack permission
        Boolean ptzEnabled  = getCamera().isPtz() && getCamera().isPtzPermitted();
        // INVISIBLE keeps the layout space; the switch starts checked when PTZ is allowed, so the
        // controls show at once.
        mPtzSwitch.setVisibility(ptzEnabled ? View.VISIBLE : View.INVISIBLE);
        mPtzSwitch.setChecked(ptzEnabled);
        setPtzControlVisibility(ptzEnabled);

        initializeListeners();
    }

    /**
     * Each PTZ button forwards every touch event to onPtzTouch and returns true, so it keeps
     * receiving the move and release events of the same press.
     */
    private void initializeListeners() {
        mPanLeftButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onPtzTouch(v, event);
                return true;
            }
        });

        mPanRightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onPtzTouch(v, event);
                return true;
            }
        });

        mTiltUpButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onPtzTouch(v, event);
                return true;
            }
        });

        mTiltDownButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onPtzTouch(v, event);
                return true;
            }
        });

        mZoomInButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onPtzTouch(v, event);
                return true;
            }
        });

        mZoomOutButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onPtzTouch(v, event);
                return true;
            }
        });

        mPtzSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                // The switch only shows or hides the PTZ buttons; it sends nothing to the camera.
                setPtzControlVisibility(isChecked);
            }
        });
    }

    /**
     * INVISIBLE, not GONE, so the video layout does not shift when the controls are hidden.
     */
    private void setPtzControlVisibility(boolean ptzEnabled){
        int visibility = ptzEnabled? View.VISIBLE : View.INVISIBLE;

        mPanLeftButton.setVisibility(visibility);
        mPanRightButton.setVisibility(visibility);
        mTiltUpButton.setVisibility(visibility);
        mTiltDownButton.setVisibility(visibility);
        mZoomInButton.setVisibility(visibility);
        mZoomOutButton.setVisibility(visibility);
    }

    /**
     * Each branch sends its commands in order through sendStreamCommand and updates
     * mIsPlaybackPaused and the play icon; afterwards the speed label shows Paused or the spacing
     * with an x, e.g. 4x.
     */
    public void onPlayerClick (View view) {
        int iViewID = view.getId();

        if (mIsLive) {
            Utils.MessageBox(mContext, "Select a Date/Time", "Please select a date & time to play recorded video.", null);
        } else {
            switch (iViewID) {
                case R.id.ctrl_play:
                    // Resets the speed to real time before toggling, so resuming after fast
                    // forward plays at 1x.
                    mIsPlaybackPaused = !mIsPlaybackPaused; //toggle pause play

                    mPlaybackInterframeSpacing = 1; //set playback to real-time speed
                    sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, mPlaybackInterframeSpacing);
                    sendStreamCommand(PLAYBACK_TOGGLE_PLAY_PAUSE);

                    mPlayButton.setImageResource(mIsPlaybackPaused ? R.drawable.av_pause : R.drawable.av_play);
                    break;

                // Steps forward: a toggle is sent only when the state was playing, then the
                // spacing is set to 1 while paused.
                case R.id.ctrl_next:
                    if (!mIsPlaybackPaused) {
                        sendStreamCommand(PLAYBACK_TOGGLE_PLAY_PAUSE);
                        mPlayButton.setImageResource(R.drawable.av_play);
                    }

                    mIsPlaybackPaused = true;

                    mPlayButton.setImageResource(R.drawable.av_pause);
                    mPlaybackInterframeSpacing = 1; //set playback to real-time speed
                    sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, mPlaybackInterframeSpacing);
                    break;

                // Same as ctrl_next, but with spacing -1 for the reverse direction.
                case R.id.ctrl_previous:
                    if (!mIsPlaybackPaused) {
                        sendStreamCommand(PLAYBACK_TOGGLE_PLAY_PAUSE);
                        mPlayButton.setImageResource(R.drawable.av_pause);
                    }

                    mIsPlaybackPaused = true;

                    mPlaybackInterframeSpacing = -1; //set playback to reverse real-time speed
                    sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, mPlaybackInterframeSpacing);
                    break;

                // Resumes if paused, then doubles the reverse speed: 1 gives -2, -2 gives -4, and
                // -1 also gives -2. The min with -1 keeps the result negative.
                case R.id.ctrl_rewind:
                    if (mIsPlaybackPaused) {
                        sendStreamCommand(PLAYBACK_TOGGLE_PLAY_PAUSE);

                        mIsPlaybackPaused = false;

                        mPlayButton.setImageResource(R.drawable.av_play);
                    }

                    mPlaybackInterframeSpacing = Math.min(-1, Math.abs(mPlaybackInterframeSpacing) * -2);
                    sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, mPlaybackInterframeSpacing);
                    break;

                // Resumes if paused, then doubles the spacing. From a reverse speed such as -4 the
                // product -8 is raised to 1 by max, so forward after rewind returns to real time.
                case R.id.ctrl_forward:
                    if (mIsPlaybackPaused) {
                        sendStreamCommand(PLAYBACK_TOGGLE_PLAY_PAUSE);

                        mIsPlaybackPaused = false;

                        mPlayButton.setImageResource(R.drawable.av_play);
                    }

                    mPlaybackInterframeSpacing = Math.max(1, mPlaybackInterframeSpacing * 2);
                    sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, mPlaybackInterframeSpacing);
                    break;

                default:
                    break;
            }

            // Looked up on each click; the label reflects the state after this click's commands.
            TextView speedLabel = (TextView) findViewById(R.id.camera_playback_speed);
            if (mIsPlaybackPaused) {
                speedLabel.setText("Paused");
            } else {
                speedLabel.setText(Integer.toString(mPlaybackInterframeSpacing) + "x");
            }
        }
    }

    /**
     * Stops live reading and hides PTZ, then arranges for initPlayback to run when the stream task
     * ends. It runs through the task's onPostExecute if the task is still running, or right here
     * if the task has already finished.
     */
    private void switchToPlayback() {
        // display timestamp in white text
        mTimeStamp.setTextColor(Color.WHITE);
        mPtzSwitch.setChecked(false);
        setPtzControlVisibility(false);

        //stop reading from stream
        mIsCancelled = true;

        //set flag to initiate playback after live stream AsyncTask completes
        mInitPlayback = true;
        // A new playback starts at real-time speed, matching the play icon set below.
        mPlaybackInterframeSpacing = 1;
        // A new playback starts playing, so a pause from the previous one is forgotten.
        mIsPlaybackPaused = false;
        mPlayButton.setImageResource(R.drawable.av_play);

        if (mStreamVideoTask != null && mStreamVideoTask.getStatus() == AsyncTask.Status.FINISHED) {
            initPlayback();
        }
    }

    /**
     * Formats mSelectedTime as month/day/year hour:minute:00 with no zero padding; month index 2,
     * day 5, hour 9 and minute 7 give "3/5/<year> 9:7:00". MONTH is zero-based, hence the +1.
     * GetPlaybackInfoTask sends the request, and its result starts the recorded stream.
     */
    private void initPlayback() {
        String year = String.valueOf(mSelectedTime.get(Calendar.YEAR));
        String month = String.valueOf(mSelectedTime.get(Calendar.MONTH) + 1);
        String day = String.valueOf(mSelectedTime.get(Calendar.DAY_OF_MONTH));
        String hour = String.valueOf(mSelectedTime.get(Calendar.HOUR_OF_DAY));
        String minute = String.valueOf(mSelectedTime.get(Calendar.MINUTE));

        String stime = month + "/" + day + "/" + year + " " + hour + ":" + minute + ":" + "00";

        new GetPlaybackInfoTask(mServer.getConnection(), mServerID, getCamera().getID(), stime).execute();
    }

    /**
     * Resets the player to live state: 1x speed, an orange "Live" timestamp, an unpaused play icon
     * and the current time, then starts StreamLiveVideoTask.
     */
    private void initLiveStreaming() {
        mPlaybackInterframeSpacing = 1;
        TextView speedLabel = (TextView) findViewById(R.id.camera_playback_speed);
        speedLabel.setText(Integer.toString(mPlaybackInterframeSpacing) + "x");

        mTimeStamp.setTextColor(Color.parseColor("#ffa500"));
        mIsPlaybackPaused = false;
        mPlayButton.setImageResource(R.drawable.av_play);

        mSelectedTime = Calendar.getInstance();
        mVideoTime = Calendar.getInstance();
        mTimeStamp.setText("Live");

        // Cleared before the new task starts; otherwise its loop would exit on its first check.
        mIsCancelled = false;

        Camera camera = getCamera();
        if (camera != null) {
            mImageView = (ImageView) findViewById(R.id.imageViewCamera);

            mServer = App.getDataManager().getServer(camera.getServerID());
            // Without a known server no task starts, and mStreamVideoTask keeps its previous
            // value.
            if (mServer == null)
                return;

            // mServer, set just above, is also used by onPtzTouch and initPlayback, so those
            // depend on this lookup having succeeded.
            mStreamVideoTask = new StreamLiveVideoTask(mServer.getConnection()).execute(camera.getID());
        }
    }


    /**
     * Maps a touch on a PTZ button to its start code, or to its stop code on ACTION_UP. Pressing
     * left sends PanLeft; move events give the same code and are dropped; release sends
     * PanLeftStop.
     */
    public void onPtzTouch(View view, MotionEvent event){
        if (mServer == null){
            return;
        }
        boolean up = event.getAction() == MotionEvent.ACTION_UP;
        // each control has a start code while pressed and a stop code on release
        int cmd = 0;
        switch (view.getId()) {
            case R.id.imgPtzLeft:
                cmd = up ? CommandChannelCommand.PTZ_CMD_PanLeftStop : CommandChannelCommand.PTZ_CMD_PanLeft;
                break;
            case R.id.imgPtzUp:
                cmd = up ? CommandChannelCommand.PTZ_CMD_TiltUpStop : CommandChannelCommand.PTZ_CMD_TiltUp;
                break;
            case R.id.imgPtzRight:
                cmd = up ? CommandChannelCommand.PTZ_CMD_PanRightStop : CommandChannelCommand.PTZ_CMD_PanRight;
                break;
            case R.id.imgPtzDown:
                cmd = up ? CommandChannelCommand.PTZ_CMD_TiltDownStop : CommandChannelCommand.PTZ_CMD_TiltDown;
                break;
            case R.id.imgPtzZoomIn:
                cmd = up ? CommandChannelCommand.PTZ_CMD_ZoomInStop : CommandChannelCommand.PTZ_CMD_ZoomIn;
                break;
            case R.id.imgPtzZoomOut:
                cmd = up ? CommandChannelCommand.PTZ_CMD_ZoomOutStop : CommandChannelCommand.PTZ_CMD_ZoomOut;
                break;
        }

        // Don't send duplicate PTZ states
        if(mCurrentPtzState == cmd)
            return;
        // Recorded before sending, so an identical following event is skipped even while this send
        // is still running.
        mCurrentPtzState = cmd;

        final int cmdFinal = cmd;
        // Each state change gets its own thread, keeping the network send off the UI thread.
        Thread ptzThread = new Thread(new Runnable(){
            @Override
            public void run(){
                PtzCommand ptz = new PtzCommand(mServer.getConnection(), getCamera().getID(), cmdFinal, 25);
                ptz.send();
            }
        });
        ptzThread.start();
    }

    // endregion

    // endregion

    // region Inner Classes

    private Camera getCamera() {
        // Reads ENTERPRISE_ID (default 0) and looks up the camera only for positive IDs; later
        // calls return the cached object. Callers such as onCreate use the result without a null
        // check, so the intent needs a valid ID.
        if (mCamera == null) {
            int cameraID = getIntent().getIntExtra("ENTERPRISE_ID", 0);
            if (cameraID > 0)
                mCamera = App.getDataManager().getCamera(cameraID);
        }
        return mCamera;
    }


    /**
     * Fetches the camera's PTZ presets over the command channel in the background and stores them
     * in mCameraPresets on the UI thread.
     */
    private class LoadPresetsTask extends AsyncTask<Void, Void, NetworkResponse> {
        private final int mCameraID;

        private final ServerConnection mConnection;

        public LoadPresetsTask(ServerConnection connection, int cameraID) {
            mConnection = connection;
            mCameraID = cameraID;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // Request the camera's presets
            CommandChannelCommand command = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_PRESETS, mConnection, mCameraID, 0, 0, "", "", "");
            // NetworkIO.send carries out the request and reply; this task only supplies the
            // command and the server's command socket address.
            return NetworkIO.send(command, mConnection.getCommandSocketAddress());
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            // Any failure, including a null result, is ignored, and mCameraPresets keeps its
            // previous list, which starts empty.
            try {
                if (result.getResultCode() == NetworkResponse.RESPONSE_DATA) {
                    mCameraPresets = result.getCameraPresets();
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Lists preset names in the order of presetsList. The click handler indexes mCameraPresets by
     * position, which matches when both are the same list, as they are when called from the menu.
     */
    private void showPresetsDialog(ArrayList<EnterpriseObject> presetsList){
        String[] presetNames = new String[presetsList.size()];

        // Get an array of names for our dialog
        for(int i = 0; i < presetsList.size(); i++){
            presetNames[i] = presetsList.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Presets");
        builder.setItems(presetNames, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                Camera camera = getCamera();
                EnterpriseObject preset = mCameraPresets.get(which);
                // Recalling a preset runs on the thread pool, so it does not wait behind other
                // tasks started with plain execute.
                new GoToPresetTask(camera.getID(), preset.getID(), preset.getName()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        builder.show();
    }

    /**
     * Sends a RecallPreset PTZ operation at speed 50 with the preset ID as text, looking up the
     * camera and its server again in the background.
     */
    private class GoToPresetTask extends AsyncTask<Void, Void, NetworkResponse> {
        private final int mCameraID;
        private final String mPresetName;
        private final String mPresetID;

        public GoToPresetTask(int cameraID, int presetID, String name) {
            mCameraID = cameraID;
            mPresetID = String.valueOf(presetID);
            mPresetName = name;
        }

        private final int PTZ_SPEED = 50;
        private final String PTZ_COMMAND = "RecallPreset";

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            Camera camera = App.getDataManager().getCamera(mCameraID);
            Server server = App.getDataManager().getServer(camera.getServerID());

            // The address is the connection's host and command port, the same pair the stream
            // tasks connect to.
            InetSocketAddress address = new InetSocketAddress(server.getConnection().getAddress(), server.getConnection().getCommandPort());

            // Set up PTZ command and send it
            CommandChannelCommand command = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_PTZ_OPERATION, server.getConnection(), mCameraID, PTZ_SPEED, 0, PTZ_COMMAND, mPresetID, mPresetName);
            return NetworkIO.send(command, address);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            try {
                result.getResultCode();
            } catch (Exception ex) {

            }
        }
    }

    // endregion

    // region AsyncTasks

    public class GetPlaybackInfoTask extends AsyncTask<Void, Void, PlaybackInfoEx> {

        private final int mServerID;
        private final int mCameraID;
        private final String mDateTime;

        private Socket mSocket;

        private final ServerConnection mConnection;

        public GetPlaybackInfoTask(ServerConnection connection, int serverID, int cameraID, String datetime) {
            mConnection = connection;
            mServerID = serverID;
            mCameraID = cameraID;
            mDateTime = datetime;
        }

        @Override
        protected PlaybackInfoEx doInBackground(Void... params) {
            InetSocketAddress address = new InetSocketAddress(mConnection.getAddress(), mConnection.getCommandPort());

            // Asks for playback info at the formatted time; the reply supplies the file ID and
            // frame index used to open the recorded stream.
            CommandChannelCommand commandChannelRequest = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_PLAYBACK_INFO_FROM_TIME, mConnection, mCameraID, 0, 0, mDateTime, "", "");

            NetworkResponse response = NetworkIO.send(commandChannelRequest, address);

            // check result for success -or- failure
            PlaybackInfoEx result = null;
            // Only a data reply yields info; any other result code gives null, which onPostExecute
            // reports as no recording.
            if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
                result = response.getPlaybackInfoEx();
            }

            return result;
        }

        @Override
        protected void onPostExecute(PlaybackInfoEx playbackInfoEx) {
            // Both flags are reset whatever the result, so a failed lookup shows a message and
            // starts no stream.
            mInitPlayback = false; //no longer trying to begin playback

            mIsCancelled = false; //allow reading of stream socket

            // A file ID of zero or less is treated as nothing recorded at that time.
            if ((playbackInfoEx != null) && (playbackInfoEx.getFileID() > 0)) {
                // Set date string to be sent for recorded video request
                String month = Integer.toString(mSelectedTime.get(Calendar.MONTH)+1);
                String day = Integer.toString(mSelectedTime.get(Calendar.DAY_OF_MONTH));
                String year = Integer.toString(mSelectedTime.get(Calendar.YEAR));

                // Only the date, as M/D/YYYY without padding, goes with the stream request; the
                // start position comes from the frame index.
                String date = month + "/" + day + "/" + year;

                mStreamVideoTask = new StreamRecordedVideoTask(mServer.getConnection(), playbackInfoEx.getFileID(), playbackInfoEx.getFrameIndex(), date).execute(getCamera().getID());
            } else {
                Utils.MessageBox(mContext, "No Recording", "There are no recordings for this date & time.", null);
            }
        }
    }

    /**
     * Reads live images from the command port until it is cancelled or the stream breaks, posting
     * each decoded bitmap to mImageView.
     */
    public class StreamLiveVideoTask extends AsyncTask<Integer, Bitmap, Boolean> {

        private final ServerConnection mConnection;

        public StreamLiveVideoTask(ServerConnection connection) {
            mConnection = connection;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            mIsLive = true;

            int viewID = params[0];

            // client requests live video for specified camera ID
            CommandChannelCommand commandChannelRequest = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_STREAM_IMAGES_NEW, mConnection, 0, 0, 0, Integer.toString(viewID), "", "");

            try {
                mSocket = new Socket();
                InetSocketAddress address = new InetSocketAddress(mConnection.getAddress(), mConnection.getCommandPort());
                // The connect attempt times out after 5000 ms; any failure lands in the catch, and
                // the task ends, still running onPostExecute.
                mSocket.connect(address, 5000);

                DataOutputStream outputStream = new DataOutputStream(mSocket.getOutputStream());
                DataInputStream inputStream = new DataInputStream(mSocket.getInputStream());

                // connected state, send the request
                String soapEnvelope = commandChannelRequest.getSoapEnvelope();
                // The request is framed as a version byte 7, a 4-byte length that counts these 5
                // header bytes, then the UTF-8 envelope; a 200-character envelope gives a 205-byte
                // buffer.
                if (soapEnvelope != null) {
                    /* copy the command header and envelope into a ByteBuffer */
                    ByteBuffer bb = ByteBuffer.allocate(soapEnvelope.length() + 5);
                    bb.put((byte) 7); //version = 7;
                    bb.putInt(Utils.bigToLittleEndian(soapEnvelope.length() + 5));

                    bb.put(soapEnvelope.getBytes("UTF-8"));

                    /* write buffer contents out to the socket */
                    outputStream.write(bb.array());
                }

                final int SIZE_INT = 4;

                // temporary byte buffers/values
                byte[] frameSizeBytes = new byte[SIZE_INT];
                byte[] secondaryBytes = new byte[SIZE_INT];

                // begin receiving
                int frameSize;
                // Each frame is an 8-byte header, the size followed by an unused value, both
                // little-endian, then that many image bytes.
                while (mSocket.isConnected() && !mIsCancelled) {
                    inputStream.read(frameSizeBytes, 0, SIZE_INT); //read the frame size
                    inputStream.read(secondaryBytes, 0, SIZE_INT); //second header value, not used

                    frameSize = ByteBuffer.wrap(frameSizeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // A negative size throws, which ends the task through the catch.
                    if (frameSize < 0) {
                        throw new IOException("Invalid frame size: " + frameSize);
                    }

                    int remaining = frameSize;
                    int bufferSize = 4096;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    //read the remaining bytes using a buffer
                    byte[] receiveBuffer = new byte[bufferSize];
                    int read = 0;
                    do
                    {
                        // Reads at most 4096 bytes per call and never past the frame; a 10000-byte
                        // frame takes reads of 4096, 4096 and 1808 when each call fills its
                        // request.
                        read = inputStream.read(receiveBuffer, 0, Math.min(remaining, receiveBuffer.length));

                        if(read > 0)
                        {
                            baos.write(receiveBuffer, 0, read);
                            remaining -= read;
                        }
                    } while((read > 0) && (remaining > 0));

                    baos.flush();

                    byte[] byteData = baos.toByteArray();
                    // A short frame means the stream ended mid-frame, so the loop stops instead of
                    // decoding partial data.
                    if (byteData.length != frameSize) {
                        break;
                    }

                    // decodeByteArray gives null for bytes it cannot decode, and the view then
                    // shows no image for that frame.
                    Bitmap bitmapImage = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
                    publishProgress(bitmapImage);
                }

                /* cancelled or lost connection - either way, now we're finished with the input/output streams */
                outputStream.close();
                inputStream.close();

                // All things done, close the connection
                if (mSocket.isConnected()) {
                    mSocket.close();
                }

            } catch (Exception ex) {
                /* manage exceptions */
            }
            // Returns null in every case; onPostExecute does not use the result.
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... bitmaps) {
            if (bitmaps.length > 0) {
                // Runs on the UI thread, so the view can be updated directly.
                mImageView.setImageBitmap(bitmaps[0]);
            }
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // When switchToPlayback cancelled this stream, its end is the point at which the
            // playback request is made.
            if (mInitPlayback){ //play button was hit
                initPlayback(); //attempt to initialize playback
            }
        }
    }

    /**
     * Streams a recorded file from the given start frame, dispatching each message on its leading
     * int. It keeps the socket streams in activity fields, so player commands can be written while
     * it reads.
     */
    public class StreamRecordedVideoTask extends AsyncTask<Integer, VideoFrame, Boolean> {

        private final int mFileID;
        private final int mStartFrame;
        private final String mDate;

        private final ServerConnection mConnection;

        public StreamRecordedVideoTask(ServerConnection connection, int fileID, int startFrame, String date) {
            mConnection = connection;
            mFileID = fileID;
            mStartFrame = startFrame;
            mDate = date;
        }

        @Override
        protected Boolean doInBackground(Integer... viewID) {
            mIsLive = false;

            InetSocketAddress address = new InetSocketAddress(mConnection.getAddress(), mConnection.getCommandPort());

            // client requests recorded video for the selected file and start frame
            CommandChannelCommand commandChannelRequest = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_STREAM_PLAYBACK, mConnection, mFileID, mStartFrame, 0, mDate, "", "");

            try {
                mSocket = new Socket();
                mSocket.connect(address, 5000);

                // Assigned to activity fields so sendStreamCommand writes on this same socket
                // while this loop reads.
                mOutputStream = new DataOutputStream(mSocket.getOutputStream());
                mInputStream = new DataInputStream(mSocket.getInputStream());

                // connected state, send the request
                String soapEnvelope = commandChannelRequest.getSoapEnvelope();
                // Same framing as the live request: version byte, length including the 5 header
                // bytes, then the envelope.
                if (soapEnvelope != null) {
                    /* copy the command header and envelope into a ByteBuffer */
                    ByteBuffer bb = ByteBuffer.allocate(soapEnvelope.length() + 5);
                    bb.put((byte) 7); //version = 7;
                    bb.putInt(Utils.bigToLittleEndian(soapEnvelope.length() + 5));

                    bb.put(soapEnvelope.getBytes("UTF-8"));

                    /* write buffer contents out to the socket */
                    mOutputStream.write(bb.array());
                }

                final int SIZE_INT = 4;

                int responseType;

                byte[] responseTypeBytes = new byte[SIZE_INT];

                // begin receiving
                while (mSocket.isConnected() && !mIsCancelled) {
                    // readFully throws at the end of the stream, which ends the loop.
                    mInputStream.readFully(responseTypeBytes, 0, SIZE_INT); //read the response type

                    responseType = ByteBuffer.wrap(responseTypeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

                    // Codes 0, 1, 2 and 4 are control messages; any other value is the frame's
                    // total byte size and goes to handleFrame.
                    switch (responseType) {
                        case RESPONSE_TYPE_EOF:
                            // handleEOF only sets flags; the loop exits at its next check, and
                            // onPostExecute then starts live video.
                            handleEOF();
                            break;
                        case RESPONSE_TYPE_ERROR:
                            // Closing first makes the next readFully throw, so the loop ends
                            // through the catch after the error is reported.
                            mSocket.close();
                            handleError();
                            break;
                        case RESPONSE_TYPE_TIMESTAMPS:
                            handleTimestamps();
                        break;
                        case RESPONSE_TYPE_HEARTBEAT:
                            handleHeartbeat();
                            break;
                        default: //response is a video frame
                            handleFrame(responseType);
                            break;
                    }
                }

                /* cancelled or lost connection - either way, now we're finished with the input/output streams */
                mOutputStream.close();
                mInputStream.close();

                // All things done, close the connection
                if (mSocket.isConnected())
                    mSocket.close();
            } catch (Exception ex) {
                /* manage exceptions */
            }
            // Returns null in every case; onPostExecute decides what runs next from the flags
            // alone.
            return null;
        }

        /**
         * The cancel flag stops this loop, and mInitLive tells onPostExecute to return to live
         * video.
         */
        private void handleEOF(){
            mIsCancelled = true;
            mInitLive = true;
        }

        private void handleHeartbeat(){
            //nothing to do now
        }

        private void handleError(){
            // A null array reaches onProgressUpdate as null, which is the signal to show the error
            // dialog.
            publishProgress((VideoFrame[]) null);
        }

        /**
         * Reads a little-endian size, then that many payload bytes in chunks of up to 8; a size of
         * 12 is read as 8 then 4. Consuming the whole payload leaves the next read on a response
         * type.
         */
        private void handleTimestamps() throws IOException{
            final int SIZE_INT = 4;
            final int MAX_READ_SIZE= 8; //reads at most an int and a long

            byte[] responseSizeBytes = new byte[SIZE_INT];
            byte[] receiveBuffer = new byte[MAX_READ_SIZE];

            mInputStream.read(responseSizeBytes, 0, SIZE_INT); //read the full response size

            int remaining = ByteBuffer.wrap(responseSizeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt(); //get full response size
            // A negative size throws and ends the task through the catch.
            if (remaining < 0) {
                throw new IOException("Invalid response size: " + remaining);
            }

            int alreadyRead = 0; //the number of bytes already read
            ByteArrayOutputStream frameData = new ByteArrayOutputStream();
            int read; //the number of bytes read per any given iteration
            do
            {
                int toBeRead = Math.min(remaining - alreadyRead, MAX_READ_SIZE); // the number of bytes to be read next iteration
                read = mInputStream.read(receiveBuffer, 0, toBeRead);

                if(read > 0)
                {
                    frameData.write(receiveBuffer, 0, read);
                    alreadyRead += read; //keep track of how much has been read
                }
            } while((read > 0) && (alreadyRead < remaining)); //loop until all data has been read

            frameData.flush();

            byte[] byteData = frameData.toByteArray();

        }

        /**
         * responseType holds the frame's full size. A 24-byte fixed part follows: header length,
         * an 8-byte UTC frame time, archive offset, frame number and index length, all
         * little-endian. The image is the frame size minus the header length; 5000 and 24 leave
         * 4976 bytes, read as 4096 then 880.
         */
        private void handleFrame(int responseType) throws IOException{
            final int SIZE_INT = 4;
            final int SIZE_X_INT = 8;

            byte[] responseSizeBytes = new byte[SIZE_INT];
            byte[] frameTimeBytes = new byte[SIZE_X_INT];
            byte[] receiveBuffer = new byte[4096]; //the buffer to hold the data read from the stream

            //read all frame information and store it in variables
            mInputStream.read(responseSizeBytes, 0, SIZE_INT); //read the header length
            int headerLen = ByteBuffer.wrap(responseSizeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

            mInputStream.read(frameTimeBytes, 0, SIZE_X_INT); //read the frame time
            long dateTimeUTC = ByteBuffer.wrap(frameTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getLong();

            mInputStream.read(responseSizeBytes, 0, SIZE_INT);
            int archiveXMLFileOffset = ByteBuffer.wrap(responseSizeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

            mInputStream.read(responseSizeBytes, 0, SIZE_INT);
            int frameNo =  ByteBuffer.wrap(responseSizeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

            mInputStream.read(responseSizeBytes, 0, SIZE_INT);
            int indexLen = ByteBuffer.wrap(responseSizeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

            // Rejecting a header longer than the frame keeps the byte count from going negative;
            // the IOException ends the task.
            if (headerLen < 0 || responseType < 0 || headerLen > responseType) {
                throw new IOException("Invalid frame size: " + responseType + ", header length: " + headerLen);
            }
            int remaining = responseType - headerLen; //the number of bytes remaining to be read
            int alreadyRead = 0; //the number of bytes already read from the last frame
            ByteArrayOutputStream frameData = new ByteArrayOutputStream();
            int read; //the number of bytes read per any given iteration
            do
            {
                int toBeRead = Math.min(remaining - alreadyRead, receiveBuffer.length); // the number of bytes to be read next iteration
                read = mInputStream.read(receiveBuffer, 0, toBeRead);

                if(read > 0)
                {
                    frameData.write(receiveBuffer, 0, read);
                    alreadyRead += read; //keep track of how much has been read
                }
            } while((read > 0) && (alreadyRead < remaining)); //loop until all data has been read

            frameData.flush();

            // If the stream ends early, alreadyRead falls short and the partial frame is dropped
            // without publishing.
            if(alreadyRead == remaining){ //ensure that the remaining data has actually been read before using it
                Bitmap bmap = BitmapFactory.decodeByteArray(frameData.toByteArray(), 0, remaining);
                VideoFrame vFrame = new VideoFrame(dateTimeUTC, bmap);
                publishProgress(vFrame);
            }
        }

        @Override
        protected void onProgressUpdate(VideoFrame... frames) {
            // A null array comes only from handleError.
            if(frames == null) {//there was an error trying to receive data from video stream
                Utils.MessageBox(mContext, "Unable to play video", "Could not display video for the selected date/time.  The video may be corrupt.", null);
            }
            else
            {
                // Shows the image and its time text, and stores the frame time in mVideoTime.
                mImageView.setImageBitmap(frames[0].getImage());
                mTimeStamp.setText(frames[0].getTime());
                mVideoTime.setTime(frames[0].getDateTime());
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A pending playback request takes priority over returning to live, so picking a new
            // time during playback reopens recorded video.
            if (mInitPlayback){ //play button was hit
                initPlayback(); //attempt to initialize playback
            } else if (mInitLive){ //EOF was hit and live streaming is desired
                mInitLive = false;
                initLiveStreaming();
            }
        }
    }

    // endregion
}
