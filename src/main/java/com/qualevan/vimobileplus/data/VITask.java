package com.qualevan.vimobileplus.data;

import java.util.ArrayList;

/**
 * Holds one task of a server with its actions and conditions. The ID, server ID, name and logic
 * are fixed at construction.
 */
public class VITask {
	private final int mID;				// Task ID
	private final int mServerID;		// Server ID the action belongs to
	private final String mName;			// Action Name
	private final int mConditionLogic;	// Condition logic in place
	private ArrayList<TaskAction> mTaskActions = new ArrayList<>();
	private ArrayList<TaskCondition> mTaskConditions = new ArrayList<>();
	
	/**
	 * Constructor
	 * 
	 * @param id
	 * 		Task ID 
	 * @param serverID
	 * 		Server the task is for
	 * @param name
	 * 		Name of the task to display 
	 * @param conditionLogic
	 * 		Condition Logic to use
	 */
	public VITask(int id, int serverID, String name, int conditionLogic){
		// Just store internally
		mID = id;
		mServerID = serverID;
		mName = name;
		mConditionLogic = conditionLogic;
	}
	
	/**
	 * 
	 * @return Returns the ID of the task
	 */
	public int getID(){
		return mID;
	}
	
	/**
	 * 
	 * @return Returns the server this task belongs to
	 */
	public int getServerID(){
		return mServerID;
	}
	
	/**
	 * 
	 * @return Returns the name of the task
	 */
	public String getName(){
		return mName;
	}
	
	/**
	 * 
	 * @return Returns the condition logic
	 */
	public int getConditionLogic(){
		return mConditionLogic;
	}
	
	/**
	 * Add an action into the task
	 * 
	 * @param action
	 * 		TaskAction object to add
	 */
	public synchronized void addTaskAction(TaskAction action){
		mTaskActions.add(action);
	}
	
	/**
	 * Add a condition into the task
	 * 
	 * @param condition
	 * 		TaskCondition object to add
	 */
	public synchronized void addTaskCondition(TaskCondition condition){
		mTaskConditions.add(condition);
	}
}
