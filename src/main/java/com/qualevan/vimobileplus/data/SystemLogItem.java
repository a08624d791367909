package com.qualevan.vimobileplus.data;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemLogItem implements LogItem {

	private final int mID;					// Log ID
	private final Date mDate;				// Date and time the log occurred
	private final String mTitle;			// Title of the log
	private final String mDescription;		// Details of the log
	
	/**
	 * Constructor for object
	 * 
	 * @param id
	 * 		Actual ID on the log as set on the server
	 * @param date
	 * 		Date and time of the log
	 * @param title
	 * 		Title of the log
	 * @param description
	 * 		Description of the log entry
	 */
	public SystemLogItem(int id, Date date, String title, String description){
		mID = id;
		mDate = date;
		mTitle = title;
		mDescription = description;
	}
	
	/* (non-Javadoc)
	 * @see com.qualevan.vimobileplus.data.LogItem#getID()
	 */
	@Override
	public int getID(){
		return mID;
	}
	
	/* (non-Javadoc)
	 * @see com.qualevan.vimobileplus.data.LogItem#getDate()
	 */
	@Override
	public Date getDate(){
		return mDate;
	}
	
	/* (non-Javadoc)
	 * @see com.qualevan.vimobileplus.data.LogItem#getTitle()
	 */
	@Override
	public String getTitle(){
		return mTitle;
	}
	
	/* (non-Javadoc)
	 * @see com.qualevan.vimobileplus.data.LogItem#getDescription()
	 */
	@Override
	public String getDescription(){
		return mDescription;
	}
	
	/* (non-Javadoc)
	 * @see com.qualevan.vimobileplus.data.LogItem#getLogTime()
	 */
	@Override
	public String getLogTime(){
		// The 12-hour clock with its AM/PM marker, e.g. "02:05:09 PM".
		SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss aaa");
		return dateFormat.format(mDate);
	}

}
