/*
 * Holds one alarm log record as immutable values and exposes it through the LogItem interface for
 * list display. The constructor normalises the raw start-time text, then derives a display title
 * from it by parsing it with a millisecond pattern and reformatting it without milliseconds. When
 * parsing fails, the title falls back to the raw text. getDescription turns the duration in
 * seconds into a readable seconds, minutes or hours string.
 */
package com.qualevan.vimobileplus.data;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmLogItem implements LogItem {
	private final int mLogID;
	private final int mLogTypeID;
	private final int mFileID;
	private final int mCameraID;
	private final Date mDate;
	private final String mStartTime;
	/**
	 * Derived from mStartTime by formatTitle during construction, not passed in.
	 */
	private final String mCustomTitle; 
	private final int mStartFrame;
	private final int mFrameCount;
	private final int mDuration;    // Duration of alarm in seconds
	private final String mZoneName;
	private final int mTriggered;
	private final int mZoneType;
	private final String mZoneIDs;

	public AlarmLogItem(int logID, int logTypeID, int fileID, int cameraID, Date date, String startTime, int startFrame,
			int frameCount, int duration, String zoneName, int triggered, int zoneType, String zoneIDs) {
		mLogID = logID;
		mLogTypeID = logTypeID;
		mFileID = fileID;
		mCameraID = cameraID;
		mDate = date;
		// Collapses each pair of spaces in the raw text to one; startTime must not be null because
		// replace is called on it. This assignment has to stay before the formatTitle call, which
		// reads mStartTime.
		mStartTime = startTime.replace("  ", " ");
		mCustomTitle = formatTitle();
		mStartFrame = startFrame;
		mFrameCount = frameCount;
		mDuration = duration;
		mZoneName = zoneName;
		mTriggered = triggered;
		mZoneType = zoneType;
		mZoneIDs = zoneIDs;
	}
	
	public int getLogTypeID() {
		return mLogTypeID;
	}
	
	public int getFileID() {
		return mFileID;
	}
	
	public int getCameraID() {
		return mCameraID;
	}
	
	public String getStartTime() {
		return mStartTime;
	}
	
	public int getStartFrame() {
		return mStartFrame;
	}
	
	public int getFrameCount() {
		// Negative stored frame counts are reported as zero.
		return Math.max(0, mFrameCount);
	}
	
	public int getDuration() {
		return mDuration;
	}
	
	public String getZoneName() {
		return mZoneName;
	}
	
	public int getTriggered() {
		return mTriggered;
	}
	
	public int getZoneType() {
		return mZoneType;
	}
	
	public String getZoneIDs() {
		return mZoneIDs;
	}

	@Override
	public int getID() {
		return mLogID;
	}

	@Override
	public Date getDate() {
		return mDate;
	}

	@Override
	public String getTitle() {
		// The list title is the normalised raw start time with milliseconds included;
		// getCustomTitle gives the reformatted version.
		return mStartTime;
	}

	public String getCustomTitle() {
		return mCustomTitle;
	}

	@Override
	public String getDescription() {
		final double secondsPerMinute = 60.0;
		final double secondsPerHour = secondsPerMinute * 60;
		final double onehour = 1.0;
		String desc = "";
		// Worked cases: 45 gives "45 seconds", 90 gives 90 / 60 = 1.5 and "1.5 minutes", and 7200
		// gives 7200 / 3600 = 2.0 and "2.0 hours". DecimalFormat uses the default locale's decimal
		// separator.
		if (mDuration < secondsPerMinute) {
			desc = String.valueOf(mDuration) + " seconds";
		} else if ((double)mDuration / secondsPerMinute < secondsPerMinute) {
			final DecimalFormat df = new DecimalFormat("##.0");
			desc = df.format((double)mDuration / secondsPerMinute) + " minutes";
		} else if ((double)mDuration / secondsPerHour >= onehour) {
			final DecimalFormat df = new DecimalFormat("##.0");
			desc = df.format((double)mDuration / secondsPerHour) + " hours";
		}

		return desc;
	}

	@Override
	public String getLogTime() {
		return mStartTime;
	}
	
	/**
	 * Reformat string for use in event list. Input string has millseconds,
	 * output does not.
	 */
	private String formatTitle() {
		final String inputFormatString = "MMM d yyyy h:mm:ss:SSSa";
		final String outputFormatString = "MMM d yyyy, h:mm:ssa";
		SimpleDateFormat inputFormat = new SimpleDateFormat(inputFormatString);
		SimpleDateFormat outputFormat = new SimpleDateFormat(outputFormatString);
		String s = "";
		
		// An unparseable start time leaves the title as the raw text instead of failing
		// construction.
		try {
			final Date d = inputFormat.parse(mStartTime);
			s = outputFormat.format(d);
		} catch (ParseException e) {
			s = mStartTime;
		}
		
		return s;
	}
}
