/*
 * Shows one camera's video, either as a live stream or as recorded playback from a chosen time,
 * with pan/tilt/zoom buttons and a preset list for cameras that support and permit PTZ. The mode
 * is chosen by mCurrentTime: when it holds a time (from saved state, the alarm-log result, the
 * "SELECTED_DATE" extra or playback updates), onResume and onSurfaceCreated start playback there;
 * when it is null they start live video. Playback time reports from CameraView pass through a
 * main-looper Handler before they update the timestamp label and timeline. Timeline drags drive
 * peek and seek, and the player buttons drive pause, step and speed. Preset loading, PTZ commands
 * and preset recall run on AsyncTask executors rather than the UI thread.
 */
package com.qualevan.vimobileplus;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.Door;
import com.qualevan.vimobileplus.data.EnterpriseObject;
import com.qualevan.vimobileplus.data.Server;
import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;
import com.qualevan.vimobileplus.tcpchannel.NetworkIO;
import com.qualevan.vimobileplus.tcpchannel.NetworkResponse;
import com.qualevan.vimobileplus.video.MediaShare;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity listens to its own date picker, timeline and camera view, so all playback and
 * timeline events come back through the callbacks below.
 */
public class CameraActivity extends Activity
  implements DateTimePickerDialogFragment.DateTimePickerDialogListener,
  TimelineView.TimelineViewListener,
  CameraView.CameraViewListener {
  private static final String TAG = "CameraActivity";
  private CameraView mCameraView;
  private Camera mCamera;
  private Door mDoor;
  /**
   * Assigned only in onResume, and used later by preferences, dialogs and view sizing.
   */
  private Context mContext;
  private RelativeLayout mPtzControls;
  private TimelineView mTimeline;
  private TextView mTimestamp;
  private ImageView mPlayButton;
  /**
   * Mirrors the play button icon: true shows the play icon, false shows the pause icon.
   */
  private boolean mIsPlaybackPaused;
  // Shared Preferences
  // key of the hardware acceleration flag in the camera preferences
  private static final String PREF_USE_HARDWARE_ACCELERATION = "HARDWARE_ACCELERATION";
  // instead of one file for all preferences, a separate preferences file
  // is used for each camera, named with this prefix and the camera ID
  private static final String CAMERA_PREF_PREFIX = "CAMERA_PREFS_";
  /**
   * Bundle key for the saved playback time; a stored 0 means the screen was live.
   */
  private static final String PLAYBACK_TIME = "time";
  // special video state control
  private boolean mIsSeeking = false;
  /**
   * Set when a peek happened during the current drag, so that the drag's end triggers a seek.
   */
  private boolean mTimelineMoved = false;
  /**
   * True after streamLiveVideo and false after playback starts; it gates timestamp messages and
   * the saved playback time.
   */
  private boolean mIsLive;
  /**
   * Null means live; otherwise this is the time playback should start from or has reached.
   */
  private Date mCurrentTime = null;
  // Message handling
  private Handler mHandler;
  // Message types sent from the CameraView Handler
  public static final int MESSAGE_TIMESTAMP = 1;
  // Message type key
  public static final String MESSAGE_TYPE = "mt";
  // Message object
  public static final String MESSAGE = "msg";

  /**
   * Last PTZ command sent, or -1 before any. Move events on a held button map to the same start
   * command again and are dropped by the comparison in onPtzTouch.
   */
  private int mCurrentPtzState = -1;
  /**
   * Empty until LoadPresetsTask succeeds, and replaced as a whole rather than filled, so the
   * presets dialog lists nothing before the load finishes.
   */
  private ArrayList<EnterpriseObject> mCameraPresets = new ArrayList<EnterpriseObject>();
  
  //
  // (1) G E T  A N D  S E T  U P  U I
  //
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_camera);
    mTimestamp = (TextView)findViewById( R.id.timestamp_textview );
    mPlayButton = (ImageView)findViewById( R.id.ctrl_play );
    mTimeline = (TimelineView)findViewById( R.id.timeline_view );
    mCameraView = (CameraView) findViewById(R.id.camera_view);
    mPtzControls = (RelativeLayout) findViewById(R.id.ptzControls);
    //
    // I N I T  L I S T E N E R S
    //
    initializeListeners();
    // PTZ controls and preset loading appear only when the camera both supports PTZ and permits
    // it; otherwise the controls are removed from layout.
    Camera camera = getCamera();
    if (camera.isPtz() && camera.isPtzPermitted()) {
        mPtzControls.setVisibility(View.VISIBLE);
        Server server = App.getDataManager().getServer(camera.getServerID());
        new LoadPresetsTask(server.getConnection(), camera.getID()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
        mPtzControls.setVisibility(View.GONE);
    }
    // restore the playback time if the activity is re-created
    if (savedInstanceState != null) {
      // check for saved playback time
        if (savedInstanceState.containsKey(PLAYBACK_TIME)) {
            long msTime = savedInstanceState.getLong(PLAYBACK_TIME);
            if (msTime > 0) {
                mCurrentTime = new Date(msTime);
            }
        }
    }
    // message handler
    mHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        // respond according to the received message type
        int messageType = msg.peekData().getInt(MESSAGE_TYPE);
        // Timestamps still queued when the view went back to live are dropped.
        if (messageType == MESSAGE_TIMESTAMP && !mIsLive) {
          // set the timestamp
          mTimestamp.setText(msg.peekData().getString(MESSAGE));
          // The timeline is synced from the mCurrentTime field, which onPlayBackUpdate sets just
          // before posting, not from the message text.
          mTimeline.syncTimeline( mCurrentTime );
        }
      }
    };
  }

  /**
   * The presets item uses the same PTZ condition as the on-screen controls.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.camera, menu);

    Camera camera = getCamera();
    MenuItem item = menu.findItem(R.id.menu_presets);
    if (camera.isPtz() && camera.isPtzPermitted()) {
        item.setVisible(true);
    } else {
        item.setVisible(false);
    }
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected( MenuItem item ) {
    // Home returns right away; every other case falls through to the superclass call at the end.
    switch( item.getItemId() ) {
      case android.R.id.home:
        finish();
        return true;
      case R.id.menu_live:
          switchToLiveView();
          break;
      case R.id.menu_playback:
          // Recorded video needs a server at least App.MIN_VERSION; older servers get a message
          // box and no date picker.
          Server server = App.getDataManager().getServer(getCamera().getServerID());
          if (!Utils.isAtLeastVersion(server.getVersion(), App.MIN_VERSION)) {
            Utils.MessageBox(mContext,
                    "Server Update Required",
                    "This app requires Video Insight server version 5.5.14.1 or higher in order to view recorded video.",
                    null);
            break;
          }
          // The picker cannot be dismissed by touching outside it; its result arrives in
          // onDialogDateTimeSelected or onDialogCancelClick.
          DialogFragment newFragment = new DateTimePickerDialogFragment();
          newFragment.setCancelable(false);
          newFragment.show(getFragmentManager(), "DateTimePickerDialogFragment");
          break;
      case R.id.menu_presets:
          showPresetsDialog(mCameraPresets);
          break;
      case R.id.menu_alarm_log:
          // The alarm log opens for this camera, and a date picked there comes back through
          // onActivityResult.
          Intent intent = new Intent(mContext, ExpandableAlarmLogViewerActivity.class);
          intent.putExtra("ENTERPRISE_ID", getCamera().getID());
          startActivityForResult(intent, App.INTENT_REQUEST_SELECTED_DATE);
          break;
      default:
        break;
    }
    return super.onOptionsItemSelected( item );
  }

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Only mCurrentTime is set here; playback then starts in onResume, which runs after the result
	// is delivered.
	if (requestCode == App.INTENT_REQUEST_SELECTED_DATE) {
		if(resultCode == RESULT_OK){
		     long timeMS = data.getLongExtra("SELECTED_DATE", 0);
		     if (timeMS > 0) {
		       mCurrentTime = new Date(timeMS);
		     }
		}
	}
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
    // mContext is assigned first because sizing, preferences and dialogs below read it.
    mContext = this;

    // init app title
    Utils.initActionBar(getActionBar(), getResources().getDrawable(R.drawable.header_background), getResources().getString(R.string.oem_app_name));
    // set titlebar text to camera name
    Camera camera = getCamera();
    if (camera != null) {
      ActionBar actionBar = getActionBar();
      actionBar.setTitle(camera.getName());
      // set titlebar Up indicator
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
      // adjust the camera view dimensions
      adjustCameraViewDimensions();
      // The intent's date is used only when no time is already known, so a restored or picked time
      // wins over the launch extra.
      Date deepLinkDate = getDateParam();
      if (deepLinkDate != null && mCurrentTime == null) {
          mCurrentTime = deepLinkDate;
      }
      if (mCurrentTime != null) {
          // Wrapping the Date in a Calendar and calling the picker callback with a null dialog
          // lets restore and a fresh pick share one start-playback path.
          Calendar cal = Calendar.getInstance();
          cal.setTime(mCurrentTime);
          onDialogDateTimeSelected(null, cal);
      } else {
          streamLiveVideo();
      }
  }

    /**
     * Maps each PTZ button and touch event to a start or stop command and sends it only when it
     * differs from the last one.
     */
    public void onPtzTouch(View v, MotionEvent event) {
        // Only ACTION_UP counts as a stop; a press and the move events while holding both map to
        // the start command.
        boolean stopAction = event.getAction()==MotionEvent.ACTION_UP;
        // Stays 0 when the view is none of the six PTZ buttons.
        int action = 0;
        switch (v.getId()) {
            case R.id.imgPtzZoomIn: action = stopAction ? CommandChannelCommand.PTZ_CMD_ZoomInStop : CommandChannelCommand.PTZ_CMD_ZoomIn; break;
            case R.id.imgPtzZoomOut: action = stopAction ? CommandChannelCommand.PTZ_CMD_ZoomOutStop : CommandChannelCommand.PTZ_CMD_ZoomOut; break;
            case R.id.imgPtzUp: action = stopAction ? CommandChannelCommand.PTZ_CMD_TiltUpStop : CommandChannelCommand.PTZ_CMD_TiltUp; break;
            case R.id.imgPtzDown: action = stopAction ? CommandChannelCommand.PTZ_CMD_TiltDownStop : CommandChannelCommand.PTZ_CMD_TiltDown; break;
            case R.id.imgPtzLeft: action = stopAction ? CommandChannelCommand.PTZ_CMD_PanLeftStop : CommandChannelCommand.PTZ_CMD_PanLeft; break;
            case R.id.imgPtzRight: action = stopAction ? CommandChannelCommand.PTZ_CMD_PanRightStop : CommandChannelCommand.PTZ_CMD_PanRight; break;
        }

        // Example: pressing Left sends PanLeft, further move events computing PanLeft return here,
        // and lifting the finger sends PanLeftStop once.
        if (mCurrentPtzState == action) {
            return;
        }
        mCurrentPtzState = action;

        // Copied into a final local so the Runnable can capture it.
        final int cmd = action;
        // The PTZ command goes out on AsyncTask's serial executor so the network send never runs
        // on the UI thread and a release is never sent before its press; the server is looked up
        // at send time.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Server server = App.getDataManager().getServer(getCamera().getServerID());
                // The speed argument is fixed at 25 here, while preset recall uses 50.
                new PtzCommand(server.getConnection(), getCamera().getID(), cmd, 25).send();
            }
        });
    }

    /**
     * Each of the six PTZ buttons forwards to onPtzTouch and returns true, consuming ACTION_DOWN,
     * so the later move and up events for that touch are also delivered to it.
     */
    private void initializeListeners() {
        findViewById(R.id.imgPtzUp).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onPtzTouch(v, event);
                return true;
            }
        });

        findViewById(R.id.imgPtzDown).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onPtzTouch(v, event);
                return true;
            }
        });

        findViewById(R.id.imgPtzLeft).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onPtzTouch(v, event);
                return true;
            }
        });

        findViewById(R.id.imgPtzRight).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onPtzTouch(v, event);
                return true;
            }
        });

        findViewById(R.id.imgPtzZoomIn).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onPtzTouch(v, event);
                return true;
            }
        });

        findViewById(R.id.imgPtzZoomOut).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onPtzTouch(v, event);
                return true;
            }
        });
    }

  //
  // (2) H A R D W A R E  A C C E L E R A T I O N
  //
  private void setHardwareAcceleration(boolean enableHardwareAcceleration) {
    // Each camera has its own private preferences file, named from the prefix plus the camera ID;
    // commit writes it synchronously.
    SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(CAMERA_PREF_PREFIX + String.valueOf(getCamera().getID()), 0);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(PREF_USE_HARDWARE_ACCELERATION, enableHardwareAcceleration);
    editor.commit();
  }

  /**
   * Reads the per-camera flag, defaulting to false, so software decoding is used unless the flag
   * was set.
   */
  private boolean useHardwareAcceleration() {
    boolean enableHardwareAcceleration = false;
    try {
      SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(CAMERA_PREF_PREFIX + String.valueOf(getCamera().getID()), 0);
      enableHardwareAcceleration = prefs.getBoolean(PREF_USE_HARDWARE_ACCELERATION, false);
    }
    catch(Exception ex) {
    }

    return enableHardwareAcceleration;
  }
  
  //
  // (3) A D J U S T  C A M E R A  V I E W  D I M E N S I O N S
  //
  private void adjustCameraViewDimensions() {
    // Sizes the camera view to fit the screen height left after the action bar and the footer
    // space.
    Camera camera = getCamera();
    // determine how much screen real-estate is left for the camera view
    // compare source dimensions with allowable screen dimensions and scale to fit
    // the footer height is used, but never less than the action bar height plus 24
    DisplayMetrics dm= new DisplayMetrics();
    ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
    int actionBarHeight = Utils.getActionBarHeight(mContext);
    // getHeight is 0 before the footer has been laid out, which the Math.max below covers.
    int footerHeight = findViewById(R.id.camera_footer).getHeight();
    // get max available screen width and height
    int maxWidth = dm.widthPixels;
    // Example: a 1080x1920 display with a 144 px action bar and an unlaid footer of height 0 gives
    // max(0, 168) = 168, so maxHeight = 1920 - 144 - 168 = 1608.
    int maxHeight = dm.heightPixels - actionBarHeight - Math.max(footerHeight, actionBarHeight+24);
    // resize camera view to fit properly between action bar and footer
    Dimension max = new Dimension(maxWidth, maxHeight);
    // Dimension.scaleToFit receives the camera's frame size and the available area, and its result
    // becomes the view's layout size.
    Dimension source = new Dimension(camera.getFrameWidth(), camera.getFrameHeight());
    // get the appropriate dimensions to fit the first dimensions inside the second dimensions
    Dimension dest = Dimension.scaleToFit(source, max);
    ViewGroup.LayoutParams params = mCameraView.getLayoutParams();
    params.width  = dest.width;
    params.height = dest.height;
    mCameraView.setLayoutParams(params);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Live mode saves 0 so onCreate's positive-time check restores nothing; with no known time
    // nothing is saved.
    if (mCurrentTime != null)
      outState.putLong(PLAYBACK_TIME, mIsLive ? 0 : mCurrentTime.getTime());
  }


  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Looks up and caches the camera from the "ENTERPRISE_ID" extra; a missing or non-positive ID
   * leaves it null, and a null result is retried on the next call.
   */
  private Camera getCamera() {
    if (mCamera == null) {
      int cameraID = getIntent().getIntExtra("ENTERPRISE_ID", 0);
      if (cameraID > 0) {
        mCamera = App.getDataManager().getCamera(cameraID);
      }
    }
    return mCamera;
  }

  /**
   * Same lazy lookup as getCamera, using the "DOOR_ID" extra.
   */
  private Door getDoor() {
    if (mDoor == null) {
      int doorID = getIntent().getIntExtra("DOOR_ID", 0);
      if (doorID > 0) {
        mDoor = App.getDataManager().getDoor(doorID);

      }
    }
    return mDoor;
  }

  /**
   * The launch-time "SELECTED_DATE" extra, with 0 or a missing extra treated as no date.
   */
  private Date getDateParam() {
      long timeMS = getIntent().getLongExtra("SELECTED_DATE",0);
      if(timeMS>0) {
          return new Date(timeMS);
      } else {
          return null;
      }
  }

