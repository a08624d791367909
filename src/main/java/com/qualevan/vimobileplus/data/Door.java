package com.qualevan.vimobileplus.data;

/**
 * Keeps its own copies of ID and name, and the overridden getID and getName return these copies.
 */
public class Door extends EnterpriseObject {

    private final int mServerID;
    private final int mDoorID;
    private final String mDoorName;
    private final int mCameraID;
    private final String mDeviceAddress;

    /**
     * The id is passed to EnterpriseObject and also stored as mDoorID. Both hold the same value.
     */
    public Door(int id, String name, int serverID, int cameraID, String address) {
        super(id, name);
        this.mServerID = serverID;
        this.mDoorID = id;
        this.mDoorName = name;
        this.mCameraID = cameraID;
        this.mDeviceAddress = address;
    }

    /**
     * Gets the ID of the server the door is hosted on
     * <p>
     *
     * @return The door's server ID
     */
    public int getServerID() {
        return mServerID;
    }

    /**
     * Gets the door name
     * <p>
     *
     * @return The door's name
     */
    @Override
    public String getName() {
        return mDoorName;
    }

    /**
     * Gets the door ID
     * <p>
     *
     * @return The door's ID
     */
    @Override
    public int getID() {
        return mDoorID;
    }

    /**
     * Gets the camera ID associated with the door
     * <p>
     *
     * @return The ID of the camera associated with the door
     */
    public int getCameraID() {
        return mCameraID;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }
}
