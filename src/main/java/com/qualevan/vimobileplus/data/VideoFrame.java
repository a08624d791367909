/*
 * Pairs a frame image with its timestamp and formats that timestamp as GMT time-of-day and short
 * date strings. Both formatters are static and shared by every frame, and each call sets GMT
 * before formatting.
 */
package com.qualevan.vimobileplus.data;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VideoFrame {
	private static final String SHORT_TIME_FORMAT = "HH:mm:ss";
	private static final String SHORT_DATE_FORMAT = "MMM dd";
	private static final SimpleDateFormat mTimeFormat = new SimpleDateFormat(SHORT_TIME_FORMAT);
	private static final SimpleDateFormat mDateFormat = new SimpleDateFormat(SHORT_DATE_FORMAT);
	private static final TimeZone mGMT = TimeZone.getTimeZone("GMT");
	private final long mDateTime;
	private final Date mDate;
	private final Bitmap mImage;

	public VideoFrame(long dateTime, Bitmap image){
		mDateTime = dateTime;
		mImage = image;
		// Integer division by 10000 drops the remainder. For example, 12,345,679,999 becomes
		// Date(1,234,567).
		mDate = new Date(dateTime/10000);
	}
	
	public Bitmap getImage(){
		return mImage;
	}
	
	public Date getDateTime(){
		return mDate;
	}
	
	public String getTime(){
		mTimeFormat.setTimeZone(mGMT);
		return mTimeFormat.format(mDate);
	}
	
	public String getShortDateString(){
		mDateFormat.setTimeZone(mGMT);
		return mDateFormat.format(mDate);
	}
}
