package com.qualevan.vimobileplus.data;

import java.util.List;

/**
 * In ConnectionInfoDao, get returns null when nothing matches, and delete returns 0 for objects
 * never saved.
 */
public interface Dao<T> {
	/**
	 * Save the passed object to persistent storage. 
	 * @param obj The object to save.
	 * @return The database ID of the object. If the object is being saved for 
	 * the first time, a new ID should be generated.
	 */
	int save(T obj);
	
	/**
	 * Delete the passed object from persistent storage.
	 * @param obj The object to delete, as identified by data type in inheriting
	 * class.
	 * @return The number of deleted entries.
	 */
	int delete(T obj);
	
	/**
	 * Retrieve the object from persistent storage based on passed ID.
	 * @param id The ID of the object to retrieve.
	 * @return The object whose ID matches the passed ID.
	 */
	T get(int id);
	
	/**
	 * Retrieve all members of a type.
	 * @return A mutable list of stored objects.
	 */
	List<T> getAll();
}