//
// (5) P L A Y B A C K
//  
private void switchToLiveView(){
    // Calling this again while already live does nothing, so the footers are not animated twice.
    if (mIsLive) return; //exit if already playing live video
      Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.push_bottom_down);
      RelativeLayout footer1 = (RelativeLayout)findViewById(R.id.camera_footer);
      RelativeLayout footer2 = (RelativeLayout)findViewById(R.id.camera_footer2);
      footer1.startAnimation( slideDown );
      footer1.setVisibility(RelativeLayout.INVISIBLE);
      footer2.setVisibility(RelativeLayout.INVISIBLE);
      // PTZ controls come back as the screen first set them; presets are not loaded again.
      Camera camera = getCamera();
      mPtzControls.setVisibility((camera.isPtz() && camera.isPtzPermitted()) ? View.VISIBLE : View.GONE);
      // The playback time is forgotten, so a resume stays live, after the playback thread is
      // closed, as that thread sets it until it ends.
      streamLiveVideo();
      mCurrentTime = null;
}

  /**
   * Starts the live stream and marks the screen live; the decoder flag is 1, meaning software
   * decoding, unless hardware acceleration is enabled for this camera.
   */
  private void streamLiveVideo() {
      Server server = App.getDataManager().getServer(getCamera().getServerID());
      int enableSoftDecoderFlag = !useHardwareAcceleration() ? 1 : 0;
      // mCamera is read directly here, which works because getCamera on the line above has filled
      // it.
      mCameraView.startLive(server.getConnection(), mCamera.getID(), enableSoftDecoderFlag);
      mIsLive = true;
  }

  @Override
  public void onDialogDateTimeSelected(DialogFragment dialog, Calendar selectedDateTime) {
      // The dialog is null when this is called from onResume or onSurfaceCreated to resume a known
      // time.
      if (dialog != null) {
          dialog.dismiss();
      }
      Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
      RelativeLayout footer1 = (RelativeLayout)findViewById(R.id.camera_footer);
      footer1.startAnimation( slideUp );
      footer1.setVisibility(RelativeLayout.VISIBLE);
      RelativeLayout footer2 = (RelativeLayout)findViewById(R.id.camera_footer2);
      footer2.setVisibility(RelativeLayout.VISIBLE);
    // disable ptz controls
      mPtzControls.setVisibility(RelativeLayout.INVISIBLE);
      Server server = App.getDataManager().getServer(getCamera().getServerID());
      mCameraView.startPlayback(server, getCamera().getID(), 0, selectedDateTime);
      mIsLive = false;
      mIsPlaybackPaused = false;
      mPlayButton.setImageResource(R.drawable.av_pause);
      mTimeline.initTimeline(server.getConnection(), getCamera().getID(), selectedDateTime);
      if (!Utils.isAtLeastVersion(server.getVersion(), "5.5.20.4")) {
          mTimeline.setVisibility(View.INVISIBLE);
      }
  }

  @Override
  public void onDialogCancelClick(DialogFragment dialog) {
      // Cancelling only closes the picker; the current live or playback mode is kept.
      dialog.dismiss();
      return;
  }

