package com.qualevan.vimobileplus.data;

/**
 * Holds one action of a task. The parameter arrays have fixed sizes of six ints and three strings,
 * filled once by the constructor.
 */
public class TaskAction {
	private final int mActionID;				// Action ID
	private final int mTaskID;					// Task ID this action is tied to
	private final String mName;					// Action Name
	private final int mType;					// Action Type ID
	private final boolean mActive;				// Use action as trigger?
	private final int mRunOrder;				// Action Order showing in UI
	/**
	 * The array size of 6 must match the six int parameters the constructor copies in.
	 */
	private int[] intParams = new int[6];		// Params 0-5 for integer actions
	private String[] strParams = new String[3];	// Params of strings
	
	/**
	 * Constructor
	 * 
	 * @param actionID
	 * 		Task Action ID 
	 * @param taskID
	 * 		Task ID the action belongs to
	 * @param name
	 * 		Name of the task to display 
	 * @param type
	 * 		Type identifier for the task
	 * @param active
	 * 		Show as active or not
	 * @param runOrder
	 * 		Order to run the action
	 * @param intParam0
	 * 		Integer parameter 0
	 * @param intParam1
	 * 		Integer parameter 1
	 * @param intParam2
	 * 		Integer parameter 2
	 * @param intParam3
	 * 		Integer parameter 3
	 * @param intParam4
	 * 		Integer parameter 4
	 * @param intParam5
	 * 		Integer parameter 5
	 * @param strParam0
	 * 		String parameter 0
	 * @param strParam1
	 * 		String parameter 1
	 * @param strParam2
	 * 		String parameter 2
	 */
	public TaskAction(int actionID, int taskID, String name, int type, boolean active, int runOrder,
					  int intParam0, int intParam1, int intParam2, int intParam3, int intParam4, int intParam5,
					  String strParam0, String strParam1, String strParam2){
		// Just store internally
		mActionID = actionID;
		mTaskID = taskID;
		mName = name;
		mType = type;
		mActive = active;
		mRunOrder = runOrder;
		intParams[0] = intParam0;
		intParams[1] = intParam1;
		intParams[2] = intParam2;
		intParams[3] = intParam3;
		intParams[4] = intParam4;
		intParams[5] = intParam5;
		strParams[0] = strParam0;
		strParams[1] = strParam1;
		strParams[2] = strParam2;
	}
	
	/**
	 * 
	 * @return Returns the Action ID of the task
	 */
	public int getActionID(){
		return mActionID;
	}
	
	/**
	 * 
	 * @return Returns the Task ID this action is attached to
	 */
	public int getTaskID(){
		return mTaskID;
	}
	
	/**
	 * 
	 * @return Returns the name of the task action
	 */
	public String getName(){
		return mName;
	}
	
	/**
	 * 
	 * @return Returns the type of action this object is from
	 */
	public int getType(){
		return mType;
	}
	
	/**
	 * 
	 * @return Returns the active state of the action
	 */
	public boolean isActive(){
		return mActive;
	}
	
	/**
	 * 
	 * @return Returns the order in which to run this action
	 */
	public int getRunOrder(){
		return mRunOrder;
	}
	
	/**
	 * 
	 * @param i
	 * 		Index of parameter to retrieve, max of six.
	 * @return Returns the integer parameter at the index, or 0 if out of range
	 */
	public int getIntParam(int i){
		if (i < intParams.length){
			return intParams[i];
		}
		return 0;		// Default return
	}
	
}
