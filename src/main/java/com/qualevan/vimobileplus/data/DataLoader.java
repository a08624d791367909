package com.qualevan.vimobileplus.data;

import java.util.ArrayList;

/**
 * Describes an interface for data loading, saving and clearing. An example of 
 * use is with ConnectionInfo data. This is read from a SQL database, saved to 
 * a database and removed when a connection is removed. Getting and setting use
 * an ID for reference.
 */
public interface DataLoader {
	/**
	 * Retrieves a ConnectionInfo object matching the specified ID.
	 * @param id The database ID of the desired object.
	 * @return A ConnectionInfo object matching the provided ID.
	 */
	ConnectionInfo getConnection(int id);
	
	/**
	 * Gets a mutable list of ConnectionInfo objects currently on the device.
	 * @return A list of ConnectionInfo objects currently on the device.
	 */
	ArrayList<ConnectionInfo> getConnections();
	
	/**
	 * Saves the specified ConnectionInfo object to the device, attempting to 
	 * overwrite an existing stored object matching the provided object's 
	 * database ID, if it exists. Otherwise it creates a new entry.
	 * @param connection A configured ConnectionInfo object to persist to the 
	 * device.
	 * @return The database ID of the saved object. This may be a newly created 
	 * ID.
	 */
	int saveConnection(ConnectionInfo connection);
	
	/**
	 * Deletes a ConnectionInfo object from the device.
	 * @param connection The ConnectionInfo object that should be deleted.
	 * @return True if the object was successfully deleted from the device.
	 */
	boolean deleteConnection(ConnectionInfo connection);
	
	/**
	 * This releases the storage. DataLoaderImpl closes only an open database, so a second call
	 * does nothing.
	 */
	void close();
}
