package com.qualevan.vimobileplus.data;

import java.util.Date;

/**
 * Base interface for log items
 */
public interface LogItem {

	/**
	 * Gets the log item identification
	 * <p>
	 * @return The log item id
	 *         <p>
	 */
	int getID();

	/**
	 * Gets the user-displayed log item title
	 * <p>
	 * @return The log item title
	 *         <p>
	 */
	String getTitle();

	/**
	 * Gets the user-displayed log item description
	 * <p>
	 * @return The log item description
	 *         <p>
	 */
	String getDescription();

	/**
	 * Gets the log item date
	 * <p>
	 * @return The log item date
	 *         <p>
	 */
	Date getDate();
	
	/**
	 * Gets the log item time
	 * <p>
	 * @return The log item time
	 *         <p>
	 */
	String getLogTime();	
}
