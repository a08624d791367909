package com.qualevan.vimobileplus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.data.TimelineInfo;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TimelineView draws hour markers and the recorded timeline of a camera around the current time.
 * The center indicator marks the current time; the timeline can be scrolled and zoomed.
 */
public class TimelineView extends View {

  private static final int BG_COLOR_EVEN = Color.parseColor("#E0E0E0");
  private static final int BG_COLOR_ODD = Color.parseColor("#C0C0C0");

  /**
   * Multiplied by mScale (pixels per minute) it gives mPixelsPerHour, e.g. 2 × 60 = 120 px at the
   * default scale.
   */
  private static final int MINUTES_PER_HOUR = 60;
  private static final float DEFAULT_SCALE = (float) 2.0;
  private static final float MAX_SCALE = (float) 5.0;

  private final String RECORDING_WITH_MOTION_COLOR = "#FFA500";
  private static final int INDICATOR_WIDTH = 3;

  private static final int HOUR_FONT_SIZE = 16;
  private static final int HOUR_MARKER_BG_HEIGHT = 20;

  /**
   * Null until initTimeline runs, and onDraw reads it without a check, so initTimeline must be
   * called before the first draw. It is the caller's own Calendar, not a copy.
   */
  private Calendar mCurrentDay; // the time shown at the center indicator
  private ServerConnection mServerConnection;
  private int mCameraID;

  private final Paint mLabelPainter = new Paint();
  private final Paint mHourBackgroundPainter = new Paint();
  private final Paint mTimelinePainter = new Paint();
  private final Paint mIndicatorPainter = new Paint();
  /**
   * Kept between DEFAULT_SCALE and MAX_SCALE by onScale, so the view cannot zoom out past the
   * default; one day is 1440 × mScale px wide, e.g. 2880 px at 2.0.
   */
  private float mScale = DEFAULT_SCALE; // pixels per minute
  /**
   * Must be recomputed whenever mScale changes, as onScale does.
   */
  private float mPixelsPerHour = mScale * MINUTES_PER_HOUR;
  private float mDensity = 1;
  private final Bitmap mIndicator;
  private boolean mIsScrolling = false; // indicates if the timeline is being scrolled manually

  /**
   * Keyed by day of year only, so every lookup must map neighbouring days the same way, through
   * dayOfYear (day 1 goes back to 365 or, after a leap year, 366).
   */
  private ConcurrentHashMap<Integer, TimelineInfo> mTimelineInfoCache =
      new ConcurrentHashMap<Integer, TimelineInfo>();

  private int mControlWidthInPixels;
  private int mControlHeightInPixels;
  private int mControlCenterX;
  private int mControlCenterY;
  private int mFontSize;

