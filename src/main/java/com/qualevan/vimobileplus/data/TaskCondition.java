package com.qualevan.vimobileplus.data;

/**
 * The condition ID doubles as the EnterpriseObject ID. The same name is stored both here and in
 * the superclass.
 */
public class TaskCondition extends EnterpriseObject{
	private final int mConditionID;				// Condition ID
	private final int mTaskID;					// Task ID this action is tied to
	private final int mServerID;				// Server ID for the condition
	private final String mName;					// Action Name
	private final int mType;					// Action Type ID
	private final boolean mActive;				// Show as active event or not
	private final int[] intParams = new int[3];			// Param of 0-2 for integer actions
	private final String[] strParams = new String[2];	// Params of strings
	
	/**
	 * Constructor
	 * 
	 * @param conditionID
	 * 		Condition ID 
	 * @param taskID
	 * 		Task ID the action belongs to
	 * @param serverID
	 * 		Server ID of the condition
	 * @param name
	 * 		Name of the task to display 
	 * @param type
	 * 		Type identifier for the task
	 * @param active
	 * 		Show as active or not
	 * @param intParam0
	 * 		Integer parameter 0
	 * @param intParam1
	 * 		Integer parameter 1
	 * @param intParam2
	 * 		Integer parameter 2
	 * @param strParam0
	 * 		String parameter 0
	 * @param strParam1
	 * 		String parameter 1
	 */
	public TaskCondition(int conditionID, int taskID, int serverID, String name, int type, boolean active,
						 int intParam0, int intParam1, int intParam2,
						 String strParam0, String strParam1){
		
		// The superclass gets the condition ID as its ID, so sorting and lookups on
		// EnterpriseObject see that ID.
		super(conditionID, name);
		
		// Just store internally
		mConditionID = conditionID;
		mTaskID = taskID;
		mServerID = serverID;
		mName = name;
		mType = type;
		mActive = active;
		intParams[0] = intParam0;
		intParams[1] = intParam1;
		intParams[2] = intParam2;
		strParams[0] = strParam0;
		strParams[1] = strParam1;
	}
	
	/**
	 * 
	 * @return Returns the Condition ID of the task
	 */
	public int getConditionID(){
		return mConditionID;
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
	@Override
	public String getName(){
		return mName;
	}	
	
	/**
	 * 
	 * @return Returns the server ID of the action
	 */
	public int getServerID(){
		return mServerID;
	}
	
	/**
	 * 
	 * @param i
	 * 		Index of parameter to retrieve, max of three.
	 * @return Returns the integer parameter at the index, or 0 if out of range
	 */
	public int getIntParam(int i){
		if (i < intParams.length){
			return intParams[i];
		}
		return 0;		// Default return
	}
	
	/**
	 * 
	 * @param i
	 * 		Index of parameter to retrieve, max of two.
	 * @return Returns the string parameter at the index, or an empty string if out of range
	 */
	public String getStrParam(int i){
		if (i < strParams.length){
			return strParams[i];
		}
		return "";		// Default return
	}
}
