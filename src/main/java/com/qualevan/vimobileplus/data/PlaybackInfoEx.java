/*
 * Pairs a file ID with a frame index, both fixed when constructed.
 */
package com.qualevan.vimobileplus.data;

public class PlaybackInfoEx {

    private final int mFileID;
    private final int mFrameIndex;

    public PlaybackInfoEx(int fileID, int frameIndex) {
        this.mFileID = fileID;
        this.mFrameIndex = frameIndex;
    }

    public int getFileID() {
        return mFileID;
    }

    public int getFrameIndex() {
        return mFrameIndex;
    }
}