  public TimelineView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
    mGestureDetector = new GestureDetector(context, mSimpleOnGestureListener);
    mIndicator = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_indicator);

    // make sure that the context of the activity implements TimelineViewListener
    Activity owner = (Activity) context;
    try {
      mListener = (TimelineViewListener) owner;
    } catch (ClassCastException e) {
      throw new ClassCastException(owner.toString() + " must implement TimelineViewListener");
    }

    // compute the font size based on display density
    mDensity = this.getResources().getDisplayMetrics().density;
    // 10 dp in pixels, e.g. density 2.0 gives 20 px.
    mFontSize = Math.round(mDensity * 10.0f);
  }

  public TimelineView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TimelineView(Context context) {
    this(context, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.view.View#onDraw(android.graphics.Canvas)
   */
  @Override
  protected void onDraw(Canvas canvas) {
    //
    // 1. Draw the hour markers
    //
    final String[] hours = Utils.getLocalizedHourArray(getContext());
    int currentHour = mCurrentDay.get(Calendar.HOUR_OF_DAY);
    int currentMin = mCurrentDay.get(Calendar.MINUTE);
    // X where the current hour starts, e.g. center 200, minute 30, scale 2 gives 140.
    float hourStartX = mControlCenterX + (-currentMin * mScale);
    // walk back from the current hour until the left edge of the view is reached
    int i = currentHour;
    boolean needPreviousDay = false;
    // Steps back at least one hour and stops once a cell starts at or left of x = 0; i is then
    // that cell's hour.
    do {
      i--;
      if (i < 0) {
        i = 23;
        needPreviousDay = true;
      }
      hourStartX -= mPixelsPerHour;
    } while (hourStartX > 0);

    // draw the hour markers from left to right
    boolean needNextDay = false;
    for (; hourStartX < mControlWidthInPixels; hourStartX += mPixelsPerHour) {
      mHourBackgroundPainter.setColor((i % 2 == 0) ? BG_COLOR_EVEN : BG_COLOR_ODD);
      // The stroke is centered on y = 0, so only its lower half (mFontSize + 3 px, from the width
      // set in initTimeline) shows as the hour band.
      canvas.drawLine(hourStartX, 0, hourStartX + mPixelsPerHour, 0, mHourBackgroundPainter);
      // The baseline at mFontSize keeps the label inside the visible half of the band.
      canvas.drawText(hours[i], hourStartX, mFontSize, mLabelPainter);
      i++;
      if (i > 23) {
        // wrapping past midnight only reaches the next day if the previous day was not shown
        if (!needPreviousDay) {
          needNextDay = true;
        }
        i = 0;
      }
    }

    //
    // 2. Draw the recording timeline
    //
    int currentDayOfYear = mCurrentDay.get(Calendar.DAY_OF_YEAR);
    TimelineInfo info = mTimelineInfoCache.get(currentDayOfYear);
    // Minutes since midnight; left is the x of this day's midnight, e.g. 10:30 gives 630, and with
    // scale 2 and center 200, left = -1060.
    int totalMinSoFar = currentHour * MINUTES_PER_HOUR + currentMin;
    int left = (int) (mControlCenterX - (totalMinSoFar * mScale));
    // The whole day's bitmap is stretched over 1440 × mScale px and drawn 12 px tall from the
    // vertical center.
    final Rect target = new Rect(left, mControlCenterY, (int) (mScale * 1440 + left),
        mControlCenterY + 12);
    if (info != null) {
      canvas.drawBitmap(info.getBitmap(), null, target, mTimelinePainter);
    }
    float widthOfOneDay = mScale * 1440;
    if (needPreviousDay) {
      // Must match the day-of-year wrap used in onScroll, or the neighbour is never found.
      int yesterday = dayOfYear(mCurrentDay, -1);
      info = mTimelineInfoCache.get(yesterday);
      if (info != null) {
        Rect rect =
            new Rect((int) (target.left - widthOfOneDay), target.top, target.left,
                target.bottom);
        canvas.drawBitmap(info.getBitmap(), null, rect, mTimelinePainter);
      }
    }

    if (needNextDay) {
      int tomorrow = dayOfYear(mCurrentDay, 1);
      info = mTimelineInfoCache.get(tomorrow);
      if (info != null) {
        Rect rect =
            new Rect(target.right, target.top, (int) (target.right + widthOfOneDay),
                target.bottom);
        canvas.drawBitmap(info.getBitmap(), null, rect, mTimelinePainter);
      }
    }

    //
    // 3. Draw the center indicator
    //
    canvas.drawLine(mControlCenterX, 0, mControlCenterX, mControlHeightInPixels, mIndicatorPainter);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (changed) {
      mControlWidthInPixels = right - left;
      mControlHeightInPixels = bottom - top;

      mControlCenterX = Math.round(mControlWidthInPixels / 2);
      mControlCenterY = Math.round(mControlHeightInPixels / 2);
    }
  }

  //
  // public memebr functions
  //

  /**
   * Sync the timeline based on the given time.
   * 
   * @param time A Date object, this class will not modify it
   */
  public void syncTimeline(Date time) {
    // While the user drags, outside time updates are ignored so the timeline does not jump back.
    if (!mIsScrolling) {
      mCurrentDay.setTime(time);
      this.invalidate();
    }
  }

  /**
   * Returns the live Calendar; changing it moves the timeline.
   */
  public Calendar getCurrentTime() {
    return mCurrentDay;
  }

  public void initTimeline(ServerConnection serverConnection, int cameraID, Calendar startingCal) {
    mServerConnection = serverConnection;
    mCameraID = cameraID;
    mCurrentDay = startingCal;
    mLabelPainter.setColor(Color.BLACK);
    mLabelPainter.setTextSize(mFontSize);
    // Twice the visible band height, because half the stroke lies above the view.
    mHourBackgroundPainter.setStrokeWidth(2 * mFontSize + 3 * 2);
    mHourBackgroundPainter.setAntiAlias(false);
    mHourBackgroundPainter.setFilterBitmap(false);
    mIndicatorPainter.setColor(Color.parseColor(RECORDING_WITH_MOTION_COLOR));
    mIndicatorPainter.setStrokeWidth(INDICATOR_WIDTH);

    // load the current day and its neighbours
    loadTimeline(serverConnection, cameraID, mCurrentDay);
    Calendar yesterday = (Calendar) mCurrentDay.clone();
    yesterday.add(Calendar.DAY_OF_MONTH, -1);
    loadTimeline(serverConnection, cameraID, yesterday);

    Calendar tomorrow = (Calendar) mCurrentDay.clone();
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    loadTimeline(serverConnection, cameraID, tomorrow);
    this.invalidate();
  }

  public void loadTimeline(ServerConnection serverConnection, int cameraID, Calendar day) {
    Integer key = day.get(Calendar.DAY_OF_YEAR);

    // Runs on the UI thread. The all-zero placeholder both draws an empty day while loading and
    // stops a second task for the same key.
    if (mTimelineInfoCache.containsKey(key)) {
      // info has been loaded, skip
      return;
    } else {
      // put an empty object to avoid re-loading
      TimelineInfo emptyInfoAsPlaceholder = new TimelineInfo(mCameraID, day, new int[1440]);
      mTimelineInfoCache.putIfAbsent(key, emptyInfoAsPlaceholder);
    }
    // The thread pool lets the three loads from initTimeline run in parallel instead of one after
    // another.
    new LoadTimelineInfoTask(serverConnection, cameraID, day).executeOnExecutor(
        AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }

  //
  // event listener and handlers
  //
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only DOWN and UP toggle mIsScrolling; syncTimeline is blocked in between.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        mIsScrolling = true;
        mListener.onTimelineScrollStart();
        break;
      case MotionEvent.ACTION_UP:
        mIsScrolling = false;
        mListener.onTimelineScrollEnd();
        break;
      default:
        break;
    }
    boolean retVal = mScaleGestureDetector.onTouchEvent(event);
    // The call comes before || so the gesture detector sees every event even when the scale
    // detector already consumed it.
    retVal = mGestureDetector.onTouchEvent(event) || retVal;
    return retVal || super.onTouchEvent(event);
  }

  /**
   * These interfaces provide a slot to inform the parent activity about scrolling of the timeline
   * 
   */
  public interface TimelineViewListener {
    public abstract void onTimelineScrollStart();

    public abstract void onTimelineScroll(Calendar newCenterTime);

    public abstract void onTimelineScrollEnd();
  }

  TimelineViewListener mListener;

  //
  // private member functions
  //
  private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener =
      new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
          mScale *= detector.getScaleFactor();
          // Don't let the object get too small or too large.
          mScale = Math.max(DEFAULT_SCALE, Math.min(mScale, MAX_SCALE));
          mPixelsPerHour = mScale * MINUTES_PER_HOUR;
          invalidate();
          return true;
        }
      };

  private ScaleGestureDetector mScaleGestureDetector;

  GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener =
      new GestureDetector.SimpleOnGestureListener() {
        private final int SWIPE_MIN_DISTANCE = 120;
        private final int SWIPE_THRESHOLD_VELOCITY = 200;

        /**
         * A positive distanceX moves the center time forward, a negative distanceX moves it
         * backward.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
          // Converts pixels to minutes. The int cast drops fractions, e.g. scale 2 and distanceX
          // 1.5 gives 0 minutes. Positive distanceX moves time forward.
          distanceX = distanceX / mScale;
          mCurrentDay.add(Calendar.MINUTE, (int) distanceX);
          int yesterday = dayOfYear(mCurrentDay, -1);
          int tomorrow = dayOfYear(mCurrentDay, 1);
          // Preloads neighbours as the center crosses into another day.
          if (!mTimelineInfoCache.containsKey(yesterday)) {
            // load yesterday
            Calendar yesterdayCal = (Calendar) mCurrentDay.clone();
            yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);
            loadTimeline(mServerConnection, mCameraID, yesterdayCal);
          }
          if (!mTimelineInfoCache.containsKey(tomorrow)) {
            // load tomorrow
            Calendar tomorrowCal = (Calendar) mCurrentDay.clone();
            tomorrowCal.add(Calendar.DAY_OF_MONTH, 1);
            loadTimeline(mServerConnection, mCameraID, tomorrowCal);
          }
          invalidate();
          // Passes the live Calendar, not a copy.
          mListener.onTimelineScroll(mCurrentDay);
          return true;
        }
      };

  private GestureDetector mGestureDetector;

  /** Cache key of the day offset days from the given one, across month and year ends. */
  private static int dayOfYear(Calendar day, int offset) {
    Calendar neighbour = (Calendar) day.clone();
    neighbour.add(Calendar.DAY_OF_MONTH, offset);
    return neighbour.get(Calendar.DAY_OF_YEAR);
  }

  private class LoadTimelineInfoTask extends AsyncTask<Void, Void, TimelineInfo> {

    public static final String TIMELINE_CACHE = "TIMELINE_CACHE";

    private final ServerConnection mConnection;
    private final int mCameraID;
    private final Calendar mCalendar;

    public LoadTimelineInfoTask(ServerConnection serverConnection, int cameraID, Calendar day) {
      mConnection = serverConnection;
      mCameraID = cameraID;
      // A copy, as the live Calendar moves while the day loads.
      mCalendar = (Calendar) day.clone();
    }

    @Override
    protected TimelineInfo doInBackground(Void... params) {
      // One byte per minute of the day.
      int daySpan = 1440; // 1440 mins in one day
      int[] ticks = new int[daySpan];
      // Calendar.MONTH is zero-based, hence + 1.
      String date =
          String.valueOf(mCalendar.get(Calendar.MONTH) + 1) + "/"
              + String.valueOf(mCalendar.get(Calendar.DATE)) + "/"
              + String.valueOf(mCalendar.get(Calendar.YEAR)) + " 00:00:00 AM";
      Socket socket = new Socket();
      try {
        InetSocketAddress socketAddress =
            new InetSocketAddress(mConnection.getAddress(), mConnection.getCommandPort());
        CommandChannelCommand command =
            new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GetOneDayTimeLineInfo, mConnection, mCameraID, 0, 0, date, "", "");
        // Connect timeout in milliseconds.
        socket.connect(socketAddress, 5000);
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        DataInputStream input = new DataInputStream(socket.getInputStream());
        String soapEnvelope = command.getSoapEnvelope();
        if (soapEnvelope != null) {
          // Frame: 1 type byte, a 4-byte length that counts the 5 header bytes, then the body;
          // e.g. a 100-character envelope gives 105.
          ByteBuffer buffer = ByteBuffer.allocate(5 + soapEnvelope.length());
          int messageType = 7;
          buffer.put((byte) messageType);
          buffer.putInt(Utils.bigToLittleEndian(5 + soapEnvelope.length()));
          buffer.put(soapEnvelope.getBytes("UTF-8"));
          output.write(buffer.array());
        }
        byte[] buffer = new byte[4096];
        int bytesRead = 0;
        int totalBytes = 0;
        if (socket.isConnected()) {
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          // Stops at end of stream or once at least 1440 bytes arrived; only the first 1440 are
          // used.
          while (true) {
            bytesRead = input.read(buffer, 0, 4096);
            if (bytesRead > 0) {
              os.write(buffer, 0, bytesRead);
              totalBytes += bytesRead;
              if (totalBytes >= daySpan) {
                break;
              }
            }
            if (bytesRead <= 0) {
              break;
            }
          }
          os.flush();
          if (totalBytes > 0) {
            byte[] result = os.toByteArray();
            for (int i = 0; i < result.length && i < ticks.length; i++) {
              // Bytes are signed, so values above 127 become negative ints.
              ticks[i] = result[i];
            }
          }
          os.close();
        }
        output.close();
        input.close();
        if (socket.isConnected())
          socket.close();
      } catch (Exception e) {
        // On failure the connection is closed and no result is kept, so the day loads again.
        try {
          socket.close();
        } catch (IOException closeFailure) {
        }
        return null;
      }
      return new TimelineInfo(mCameraID, mCalendar, ticks);
    }

    @Override
    protected void onPostExecute(TimelineInfo result) {
      Integer key = mCalendar.get(Calendar.DAY_OF_YEAR);
      // A failed load drops its placeholder, so the day is requested again when next needed.
      if (result == null) {
        mTimelineInfoCache.remove(key);
        return;
      }
      // replace only updates an existing key, which loadTimeline always creates first.
      mTimelineInfoCache.replace(key, result);
      invalidate();
    }
  }
}
