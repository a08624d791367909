package com.qualevan.vimobileplus.data;

/**
 * Not an EnterpriseObject, so sortLists never sorts these. Items belong to a map through the map
 * ID, and the item ID is the duplicate key in addFacilityMapItems.
 */
public class FacilityMapItem {

    // Link type values
    public static final class LinkType {
        public static final int CAMERA = 0;
        public static final int LAYOUT = 1;
        public static final int FACILITY_MAP = 2;
        public static final int DOOR_ALARM = 3;
        public static final int ALARM = 4;
    }

    private final int mItemID;
    private final int mFaciMapID;
    /**
     * Read together with mLinkType; the same number can name different objects.
     */
    private final int mLinkID;                     // Corresponding camera / layout / facility id
    private final int mLinkType;                   // Refer to LinkType
    private final int mXPos;
    private final int mYPos;
    private final boolean mActive;
    private final boolean mRange;                  // Flag to display the range on the map
    private final int mDirection;                  // The direction in angle
    private final int mLength;                     // The distance for the range to be displayed on the map
    private final String mData;                    // Content depends on the link type
    private final int mDisplayOrder;               // Display order

    public FacilityMapItem(int id, int mapID, int objectID, int objectType, int xPos, int yPos, boolean isActive, boolean isRange, int direction, int length, String data, int displayOrder) {
        this.mItemID = id;
        this.mFaciMapID = mapID;
        this.mLinkID = objectID;
        this.mLinkType = objectType;
        this.mXPos = xPos;
        this.mYPos = yPos;
        this.mActive = isActive;
        this.mRange = isRange;
        this.mDirection = direction;
        this.mLength = length;
        this.mData = data;
        this.mDisplayOrder = displayOrder;
    }

    public String getData() { return mData; }

    public int getID() {
        return mItemID;
    }

    public int getMapID() {
        return mFaciMapID;
    }

    public int getXPos() {
        return mXPos;
    }

    public int getYPos() {
        return mYPos;
    }

    public int getLinkType() {
        return mLinkType;
    }

    public int getLinkID() {
        return mLinkID;
    }

    public int getDirection() {
        return mDirection;
    }

}