//
// (7) T I M E L I N E  V I E W  H O O K S
//
  @Override
  public void onTimelineScroll(Calendar c) {
    // The label follows every scroll, but video is peeked only while the user is dragging.
    mTimestamp.setText(c.getTime().toLocaleString());
    if( !mIsSeeking ) {
        return;
    }
    else {
      mCameraView.Playback_Peek(c);
      mTimelineMoved = true;
    }
  }

  @Override
  public void onTimelineScrollStart() {
    mIsSeeking = true;
    mTimelineMoved = false;
  }

  /**
   * When a drag ends after at least one peek, playback seeks to the timeline's time and is left
   * paused, with the play icon shown; a tap without movement changes nothing.
   */
  @Override
  public void onTimelineScrollEnd() {
    mIsSeeking = false;
    Server server = App.getDataManager().getServer(getCamera().getServerID());
    if( mTimelineMoved ) {
        mCameraView.Playback_Seek(mTimeline.getCurrentTime());
        mPlayButton.setImageResource(R.drawable.av_play);

        mIsPlaybackPaused = true;
    }
  }
  
//
//(8) C A M E R A  V I E W  H O O K S
//
  @Override
  public void onSurfaceCreated() {
      // Repeats onResume's mode choice once the video surface exists: playback at a known time,
      // otherwise live.
      Date deepLinkDate = getDateParam();
      if (deepLinkDate != null && mCurrentTime == null) {
          mCurrentTime = deepLinkDate;
      }
      if (mCurrentTime != null) {
          Calendar cal = Calendar.getInstance();
          cal.setTime(mCurrentTime);
          onDialogDateTimeSelected(null, cal);
      } else {
          streamLiveVideo();
      }
  }

  @Override
  public void onPlayBackUpdate(boolean isTimeUpdate, Date currentPlaybackTime, MediaShare.PlaybackFileListStatus status) {
    try {
      if (isTimeUpdate) { // Playback time update
        if ( mTimestamp != null) {
          mCurrentTime = currentPlaybackTime;
          sendMessageToUI(MESSAGE_TIMESTAMP, currentPlaybackTime.toLocaleString());
        }
      } else { // Playback status update
        switch (status) {
          case ConnectionBroken:
            if (mCameraView != null) {
              mCameraView.stopPlayback();
            }
            break;
          default:
            break;
        }
      }
    }
    catch (Exception ex) {
    }
  }

