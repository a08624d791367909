/*
 * Shows one camera full screen, chosen by the ENTERPRISE_ID intent extra, as live video or
 * recorded playback, with optional PTZ buttons, pinch zoom and one-finger pan of the video view,
 * and a door panel when a DOOR_ID is given. onCreate builds the views and sets control visibility,
 * onResume sets mContext, the action bar and the view size, and video starts only once the camera
 * surface reports creation. mCurrentTime decides the mode: when set from saved state, a log viewer
 * result or the intent date, playback starts there, otherwise live. Playback callbacks hand
 * timestamps to the main thread through a Handler. Network work runs in AsyncTasks: preset load
 * and recall, door state polling while resumed, door actions, and a countdown that hides the
 * action bar after touches stop.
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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.Door;
import com.qualevan.vimobileplus.data.DoorState;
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
import java.util.concurrent.atomic.AtomicInteger;

public class FullscreenCameraActivity extends Activity 
	implements  DateTimePickerDialogFragment.DateTimePickerDialogListener,
				TimelineView.TimelineViewListener,
				CameraView.CameraViewListener,
				View.OnTouchListener {
	
	/**
	 * Bundle keys written by sendMessageToUI and read by the main-thread handler; MESSAGE_TYPE
	 * selects how the MESSAGE string is treated, and only MESSAGE_TIMESTAMP is acted on.
	 */
	public static final String MESSAGE = "msg";
	public static final String MESSAGE_TYPE = "mt";
	public static final int MESSAGE_TIMESTAMP = 1;
	
	/**
	 * Saved-state key for the playback time in milliseconds; a stored 0 means live view and is
	 * ignored on restore because initializeSelectedTime accepts only values above zero.
	 */
	private static final String PLAYBACK_TIME = "time";
	private static final int DOOR_ACTION_UNLOCK 	= 0;
	private static final int DOOR_ACTION_LOCK 	    = 1;
	private static final int DOOR_ACTION_ADMIT   	= 2;
	private static final int DOOR_ACTION_LOCKDOWN   = 3;
	
	private static final String TAG = "CameraActivity";
	private static final String PREF_USE_HARDWARE_ACCELERATION = "HARDWARE_ACCELERATION_V2";
	private static final String CAMERA_PREF_PREFIX = "CAMERA_PREFS_";

    private TextView 	 mTimestamp;
    private ImageView 	 mPlayButton;
	private CameraView   mCameraView;
	private TimelineView mTimeline;
	private Camera 		 mCamera;
	
	private RelativeLayout mPtzControls;
	private RelativeLayout mDoorControls;
	private TextView mDoorStateView;
	private Door mDoor;
	
	/**
	 * True once streamLiveVideo runs and false once playback starts; the handler uses it to drop
	 * stale timestamps, and onSaveInstanceState uses it to save 0.
	 */
	private boolean mIsLive;
	private boolean mIsPlaybackPaused;
	private boolean mIsSeeking = false;
	private boolean mTimelineMoved = false;
	
	private Context mContext;
	private Handler mHandler;
	private AsyncTask<Void, DoorState, Void> mUpdateDoorTask;
	/**
	 * Null means no playback time is known, so initializeVideo starts live video. It is set from
	 * saved state, log viewer results, the intent date and playback updates, and it is cleared
	 * when switching to live.
	 */
	private Date mCurrentTime = null;
	/**
	 * Starts empty and is replaced only when LoadPresetsTask gets a data response; the presets
	 * dialog and its click handler both index into this list.
	 */
	private ArrayList<EnterpriseObject> mCameraPresets = new ArrayList<>();
	
	private static final int INVALID_POINTER_ID = -1;
	private static float MIN_ZOOM = 1f;
	private static float MAX_ZOOM = 10.0f;
	
	/**
	 * Last PTZ command sent; starting at -1 lets the first press through, because onPtzTouch skips
	 * a command equal to this value.
	 */
	private int mCurrentPtzState = -1;
	
	private ActionBar mActionBar = null;
	/**
	 * Non-null while a hide timer runs, so setActionBarTimeout resets that timer instead of
	 * starting a second one; the task clears this field when it ends.
	 */
	private HideActionBarTask mHideActionBarTask = null;
	
	// scale/zoom/pan settings
	private ScaleGestureDetector mDetector;
	/**
	 * Copy of the camera view's fitted size, taken by adjustCameraViewDimensions; zoomed widths
	 * are computed from it, so it must be set before any pinch reaches onSurfaceScaled.
	 */
	private ViewGroup.MarginLayoutParams mOriginalLayout = null;
	/**
	 * Cumulative pinch zoom, kept between MIN_ZOOM and MAX_ZOOM by ScaleListener; 1 means
	 * unzoomed, which turns off one-finger panning and recenters the view.
	 */
	private float mScaleFactor = 1.f;
	private float mPreviousScaleFactor = 1.f;
	private float mLastFocusX = 0f;
	private float mLastFocusY = 0f;
	private int mActivePointerId = INVALID_POINTER_ID;
	/**
	 * Position of the previous touch event; each move takes its delta from here and then advances
	 * it, so mTranslateX/Y hold the step per event, not the total drag.
	 */
	private float mStartX = 0;
	private float mStartY = 0;
	private float mTranslateX = 0;
	private float mTranslateY = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// Order matters: the overlay feature is requested before initializeView sets the content,
		// and view lookups come after the layout exists because the later steps change those
		// views' visibility. Video is not started here; it waits for onSurfaceCreated.
		initializeActivity();
		initializeView();
		initializeControlReferences();
		initializeListeners();
		initializePtzControls(getCamera());
		initializeDoorControls(getDoor());
		initializeSelectedTime(savedInstanceState);
		initializeMessageHandling();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// Item visibility depends on the camera and door resolved from the intent, so the menu
    	// reflects what this screen can do.
    	initializeMenus(menu);
    	return true;
    }
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		
            case android.R.id.home:
            	// Up navigation simply closes this screen.
            	this.finish();
                return true;
                
            case R.id.menu_live:
            	switchToLiveView();
                return super.onOptionsItemSelected(item);
                
            case R.id.menu_playback:
            	showPlaybackDialog();
            	return super.onOptionsItemSelected(item);
            	
            case R.id.menu_presets:
            	showPresetsDialog(this.mCameraPresets);
            	return super.onOptionsItemSelected(item);
            	
            case R.id.menu_alarm_log:
            	// The log viewers are started for a result; a chosen entry's time comes back
            	// through onActivityResult.
            	Intent alarmIntent = new Intent(mContext, ExpandableAlarmLogViewerActivity.class);
        		alarmIntent.putExtra("ENTERPRISE_ID", getCamera().getID());
        		startActivityForResult(alarmIntent, App.INTENT_REQUEST_SELECTED_DATE);
            	return super.onOptionsItemSelected(item);
            	
            case R.id.menu_door_actions:
            	showDoorActionDialog(getDoor());
            	return super.onOptionsItemSelected(item);
            	
            case R.id.menu_door_alarm_log:
            	Intent doorAlarmIntent = new Intent(mContext, ExpandableDoorLogViewerActivity.class);
        		doorAlarmIntent.putExtra("ENTERPRISE_ID", getCamera().getID());
        		// This request differs from the entry-log request below only in its LOG_TYPE
        		// value.
        		doorAlarmIntent.putExtra("LOG_TYPE", 4);
        		startActivityForResult(doorAlarmIntent, App.INTENT_REQUEST_SELECTED_DATE);
            	return super.onOptionsItemSelected(item);
            	
            case R.id.menu_door_entry_log:
            	Intent doorEntryIntent = new Intent(mContext, ExpandableDoorLogViewerActivity.class);
        		doorEntryIntent.putExtra("ENTERPRISE_ID", getCamera().getID());
        		doorEntryIntent.putExtra("LOG_TYPE", 3);
        		startActivityForResult(doorEntryIntent, App.INTENT_REQUEST_SELECTED_DATE);
            	return super.onOptionsItemSelected(item);
            	
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A selected time only replaces mCurrentTime and nothing restarts here; the stored time is
        // used the next time initializeVideo runs, and it pre-fills the playback picker.
        if (requestCode == App.INTENT_REQUEST_SELECTED_DATE && resultCode == Activity.RESULT_OK) {
        	long selection = data.getLongExtra("SELECTED_DATE", 0);
        	if (selection > 0) {
        		mCurrentTime = new Date(selection); 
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
		
		// mContext is first assigned here, so this must come before adjustCameraViewDimensions,
		// which reads the window service through it.
		mContext = this;
		initializeActionBar();
		adjustCameraViewDimensions();	
		// Resuming shows the action bar and starts or restarts its 7-second hide countdown.
		setActionBarTimeout(7);
		// Polling starts on each resume and is cancelled in onPause and onStop, so the door state
		// is polled only while this screen is in the foreground.
		initializeDoorStateUpdates();
	}

	@Override
	public void onPause() {
		super.onPause();
		cancelDoorStateUpdates();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancelling again after onPause has no further effect on a task that is already
		// cancelled.
		cancelDoorStateUpdates();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){        
	    }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){        	
	    }
			    
	    // Display width and height swap on rotation, so the camera view is refitted to the new
	    // screen and a new zoom baseline is recorded.
	    adjustCameraViewDimensions();
	}
	
    @Override
	public boolean onTouch(View view, MotionEvent event) {
    	// Any touch routed here counts as activity and pushes back the hiding of the action bar.
    	setActionBarTimeout(7);
    	
    	switch(view.getId()) {    
			case R.id.imgPtzUp:
				onPtzTouch(view, event);
				return true;
				
			case R.id.imgPtzDown:
				onPtzTouch(view, event);
				return true;
				
			case R.id.imgPtzLeft:
				onPtzTouch(view, event);
				return true;
					
			case R.id.imgPtzRight:
				onPtzTouch(view, event);
				return true;
					
			case R.id.imgPtzZoomIn:
				onPtzTouch(view, event);
				return true;
				
			case R.id.imgPtzZoomOut:
				onPtzTouch(view, event);
				return true;	
			
			// The digital PTZ panel feeds the same pan and pinch handling as touches on the
			// activity itself.
			case R.id.digital_ptz_panel:
				onTouchEvent(event);
				return true;
				
    		// Views not listed leave the event unconsumed, so normal dispatch continues.
    		default:
    			return false;
    	}
	}
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	// Masking removes the pointer index bits, so multi-touch actions compare as plain action
    	// codes.
    	switch (event.getAction() & MotionEvent.ACTION_MASK) {
	    	case MotionEvent.ACTION_DOWN:
	    		mStartX = event.getX();
	    		mStartY = event.getY();
	    		break;
	    	case MotionEvent.ACTION_MOVE: 
	    		// Example: the previous event at x=200 and this one at x=215 give mTranslateX=15,
	    		// and the next move is measured from 215.
	    		mTranslateX = event.getX() - mStartX;
	    		mTranslateY = event.getY() - mStartY;
	    		mStartX = event.getX();
	    		mStartY = event.getY();
	    		
	    		// Panning applies only while zoomed and with one finger; two-finger moves are left
	    		// to the scale detector below.
	    		if (mScaleFactor != 1) {
		    		if (event.getPointerCount() < 2) {
		    			onSurfaceMoved(mTranslateX, mTranslateY);
		    		}
	    		}
	    		break;     		
	    	default:    		
    	}
    	
    	// The detector exists only after onSurfaceCreated, so earlier pinches are ignored; it
    	// receives every event, including those already used for panning.
    	if (mDetector != null) {
    		mDetector.onTouchEvent(event);
    	}
    	
    	return true;
	}
    
	public void onPtzTouch(View view, MotionEvent event) {
		// Any action other than ACTION_UP, including DOWN and MOVE, counts as pressed: it shows
		// the highlight and selects the start command. Release clears the background and selects
		// the matching stop.
		boolean isTouchUp = event.getAction() == MotionEvent.ACTION_UP;
		Drawable drawable = isTouchUp ? null : getResources().getDrawable(R.drawable.rounded_view);				
		view.setBackgroundDrawable(drawable);
		
		int command = 0;
	    switch (view.getId()) {	    
	    	case R.id.imgPtzUp:
	    		command = isTouchUp ? CommandChannelCommand.PTZ_CMD_TiltUpStop : CommandChannelCommand.PTZ_CMD_TiltUp;
	    		break;
	    	case R.id.imgPtzDown:
	    		command = isTouchUp ? CommandChannelCommand.PTZ_CMD_TiltDownStop : CommandChannelCommand.PTZ_CMD_TiltDown;
	    		break;	
	    	case R.id.imgPtzLeft:
	    		command = isTouchUp ? CommandChannelCommand.PTZ_CMD_PanLeftStop : CommandChannelCommand.PTZ_CMD_PanLeft;
    			break;
	    	case R.id.imgPtzRight:
	    		command = isTouchUp ? CommandChannelCommand.PTZ_CMD_PanRightStop : CommandChannelCommand.PTZ_CMD_PanRight;
	    		break;	
	    	case R.id.imgPtzZoomIn:
	    		command = isTouchUp ? CommandChannelCommand.PTZ_CMD_ZoomInStop : CommandChannelCommand.PTZ_CMD_ZoomIn;
	    		break;	    		
	    	case R.id.imgPtzZoomOut:
	    		command = isTouchUp ? CommandChannelCommand.PTZ_CMD_ZoomOutStop : CommandChannelCommand.PTZ_CMD_ZoomOut;
	    		break;	    
	    }
	    
	    // Example: pressing Up sends TiltUp; the MOVE events that follow produce TiltUp again and
	    // are skipped; release sends TiltUpStop; pressing Up again then sends TiltUp anew.
	    if (mCurrentPtzState == command)
	    	return; // no change in ptz state 
	    
	    mCurrentPtzState = command;
	    final int cmd = command;
	    
	    
	    // Each state change is sent on AsyncTask's serial executor, because the network call cannot
	    // run on the UI thread. A press and its release therefore go out in order.
	    AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
	    	@Override
    		public void run() {
	    		// The server is looked up on the executor thread at send time, using the camera
	    		// cached by getCamera.
	    		Server server = App.getDataManager().getServer(getCamera().getServerID());
	    		// Speed for manual moves; preset recalls in GoToPresetTask use their own value.
	    		final int PTZ_SPEED = 25;
	    		new PtzCommand(server.getConnection(), getCamera().getID(), cmd, PTZ_SPEED).send();
	    	}
	    });
	}
	
	private void initializeActionBar() {
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33000000")));
        
        Camera camera = getCamera();        
        // The title and back arrow are set only when the camera named in the intent was found.
        if (camera != null) {
           ActionBar actionBar = getActionBar();
           actionBar.setTitle(camera.getName());

           // show back button
           actionBar.setDisplayHomeAsUpEnabled(true);
        }	
	}
	
    private void initializeActivity() {
    	// Overlay mode places the action bar over the content; requestFeature must be called
    	// before content is set, which is why onCreate calls this first.
    	getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }
	
	private void initializeControlReferences() {
		mTimestamp = (TextView) findViewById(R.id.timestamp_textview);
		mPlayButton = (ImageView) findViewById(R.id.ctrl_play);
		mTimeline = (TimelineView) findViewById(R.id.timeline_view);
		mCameraView = (CameraView) findViewById(R.id.camera_view);	
		mPtzControls = (RelativeLayout) findViewById(R.id.ptzControls);
		mDoorControls = (RelativeLayout) findViewById(R.id.doorControls);
		mDoorStateView = (TextView) findViewById(R.id.tvDoorState);
	}
	
	private void initializeListeners() {
    	// This activity is the single listener for all seven views; onTouch tells them apart by
    	// view id.
    	findViewById(R.id.imgPtzUp).setOnTouchListener(this);
    	findViewById(R.id.imgPtzDown).setOnTouchListener(this);
    	findViewById(R.id.imgPtzLeft).setOnTouchListener(this);
    	findViewById(R.id.imgPtzRight).setOnTouchListener(this);
    	findViewById(R.id.imgPtzZoomIn).setOnTouchListener(this);
    	findViewById(R.id.imgPtzZoomOut).setOnTouchListener(this);
    	findViewById(R.id.digital_ptz_panel).setOnTouchListener(this);
	}
    
    private void initializeMenus(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.camera, menu);
    	// Each helper toggles items of the menu inflated above, so the menu resource must define
    	// the preset, playback and door items.
    	initializePresetMenu(menu, getCamera());
    	initializePlaybackMenu(menu, getCamera());
    	initializeDoorMenu(menu, getDoor());
    }

    // send a message back to the ui thread
	private void initializeMessageHandling() {
		// Bound to the main looper, so messages sent from any thread are handled where views may
		// be changed.
		mHandler = new Handler(Looper.getMainLooper()) {
	        @Override
	        public void handleMessage(Message message) {
	        	// peekData returns the bundle without creating one; sendMessageToUI always
	        	// attaches one.
	        	int messageType = message.peekData().getInt(MESSAGE_TYPE);        	
	        	// Timestamps still queued when the view went back to live are dropped.
	        	if (messageType == MESSAGE_TIMESTAMP && !mIsLive) {
	        		mTimestamp.setText(message.peekData().getString(MESSAGE));
	        		mTimeline.syncTimeline(mCurrentTime);
	        	} 
	        }
	    };
	}
	
	private void initializeDoorMenu(Menu menu, Door door) {
		// The three door items share one visibility: they are shown only when the intent named a
		// door that the data manager found.
		boolean isVisible = (door != null);
		
		MenuItem item;
		item = menu.findItem(R.id.menu_door_alarm_log);
		item.setVisible(isVisible);
		
		item = menu.findItem(R.id.menu_door_entry_log);
		item.setVisible(isVisible);
		
		item = menu.findItem(R.id.menu_door_actions);
		item.setVisible(isVisible);
	}
	
	private void initializePresetMenu(Menu menu, Camera camera) {
		MenuItem item = menu.findItem(R.id.menu_presets);
		// Presets are offered under the same condition that shows the PTZ controls.
		if (camera.isPtz() && camera.isPtzPermitted()) { 
			item.setVisible(true);
	    } else {
	    	item.setVisible(false);
	    }
	}
	
	// show/hide the playback button based on user privileges
	private void initializePlaybackMenu(Menu menu, Camera camera) {
		// With no camera, the playback item keeps whatever visibility the menu resource gives it.
		if (camera == null)
			return; 
		
		MenuItem item = menu.findItem(R.id.menu_playback);
		item.setVisible(camera.isPlaybackPermitted());
	}
	
	// show ptz controls if camera supports it and user is allowed to use it
	private void initializePtzControls(Camera camera) {
		if (camera == null)
			return;

		// show ptz controls if camera is ptz
		if (camera.isPtz() && camera.isPtzPermitted()) {
			// Presets are fetched only for PTZ cameras the user may control, on the thread pool so
			// the load does not queue behind serial tasks; if the server is not found, the list
			// stays empty.
			mPtzControls.setVisibility(View.VISIBLE);
			Server server = App.getDataManager().getServer(camera.getServerID());
			if (server != null) {
				LoadPresetsTask task = new LoadPresetsTask(server.getConnection(), camera.getID());
				task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );  
			}
		}
		else 
			mPtzControls.setVisibility(View.GONE);
	}
	
	private void initializeDoorControls(Door door) {
		// GONE removes the panel from the layout when there is no door.
		int visibility = (door == null) ? View.GONE : View.VISIBLE;	  
		mDoorControls.setVisibility(visibility);
	}
	
	// look to see if activity was resumed from a previous one
	// and get previous playback time from bundle
	private void initializeSelectedTime(Bundle savedInstanceState) {
		if (savedInstanceState == null)
			return;
		
		// Only positive values become a time; a 0 saved while live, or a missing key, leaves
		// mCurrentTime null, so the screen reopens live.
		if (savedInstanceState.containsKey(PLAYBACK_TIME)) {
			long timeInterval = savedInstanceState.getLong(PLAYBACK_TIME);
			if (timeInterval > 0) {
				mCurrentTime = new Date(timeInterval);
			}
		}	
	}
	
	private void initializeView() {
		LayoutInflater layoutInflater = (LayoutInflater)
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated with no parent, then registered for touches so the activity sees touches
		// anywhere on the screen.
		View layout = layoutInflater.inflate(R.layout.activity_fullscreen_camera, null);
	
		setContentView(layout);
		layout.setOnTouchListener(this);
	}
	
	private void initializeVideo() {
		// Live video stream
		Date playbackDate = getDateParam();
		// An existing mCurrentTime, from restored state or a log selection, wins over the intent's
		// date.
		if (playbackDate != null && mCurrentTime == null) {
			// we have a playback date, use it
			mCurrentTime = playbackDate;
		}
		
		if (mCurrentTime != null) {
			Calendar cal = Calendar.getInstance();
        	cal.setTime(mCurrentTime);
        	// Passing a null dialog reuses the picker callback to start playback; the null skips
        	// the dismiss.
        	onDialogDateTimeSelected(null, cal); 
		}		
		else {
			// Start live video
			int decoding_mode = (useHardwareAcceleration()) ? 0 : 1;
			streamLiveVideo(decoding_mode);
		}
	}
	
	// read hardware acceleration setting
	// if value not found then default to true
	private boolean useHardwareAcceleration() {
		SharedPreferences prefs = null;
		// Starts false, so a failure while reading preferences, such as mContext still being null,
		// yields false rather than the preference default of true.
		boolean useHardwareAcceleration = false;
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			useHardwareAcceleration = prefs.getBoolean("pref_key_hardware_acceleration", true);
		} catch (Exception e) { }
		
		return useHardwareAcceleration;
	}

	// determine the correct height for the given width
	// based on the aspect ratio of the camera
	private void adjustCameraViewDimensions() {
		Camera camera = getCamera();
		
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		// Screen size is the bound and the camera's frame size is the source; Dimension.scaleToFit
		// produces the size applied to the view below.
		Dimension maxDimensions = new Dimension(metrics.widthPixels, metrics.heightPixels);	
		Dimension source = new Dimension(camera.getFrameWidth(), camera.getFrameHeight());

		Dimension scaledDimension = Dimension.scaleToFit(source, maxDimensions);
		
		// set the new camera view layout
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCameraView.getLayoutParams();
	    params.width = scaledDimension.width;
	    params.height = scaledDimension.height;
	    mCameraView.setLayoutParams(params);
	    
	    // save the original layout values
	    mOriginalLayout = new ViewGroup.MarginLayoutParams(params);
	}
	
	@SuppressWarnings("unused")
	private Bitmap getSnapshot(View view) {
		Bitmap b = Bitmap.createBitmap( view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		view.draw(c);
		return b;
	}
	
    @Override
    protected void onSaveInstanceState(Bundle savedState) {
    	super.onSaveInstanceState(savedState);
		// With no playback time, nothing is saved, and the screen restores as live.
		if (mCurrentTime != null) {
			// if we're in live view, then save a 0 value, otherwise save the 
			// current playback time
			savedState.putLong(PLAYBACK_TIME, mIsLive ? 0 : mCurrentTime.getTime());
		}
    }
	
	private Camera getCamera() {
		// Lazy lookup cached in mCamera; a missing or non-positive ENTERPRISE_ID leaves it null,
		// and every call then tries again.
		if (mCamera == null) {
			int cameraID = getIntent().getIntExtra("ENTERPRISE_ID", 0);
			if (cameraID > 0) {
				mCamera =  App.getDataManager().getCamera(cameraID);
			}
		}
		return mCamera;
	}
	
	private Door getDoor() {
		// Same lazy pattern for the door, keyed by DOOR_ID; null means this screen has no door
		// panel or door menu items.
		if (mDoor == null) {
			int doorID = getIntent().getIntExtra("DOOR_ID", 0);
			if (doorID > 0) {
				mDoor =  App.getDataManager().getDoor(doorID);
			}
		}
		return mDoor;
	}
	
	// get the playback date parameter passed to this activity
	private Date getDateParam() {
		Date date = null;
		// 0, the default when the extra is absent, means no date, so initializeVideo falls back to
		// live video.
		long selection = getIntent().getLongExtra("SELECTED_DATE", 0);
    	if (selection > 0) {
    		// we have a selected date passed from the previous activity
	    	date = new Date(selection);
    	} 	
    	
		return date;
	}
	 
	// adjust the layout so that we don't show the timeline unless in playback mode
	private void switchToLiveView() {
		// Already live: returning here avoids restarting the live stream.
		if (mIsLive)
			return;

		// initialize start/end animations for timeline layout
		Animation animTimelineOut = AnimationUtils.loadAnimation(this, R.anim.push_bottom_down);
		RelativeLayout timeline = (RelativeLayout) findViewById(R.id.camera_footer);
		RelativeLayout playbackbar = (RelativeLayout) findViewById(R.id.camera_footer2);

		// animate out timeline footer
		timeline.startAnimation(animTimelineOut);
		// INVISIBLE hides the footers but keeps their space in the layout.
		timeline.setVisibility(View.INVISIBLE);
		playbackbar.setVisibility(View.INVISIBLE);

		// PTZ and door controls come back as the screen first set them; presets are not loaded again.
		Camera camera = getCamera();
		mPtzControls.setVisibility((camera.isPtz() && camera.isPtzPermitted()) ? View.VISIBLE : View.GONE);
		initializeDoorControls(getDoor());
		
		// Start live video stream, and forget the playback time so a resume stays live. It is
		// forgotten after the playback thread is closed, as that thread sets it until it ends.
		int decoding_mode = (useHardwareAcceleration()) ? 0 : 1;
		streamLiveVideo(decoding_mode);	
		mCurrentTime = null;
	}
	
	// start the live stream start video camera
	private void streamLiveVideo(int decodingMode) {
		Server server = App.getDataManager().getServer(getCamera().getServerID());
		// Reads the mCamera field directly, which holds a value because the getCamera call above
		// has cached it.
		mCameraView.startLive(server.getConnection(), mCamera.getID(), decodingMode);
		mIsLive = true;
	}
	
	// datetime picker dialog selected datetime
	@Override
	public void onDialogDateTimeSelected(DialogFragment dialog, Calendar calendar) {		
		// Null when called from initializeVideo rather than from the picker.
		if (dialog != null) 
			dialog.dismiss();
	
		// initialize start/end animations for timeline layout
		Animation animTimelineIn = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
		RelativeLayout timeline = (RelativeLayout) findViewById(R.id.camera_footer);
		RelativeLayout playbackbar = (RelativeLayout) findViewById(R.id.camera_footer2);

		// animate in timeline footer
		timeline.startAnimation(animTimelineIn);
		timeline.setVisibility(View.VISIBLE);
		playbackbar.setVisibility(View.VISIBLE);
		
		// PTZ controls are hidden during playback; door controls are hidden only if they were
		// shown, so a screen without a door keeps them GONE.
		mPtzControls.setVisibility(View.INVISIBLE);
		if (mDoorControls.getVisibility() == View.VISIBLE) {
			mDoorControls.setVisibility(View.INVISIBLE);
		}
		
		Server server = App.getDataManager().getServer(getCamera().getServerID());
		mCameraView.startPlayback(server, getCamera().getID(), 0, calendar);
		// Playback starts in the playing state: the button shows pause and mIsPlaybackPaused is
		// false.
		mIsLive = false;
		mIsPlaybackPaused = false;
		mPlayButton.setImageResource(R.drawable.av_pause);

		// initialize the timeline for the selected time
		mTimeline.initTimeline(server.getConnection(), getCamera().getID(), calendar);
		// On servers older than the version checked here, the timeline is initialized but kept
		// hidden.
		if (!Utils.isAtLeastVersion(server.getVersion(), "5.5.20.4")) {
			mTimeline.setVisibility(View.INVISIBLE);
		}
	}
	
	// datetime picker dialog cancelled
	@Override
	public void onDialogCancelClick(DialogFragment dialog) {
		dialog.dismiss();
	}
	
	@Override
	public void onTimelineScroll(Calendar time) {
		// The label follows the timeline on every scroll, including scrolls the user did not
		// start.
		mTimestamp.setText(time.getTime().toLocaleString());
		// Only a drag between onTimelineScrollStart and onTimelineScrollEnd previews frames.
		if (!mIsSeeking)
			return;

		mCameraView.Playback_Peek(time);
		mTimelineMoved = true;
	}

	@Override
	public void onTimelineScrollStart() {
		mIsSeeking = true;
		mTimelineMoved = false;
	}
	
	@Override
	public void onTimelineScrollEnd() {
		mIsSeeking = false;
		App.getDataManager().getServer(getCamera().getServerID());
		
		// A touch without movement does not seek; after a seek, the UI shows a paused state, and
		// the play button resumes.
		if (mTimelineMoved) {
			mCameraView.Playback_Seek(mTimeline.getCurrentTime());
			mPlayButton.setImageResource(R.drawable.av_play);
			mIsPlaybackPaused = true;
		}
	}
	
	@Override
	public void onSurfaceCreated() {
		// listen for gestures on the camera surface for zooming and panning
		mDetector = new ScaleGestureDetector(mContext, new ScaleListener());
		initializeVideo();
	}
	
	// react to scale gesture
	private void onSurfaceScaled(float scaleFactor, float spanDiffX, float spanDiffY, float moveX, float moveY) {
		// Values outside MIN_ZOOM to MAX_ZOOM leave the layout unchanged.
		if (scaleFactor < MIN_ZOOM)
			return; // can't zoom this far
    	
    	if (scaleFactor > MAX_ZOOM)
    		return; // can't zoom this far
    	
    	ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mCameraView.getLayoutParams();
    	// Example: an original size of 1000x560 gives an aspect of 0.56; at scale 2.5 the width
    	// becomes 2500 and the height round(0.56*2500)=1400.
    	float aspect = (float) mOriginalLayout.height/mOriginalLayout.width;
    	float width = Math.round(mOriginalLayout.width * scaleFactor);
    	float height = Math.round(aspect * width);
    	layoutParams.width = (int) width;
    	layoutParams.height = (int) height;
	
    	// mScaleFactor is the clamped field, so when a pinch returns to 1x, zeroing the margins
    	// recenters the view.
    	if (mScaleFactor == 1) {
    		// reset the marginLeft and marginTop to zero
    		layoutParams.leftMargin = 0;
			layoutParams.topMargin = 0;
    	} else {
    		int offsetX = (int) moveX;
	    	// Example: with width 2000, leftMargin 300 and moveX -800, |300-800|=500 is not over
	    	// 1000, so leftMargin becomes 300+800=1100; when the sum exceeds half the width, the
	    	// margin resets to 0.
	    	if (Math.abs(layoutParams.leftMargin + offsetX) > layoutParams.width/2) {
	    		layoutParams.leftMargin = 0;	
	    	} else {
	    		layoutParams.leftMargin -= offsetX;	
	    	}
				
	    	int offsetY = (int) moveY;
			// The vertical offset follows the same rule against half the scaled height.
			if (Math.abs(layoutParams.topMargin + offsetY) > layoutParams.height/2) {
				layoutParams.topMargin = 0;
	    	} else {
	    		layoutParams.topMargin -= offsetY;	   		
	    	}
        }
    	
    	mCameraView.setLayoutParams(layoutParams);
	}
	
	// react to moving the camera surface
	private void onSurfaceMoved(float x, float y) {	
		// Moves over 100 pixels in one event are dropped, so a single large jump between events
		// does not shift the view.
		if (Math.abs(x) > 100)
			return;	// too much movement in the x direction - ignore
		
		if (Math.abs(y) > 100)
			return;	// too much movement in the y direction - ignore
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCameraView.getLayoutParams();
		
		// check to see if we've gone too far
		if (Math.abs(params.leftMargin + x) > params.width/2)
			return;

		// Margins are whole pixels, so a step of 12.6 moves the view by 13.
		params.leftMargin += Math.round(x);
			
		if (Math.abs(params.topMargin + y) > params.height/2)
			return;
		
		params.topMargin += Math.round(y);
			
		// Setting the params back requests a new layout, so the margin change is drawn.
		mCameraView.setLayoutParams(params);
	}
	
	// notify ui of new timestamp
	@Override
	public void onPlayBackUpdate(boolean isPlayTimeUpdate, Date dateTime, MediaShare.PlaybackFileListStatus fileStatus) { 
		try {
			// View updates go through sendMessageToUI and the handler rather than touching
			// mTimestamp here; only mCurrentTime is stored directly.
			if (isPlayTimeUpdate) {
				if (mTimestamp != null) {
					mCurrentTime = dateTime;
					sendMessageToUI(MESSAGE_TIMESTAMP, dateTime.toLocaleString());
				}
			} else {
				switch(fileStatus) {      			
	      			// A broken connection stops playback; other statuses are ignored, as are any
	      			// exceptions thrown in this callback.
	      			case ConnectionBroken:
	      				if (mCameraView != null)
	      					mCameraView.stopPlayback();
	      				break;
	      			default:
				}
			}
		} catch (Exception ex) {
		}
    }
	
	@Override
    public void onPlayBackNoRecordedDataOfTheSelectedDay(Calendar date) {
        // inform user there is no data for day/time
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	String message = FullscreenCameraActivity.this.getResources().getString(R.string.playback_no_video);
                Toast toast = Toast.makeText(FullscreenCameraActivity.this.mContext.getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }
        });
    }
	
	public void onPlayerClick(View view) {
		TextView speed = (TextView)findViewById(R.id.camera_playback_speed);
		
		switch(view.getId()) {    
			case R.id.ctrl_forward:
				// Playback_FastForward returns the new speed, shown as for example "2x"; fast
				// forward and rewind both count as playing.
				int fwd_speed = mCameraView.Playback_FastForward(); 
				speed.setText(String.valueOf(fwd_speed) + "x");
				mIsPlaybackPaused = false;
				mPlayButton.setImageResource(R.drawable.av_pause);
				break;
				
			case R.id.ctrl_next:
				// Stepping leaves playback paused, so the button switches to the play icon.
				mCameraView.Playback_StepForward();
				mPlayButton.setImageResource(R.drawable.av_play);
				mIsPlaybackPaused = true;
				break;
				
			case R.id.ctrl_previous:
				mCameraView.Playback_StepBack();
				mPlayButton.setImageResource(R.drawable.av_play);
				mIsPlaybackPaused = true;
				break;
					
			case R.id.ctrl_play:
				// Each tap flips between pause and play, and the speed label shows "Paused" or is
				// cleared.
				mIsPlaybackPaused = !mIsPlaybackPaused;
				if (mIsPlaybackPaused) {
					mCameraView.Playback_Pause();
					mPlayButton.setImageResource(R.drawable.av_play);
					speed.setText("Paused");
				} else {
					mCameraView.Playback_Play();
					mPlayButton.setImageResource(R.drawable.av_pause);
					speed.setText("");
				}
				break;
				
			case R.id.ctrl_rewind:
				int rwd_speed = mCameraView.Playback_FastReverse();
				speed.setText(String.valueOf(rwd_speed) + "x");
				mIsPlaybackPaused = false;
				mPlayButton.setImageResource(R.drawable.av_pause);
				break;
		}
	}
	
	// allows playbackVideo (thread) to send a message back to the ui
	// to update the timestamp textview
	private void sendMessageToUI(int messageType, String message) {
		// obtainMessage takes a pooled Message targeted at mHandler, which
		// initializeMessageHandling creates in onCreate.
		Message m = mHandler.obtainMessage();
		Bundle b = new Bundle();	
		b.putInt(MESSAGE_TYPE, messageType);
		b.putString(MESSAGE, message);
		m.setData(b);
		mHandler.sendMessage(m);
	}
	   
    // scaling zooming listener
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * Focus of the previous scale event, used to work out how far the pinch center moved.
		 */
		private float mFocusX = 0;
		private float mFocusY = 0;
		private float mSpanXDiff = 0;
		private float mSpanYDiff = 0;
		private float mMoveX = 0;
		private float mMoveY = 0;
		private float mCenterX = 0;
		
    	@Override
    	public boolean onScaleBegin(ScaleGestureDetector detector) {
    		mFocusX = detector.getFocusX();
    		mFocusY = detector.getFocusY();
    		return true;
    	}
    	
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	// Scale steps multiply: 1.0 then a 1.5 step gives 1.5, then a 0.5 step gives 0.75,
        	// which is clamped up to 1.
        	mScaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
        	mScaleFactor = Math.max(MIN_ZOOM, Math.min(mScaleFactor, MAX_ZOOM));
        	
        	// get span xy difference and advance xy
        	mSpanXDiff = detector.getCurrentSpanX() - detector.getPreviousSpanX();
        	mSpanYDiff = detector.getCurrentSpanY() - detector.getPreviousSpanY();
        	// Previous focus minus current focus: fingers moving right by 20 px give mMoveX = -20.
        	mMoveX = mFocusX - detector.getFocusX();
        	mMoveY = mFocusY - detector.getFocusY();
        	mFocusX = detector.getFocusX();
        	mFocusY = detector.getFocusY();
   
        	// The span differences are passed along, but onSurfaceScaled sizes the view from the
        	// scale factor and sets offsets from the move.
        	onSurfaceScaled(mScaleFactor, mSpanXDiff, mSpanYDiff, mMoveX, mMoveY);
        	return true;
        }
        
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
    
    private void showDoorActionDialog(Door door) {
    	if (door == null) {
    		return;
    	}
    	
    	// The tapped index, 0 to 3 in this list's order, is sent unchanged as the door action
    	// code.
    	String[] items = new String[] { "Unlock", "Schedule", "Admit", "Lock" };
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Door Actions");			
		builder.setItems(items,  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		    	// Uses the cached mDoor field, the same object getDoor returned to the caller.
		    	Server server = App.getDataManager().getServer(mDoor.getServerID());
		    	DoorActionTask task = new DoorActionTask(server.getConnection(), mDoor, which);
		        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);  
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    private void initializeDoorStateUpdates() {
    	Door door = getDoor();
    	if (door == null) {
    		return;
    	}
    	
    	if (mUpdateDoorTask != null) {
        	// A task that is still running is kept, so two pollers do not run at once; a finished
        	// or cancelled task is replaced.
        	if (mUpdateDoorTask.getStatus().equals(AsyncTask.Status.RUNNING))
        		return;
    	}
    	
    	// Failures to look up the server or start the task are swallowed, leaving the door state
    	// label unchanged.
    	try {
    		Server server = App.getDataManager().getServer(door.getServerID());
	    	mUpdateDoorTask = new UpdateDoorStateTask(server.getConnection(), door);
	    	mUpdateDoorTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );  
    	} catch (Exception ex) {}
    }
    
    private void cancelDoorStateUpdates() {
    	// cancel(true) interrupts the poller's sleep; the loop catches the interrupt and exits on
    	// its isCancelled check.
    	if (mUpdateDoorTask != null)
    		mUpdateDoorTask.cancel(true);
    }
    
    private void showPresetsDialog(ArrayList<EnterpriseObject> presets) {
    	// Until LoadPresetsTask succeeds, the list is empty and the dialog shows no items.
    	String[] items = new String[presets.size()];
    	for (int index = 0; index < presets.size(); index++) {
    		items[index] = presets.get(index).getName();
    	}
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Presets");			
		builder.setItems(items,  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog index maps into mCameraPresets, the list the items were built from.
				EnterpriseObject preset = mCameraPresets.get(which);
				GoToPresetTask task = new GoToPresetTask(getCamera().getID(), preset.getID(), preset.getName());
				task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );  
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
    }
    
	private void showPlaybackDialog() {
		Server server = App.getDataManager().getServer(getCamera().getServerID());
		// A server below App.MIN_VERSION gets a message instead of the picker.
		if (!Utils.isAtLeastVersion(server.getVersion(), App.MIN_VERSION)) {
    		Utils.MessageBox(mContext, "Server Update Required", "This app requires Video Insight server version " + 
					"5.5.14.1" + " or higher in order to view recorded video.", null);
		}
		else {
			DateTimePickerDialogFragment dialog = new DateTimePickerDialogFragment();
			// An existing playback time preselects the picker through the "Date" argument.
			if (mCurrentTime != null) {
				Bundle bundle = new Bundle();
				bundle.putLong("Date", mCurrentTime.getTime());
				dialog.setArguments(bundle);
			}
			
			// Not cancelable, so the dialog closes only through its select or cancel callbacks,
			// and both dismiss it.
			dialog.setCancelable(false);
			dialog.show(getFragmentManager() , "DateTimePickerDialogFragment");
		} 
    }
	
	// timeout the action bar after the passed in amount of seconds
	private void setActionBarTimeout(int timeout) {
		if (!getActionBar().isShowing()) {
			getActionBar().show();
		}
			
		if (mHideActionBarTask == null) {
			// start timer
			mHideActionBarTask = new HideActionBarTask(timeout);
			mHideActionBarTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );  
		} else {
			// reset timer
			mHideActionBarTask.resetTimer(timeout);
		}
	}
	
	private class HideActionBarTask extends AsyncTask<Void, Void, Boolean> {			
		/**
		 * Seconds left; atomic because resetTimer runs on the UI thread while doInBackground
		 * decrements the count on a worker thread.
		 */
		private AtomicInteger mIdleTimer;
		public HideActionBarTask(int timeout) {
			mIdleTimer = new AtomicInteger(timeout); 
		}
		
		@Override
	    protected Boolean doInBackground(Void... params) {
	    	boolean timerCompleted = false;
	        // Example with timeout 7: the first decrement gives 6, then six one-second sleeps
	        // bring it to 0, so the bar hides after about 6 seconds; a resetTimer(7) midway sets
	        // the count back and the wait restarts.
	        int seconds = mIdleTimer.decrementAndGet();
	        
	        try {
		        while(seconds > 0) {
		        	Thread.sleep(1000);
		        	seconds = mIdleTimer.decrementAndGet();
		        }
		        
		        // An interrupt skips this, so the result is false and the bar stays shown.
		        timerCompleted = true;
	        } catch(InterruptedException ex) {
	        	
	        }
	        
	        return timerCompleted;
	    }

		@Override
		protected void onPostExecute(Boolean timerCompleted) {
			if (timerCompleted) {
				getActionBar().hide();
			}
			
			// Clearing the field lets the next setActionBarTimeout start a fresh task.
			mHideActionBarTask = null;
		}
		
		public void resetTimer(int timeout) {
			mIdleTimer.set(timeout);
		}			
	}
	
	// query for the camera presets
	private class LoadPresetsTask  extends AsyncTask<Void, Void, NetworkResponse> {
		private final int mCameraID;
		private final ServerConnection mConnection;

		public LoadPresetsTask(ServerConnection connection, int cameraID) {
			mConnection = connection;
			mCameraID = cameraID;
		}
		
		@Override
		protected NetworkResponse doInBackground(Void... params) {	
			// The camera id, with zero numeric and empty string arguments, forms the preset query.
			CommandChannelCommand request =  new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH,
																	   CommandChannelCommand.CMD_CODE_GET_PRESETS, 
																	   mConnection, mCameraID,
																	   0, 0, "", "", "");
			
			return NetworkIO.send(request, mConnection.getCommandSocketAddress());
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			try { 
				// A null or non-data response leaves the preset list as it was; the exception from
				// a null is swallowed.
				if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
					// handle camera presets
					mCameraPresets = response.getCameraPresets();
				}
			} 
			catch (Exception ex) { 
			
			}
		}
	}
	
	// task to move a ptz camera to the specified preset
	private class GoToPresetTask extends AsyncTask<Void, Void, NetworkResponse>  {
		private final int PTZ_SPEED = 50;
		private final String PTZ_COMMAND = "RecallPreset";
		private final int mCameraID;
			
		private final String mPresetID;
		private final String mPresetName;
				
		public GoToPresetTask(int cameraID, int presetID, String presetName) {
			mCameraID = cameraID;
			// The preset id travels as text in the command's string arguments, with the preset
			// name alongside.
			mPresetID = String.valueOf(presetID);
			mPresetName = presetName;
		}
		
		@Override
	    protected NetworkResponse doInBackground(Void... arg0) {
	        Camera camera = App.getDataManager().getCamera(mCameraID);
			Server server = App.getDataManager().getServer(camera.getServerID());
			ServerConnection connection = server.getConnection();	
			// The address is built here from the connection's address and command port, rather
			// than from getCommandSocketAddress as the other tasks do.
			InetSocketAddress saddr = new InetSocketAddress(connection.getAddress(), connection.getCommandPort());
			
			CommandChannelCommand cmd = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH,
					CommandChannelCommand.CMD_CODE_PTZ_OPERATION, server.getConnection(), mCameraID, PTZ_SPEED, 0, PTZ_COMMAND, mPresetID, mPresetName);
			
			return NetworkIO.send(cmd, saddr);
		}
		
		@Override
		protected void onPostExecute(NetworkResponse result) {
	        try {
	        	// The result code is read but not acted on.
	        	result.getResultCode();
	        }
	        catch (Exception ex) { }	
	    }
	}
	
	// query once a second for the door state
	private class UpdateDoorStateTask extends AsyncTask<Void, DoorState, Void> {
		private final ServerConnection mConnection;
		private final Door mDoor;
		
		public UpdateDoorStateTask(ServerConnection connection, Door door) {
			mConnection = connection;
			mDoor = door;
		}
		
		@Override
	    protected Void doInBackground(Void... arg0) {
	        // The loop ends only once the task is cancelled; each pass sleeps one second first, so
	        // the first state arrives about a second after the start.
	        while (!isCancelled()) {
	        	try {
	        		// query and publish progress every second
	        		Thread.sleep(1000);
	        		CommandChannelCommand request =  new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH,
	        																   CommandChannelCommand.CMD_CODE_GET_DOOR_STATE_BY_ID, 
	        																   mConnection, mDoor.getID(),
	        																   0, 0, "", "", "");
	        		
	        		NetworkResponse response = NetworkIO.send(request, mConnection.getCommandSocketAddress());
	        		if (response.getResultCode() == NetworkResponse.RESPONSE_DATA) {
	        			publishProgress(response.getDoorState());
	        		} else {
	        			// Any non-data response publishes an all -1 state, which onProgressUpdate
	        			// renders as an empty label.
	        			publishProgress(new DoorState(-1, -1, -1));
	        		}		        		
	        	} catch (InterruptedException e) { }
	        }
	 
	        return null;
	    }
	 
	    @Override
	    protected void onProgressUpdate(DoorState... values) {
	        if (values == null)
	        	return;
	        
	        DoorState state = values[0];
	        // Example: open and locked gives "Open / Locked", and closed and unlocked gives
	        // "Closed, Unlocked"; an unknown lock state (-1) blanks the text even if the open
	        // state is known, and an unknown open state with a known lock shows just "Locked" or
	        // "Unlocked".
	        String state_text = (state.getOpenState() == -1) ? "" : state.isOpen() ? "Open / " : "Closed, ";
	        state_text = (state.getLockState() == -1) ? "" : state_text + (state.isLocked() ? "Locked" : "Unlocked");
        	mDoorStateView.setText(state_text);
	    }
	 
	    @Override
	    protected void onPostExecute(Void result) {
	       
	    }
	}

	// fire and forget, the result is ignored
	private class DoorActionTask extends AsyncTask<Void,  Void, NetworkResponse> {
		private final ServerConnection mConnection;
		private final Door mDoor;
		private final int mDoorAction;
			
		public DoorActionTask(ServerConnection connection, Door door, int doorAction) {
			mConnection = connection;
			mDoor = door;
			mDoorAction = doorAction;
		}
		
		@Override
	    protected NetworkResponse doInBackground(Void... voids) {
			// The dialog index goes in the first numeric argument as the requested door state,
			// with the door's id as the target.
			CommandChannelCommand request = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH,
																	  CommandChannelCommand.CMD_CODE_SET_DOOR_STATE_BY_ID,
																	  mConnection, mDoor.getID(), mDoorAction, 0, "", "", "");	
	        
			return NetworkIO.send(request, mConnection.getCommandSocketAddress());
		}
		
		@Override
		protected void onPostExecute(NetworkResponse response) {
	        try {
	        	response.getResultCode();
	        }
	        catch (Exception ex) { }	
			
		}
	}
}
