/*
 * Describes one saved camera layout on a server: its grid type code, a comma-separated camera
 * list, default and security flags, a priority and a user ID, with the name and ID held by the
 * base class. The type code drives both a readable description and the grid used to size each
 * cell, which is returned as a LayoutDimension.
 */
package com.qualevan.vimobileplus.data;

public class Layout extends EnterpriseObject {

    /**
     * Type codes are not contiguous: they run from 0x00 to 0x0A, then 0x0E, 0x13 and 0x14, and the
     * two codes 0x05 and 0x06 both mean 13 cameras.
     */
    public static final int LAYOUT_1 = 0x00;
    public static final int LAYOUT_4 = 0x01;
    public static final int LAYOUT_8 = 0x02;
    public static final int LAYOUT_9 = 0x03;
    public static final int LAYOUT_10 = 0x04;
    public static final int LAYOUT_13 = 0x05;
    public static final int LAYOUT_13_2 = 0x06;
    public static final int LAYOUT_16 = 0x07;
    public static final int LAYOUT_19 = 0x08;
    public static final int LAYOUT_25 = 0x09;
    public static final int LAYOUT_36 = 0x0A;
    public static final int LAYOUT_2 = 0x0E;
    public static final int LAYOUT_6 = 0x13;
    public static final int LAYOUT_5 = 0x14;


    private final int mServerID;
    private final int mType;
    private final String mDesc;
    /**
     * Holds comma-separated cell entries, which DataManager.getCamerasByLayout parses into
     * cameras.
     */
    private final String mCameraCsl;
    private final boolean mLayoutDefault;
    private final boolean mSystemDefault;
    private final boolean mEnableSecurity;
    private final int mPriority;
    private final int mUserID;

    public Layout(int id, String name, int serverID, String desc, int type, String csl, boolean theDefault, boolean isSystemLayout, boolean isSecuredLayout, int priority, int userID) {
        super(id, name);
        this.mServerID = serverID;
        this.mType = type;
        this.mDesc = desc;
        this.mCameraCsl = csl;
        this.mLayoutDefault = theDefault;
        this.mSystemDefault = isSystemLayout;
        this.mEnableSecurity = isSecuredLayout;
        this.mPriority = priority;
        this.mUserID = userID;
    }

    public int getServerID() {
        return mServerID;
    }

    public int getLayoutType() {
        return mType;
    }

    /**
     * Any code not listed, such as 0x0B, gives an empty string.
     */
    public String getLayoutDescription() {
        switch (mType) {
            case LAYOUT_1:
                return "1 camera view";
            case LAYOUT_4:
                return "4 camera view";
            case LAYOUT_8:
                return "8 camera view";
            case LAYOUT_9:
                return "9 camera view";
            case LAYOUT_10:
                return "10 camera view";
            case LAYOUT_13:
            case LAYOUT_13_2:
                return "13 camera view";
            case LAYOUT_16:
                return "16 camera view";
            case LAYOUT_19:
                return "19 camera view";
            case LAYOUT_25:
                return "25 camera view";
            case LAYOUT_36:
                return "36 camera view";
            case LAYOUT_6:
                return "6 camera view";
            case LAYOUT_5:
                return "5 camera view";
            case LAYOUT_2:
                return "2 camera view";
            default:
                return "";
        }
    }

    public String getCameraCSL() {
        return mCameraCsl;
    }

    public int getPriority() {
        return mPriority;
    }

    /**
     * Picks a grid for the type and splits the given width and height evenly across it; the
     * position is only carried into the result. Several counts share a larger grid: 8 uses 3x3, 13
     * uses 4x4, 19 uses 5x5, and 10 uses 3 columns by 4 rows. Types missing from the switch, such
     * as LAYOUT_5 and LAYOUT_6, fall back to 1x1.
     */
    public LayoutDimension getLayoutDimensions(int width, int height, int position) {
        int cols = 1;
        int rows = 1;

        switch (mType) {
            case LAYOUT_1:
                // single layout
                cols = rows = 1;
                break;
            case LAYOUT_4:
                // 2x2 layout (sub-divide screen into 4 pieces)
                cols = rows = 2;
                break;
            case LAYOUT_9:
            case LAYOUT_8:
                cols = rows = 3;
                break;
            case LAYOUT_10:
                cols = 3;
                rows = 4;
                break;
            case LAYOUT_16:
            case LAYOUT_13:
            case LAYOUT_13_2:
                cols = rows = 4;
                break;
            case LAYOUT_25:
            case LAYOUT_19:
                cols = rows = 5;
                break;
            case LAYOUT_36:
                cols = rows = 6;
                break;
            case LAYOUT_2:
                cols = 2;
                rows = 1;
                break;
        }
        // Both operands are int, so the division truncates: a width of 1080 over 3 columns gives
        // 360, and 1000 over 3 gives 333. A width or height of zero gives zero.
        int w = Math.round(width / cols);
        int h = Math.round(height / rows);

        return new LayoutDimension(w, h, mType, position);
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing Layout. It carries the
     * cell size together with the type and position it was computed for.
     */
    public class LayoutDimension {
        private final int mWidth;
        private final int mHeight;
        private final int mLayoutType;
        private final int mPosition;

        public LayoutDimension(int w, int h, int type, int pos) {
            this.mWidth = w;
            this.mHeight = h;
            this.mLayoutType = type;
            this.mPosition = pos;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getLayoutType() {
            return mLayoutType;
        }

        public int getPosition() {
            return mPosition;
        }
    }

}