//
//(12) P L A Y B A C K  N O  D A T A
//
@Override
public void onPlayBackNoRecordedDataOfTheSelectedDay(Calendar selectedCal) {
    // runOnUiThread lets the toast be shown whether or not this callback arrives on the main
    // thread.
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            String message = getResources().getString(R.string.playback_no_video);
            Toast toast = Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    });
  }

//
//(13) P L A Y E R  C O N T R O L S
//
  public void onPlayerClick(View v) {
      // Handles the player buttons; step, play and speed changes keep mIsPlaybackPaused in step
      // with the play button icon.
      final TextView tv = (TextView)findViewById( R.id.camera_playback_speed );
      switch( v.getId() ) {
          case  R.id.ctrl_play:
              // Toggles pause, and the label shows "Paused" or is cleared to match.
              mIsPlaybackPaused = !mIsPlaybackPaused;
              if (mIsPlaybackPaused) {
                  mCameraView.Playback_Pause();
                  mPlayButton.setImageResource(R.drawable.av_play);
                  tv.setText("Paused");
              } else {
                  mCameraView.Playback_Play();
                  mPlayButton.setImageResource(R.drawable.av_pause);
                  tv.setText("");
              }
              break;
          case  R.id.ctrl_next:
              // Stepping a frame leaves playback paused, so the play icon is shown.
              mCameraView.Playback_StepForward();
              mPlayButton.setImageResource(R.drawable.av_play);
              mIsPlaybackPaused = true;
              break;
          case  R.id.ctrl_previous:
              mCameraView.Playback_StepBack();
              mPlayButton.setImageResource(R.drawable.av_play);
              mIsPlaybackPaused = true;
              break;
          case  R.id.ctrl_forward:
              // The speed returned by CameraView is shown with an "x" suffix, and playback counts
              // as running.
              tv.setText( String.valueOf(mCameraView.Playback_FastForward())+"x");
              mIsPlaybackPaused = false;
              mPlayButton.setImageResource(R.drawable.av_pause);
              break;
          case  R.id.ctrl_rewind:
              tv.setText(String.valueOf(mCameraView.Playback_FastReverse())+"x");
              mIsPlaybackPaused = false;
              mPlayButton.setImageResource(R.drawable.av_pause);
              break;
      }
  }
  //
