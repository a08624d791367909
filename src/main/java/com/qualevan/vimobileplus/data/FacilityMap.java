/*
 * Carries a facility map's ID and name through the base class, plus the ID of the server it
 * belongs to and the width and height of its image, all fixed at construction.
 */
package com.qualevan.vimobileplus.data;

public class FacilityMap extends EnterpriseObject {

    private final int mServerID;
    private final int mImageWidth;
    private final int mImageHeight;

    public FacilityMap(int mapID, String mapName, int serverID, int imgW, int imgH) {
        super(mapID, mapName);
        this.mServerID = serverID;
        this.mImageWidth = imgW;
        this.mImageHeight = imgH;
    }

    public int getServerID() {
        return mServerID;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public int getImageWidth() {
        return mImageWidth;
    }
}
