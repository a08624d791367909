package com.qualevan.vimobileplus.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Calendar;

/**
 * Timeline information of a camera.
 * 
 */
public class TimelineInfo {
	/**
	 * The camera ID is 0 for all recording.
	 */
	private final int mCameraID;		// Camera ID this pertains to
	private final int[] mTicks;			// Tick marks inside the image
	private final Calendar mCalendar;	// Day the timeline starts on
	private final Bitmap mBitmap;		// Bitmap representing the timeline event

	public final int NO_RECORDING = 0;				// Recording type - no action, no motion
	public final int RECORDING_NO_MOTION = 1;		// Recording type - recording, no motion
	public final int RECORDED_WITH_MOTION = 2;		// Recording type - recorded video, with motion

	private final String RECORDING_WITH_MOTION_COLOR = "#FFA500"; // Orange color
	private final String RECORDING_NO_MOTION_COLOR = "#005AFF"; // Blue color
	private final int LINE_THICKNESS = 8;			// Line thickness for the timeline
	
	/**
	 * Constructor
	 * 
	 * @param cameraID
	 * 		CameraID for the timeline information. Set to 0 to indicate all recording
	 * @param fromTime
	 * 		Time which this information started at. The recorded information
	 * 		will start from this date going forward.
	 * @param ticks
	 * 		Integer array of ticks for the day
	 */
	public TimelineInfo(int cameraID, Calendar fromTime, int[] ticks){
		mCameraID = cameraID;
		mCalendar = fromTime;
		// Without ticks, 24*60 = 1440 zero entries are used, so every slot reads as NO_RECORDING.
		if (ticks == null){
			mTicks = new int[24*60];
		} else {
			// The caller's array is kept as is, not copied. Later changes to it do not reach the
			// bitmap, which is drawn once below.
			mTicks = ticks;
		}
		
		// Create timeline bitmap after populating data
		mBitmap = createTimeline();
	}
	
	/**
	 * 
	 * @return Returns the camera ID the timeline is for
	 */
	public int getCameraID(){
		return mCameraID;
	}
	
	/**
	 * 
	 * @return Returns the calendar date and time of when the timeline
	 * started recording.
	 */
	public Calendar getCalendar(){
		return mCalendar;
	}
	
	/**
	 * 
	 * @return Returns the tick array of all recorded date
	 */
	public int[] getTicks(){
		return mTicks;
	}
	
	/**
	 * 
	 * @param tick
	 * 		Tick to retrieve state of recording
	 * @return returns the tick for the given sample
	 */
	public int getTick(int tick){
		// Indexes past the end return 0 (NO_RECORDING). A negative index throws
		// ArrayIndexOutOfBoundsException.
		if (tick > mTicks.length-1){
			return NO_RECORDING;
		} else {
			return mTicks[tick];
		}
	}
	
	/**
	 * Create the timeline for the tick data.
	 */
	private Bitmap createTimeline() {
		Bitmap bmp;

		Paint motionPaint = new Paint();
		Paint noMotionPaint = new Paint();
		
		motionPaint.setColor(Color.parseColor(RECORDING_WITH_MOTION_COLOR));
		motionPaint.setStrokeWidth(LINE_THICKNESS);

		noMotionPaint.setColor(Color.parseColor(RECORDING_NO_MOTION_COLOR));
		noMotionPaint.setStrokeWidth(LINE_THICKNESS);

		// Create bitmap space
		bmp = Bitmap.createBitmap(24*60, LINE_THICKNESS, Bitmap.Config.ARGB_8888);	
		Canvas canvas = new Canvas(bmp); 

		for (int i=0; i<mTicks.length; i++){
			if (mTicks[i] == RECORDING_NO_MOTION){
				canvas.drawLine(i, 0, i+1, 0, noMotionPaint);
			}
		}

		// Put motion above the recording to get marked on the top of the timeline
		for (int i=0; i<mTicks.length; i++){
			if (mTicks[i] == RECORDED_WITH_MOTION){
				canvas.drawLine(i, 0, i+1, 0, motionPaint);
			}
		}
		return bmp;
	}
	
	public Bitmap getBitmap(){
		return mBitmap;
	}
}