//(14) M E S S A G E  H A N D L I N G
//
  private void sendMessageToUI(int messageType, String message) {
    // The type and text travel in the message's Bundle; handleMessage reads the type to decide
    // what to do with the text.
    Message msg = mHandler.obtainMessage();
    Bundle bundle = new Bundle();
    // add message type flag to the bundle so the UI can determine
    // what to do with the correspondent message
    bundle.putInt(MESSAGE_TYPE, messageType);
    bundle.putString(MESSAGE, message);
    msg.setData(bundle);
    mHandler.sendMessage(msg);
  }

  /**
   * Lists the preset names in list order, so the tapped index `which` picks the same entry from
   * mCameraPresets and recalls it in the background.
   */
  private void showPresetsDialog(ArrayList<EnterpriseObject> presets){
      String[]items = new String [presets.size()];
      for(int i=0; i<presets.size(); i++){
          items[i]=presets.get(i).getName();
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
      builder.setTitle("Presets");
      builder.setItems(items, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              EnterpriseObject presetObject=mCameraPresets.get(which);
              int presetID = presetObject.getID();
              String presetName=presetObject.getName();
              GoToPresetTask goToPreset = new GoToPresetTask(getCamera().getID(), presetID, presetName);
              goToPreset.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }
      });
      builder.show();
  }

  /**
   * Asks the server's command socket for this camera's presets; only a RESPONSE_DATA reply
   * replaces mCameraPresets, and any other result or exception keeps the old list.
   */
  private class LoadPresetsTask extends AsyncTask<Void, Void, NetworkResponse> {
    private final ServerConnection mConnection;
    private final int mCameraID;

    public LoadPresetsTask(ServerConnection connection, int cameraID) {
      mConnection = connection;
      mCameraID = cameraID;
    }

    @Override
    protected NetworkResponse doInBackground(Void... params) {
      return NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_PRESETS, mConnection, mCameraID, 0, 0, "", "", ""),
              mConnection.getCommandSocketAddress());
    }

    @Override
    protected void onPostExecute(NetworkResponse response) {
        //get presets
        try {
            if(response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
                mCameraPresets=response.getCameraPresets();
            }
        } catch (Exception e) {
        }

    }
  }
  /**
   * Recalls a preset by sending a "RecallPreset" PTZ operation at speed 50, with the preset ID as
   * text and the preset name; the reply is read but otherwise ignored.
   */
  private class GoToPresetTask extends AsyncTask<Void, Void, NetworkResponse> {
      private final int PTZ_SPEED=50;
      private final String PTZ_COMMAND="RecallPreset";
      private final String mPresetID;
      private final String mPresetName;
      private final int mCameraID;

      public GoToPresetTask(int cameraID, int presetID, String presetName) {
          mCameraID = cameraID;
          mPresetID = String.valueOf(presetID);
          mPresetName = presetName;
      }

      @Override
      protected NetworkResponse doInBackground(Void... params) {
          // The camera and server are looked up again in the background, and the address is built
          // from the connection's host and command port.
          Camera camera = App.getDataManager().getCamera(mCameraID);
          Server server = App.getDataManager().getServer(camera.getServerID());
          InetSocketAddress address = new InetSocketAddress(server.getConnection().getAddress(), server.getConnection().getCommandPort());
          return NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_PTZ_OPERATION, server.getConnection(), mCameraID, PTZ_SPEED, 0, PTZ_COMMAND, mPresetID, mPresetName),
                  address);
      }

      @Override
      protected void onPostExecute(NetworkResponse response) {
          try {
              response.getResultCode();
          } catch (Exception e) {
          }
      }
  }
}
