/*
 * Holds one playback file entry: its ordinal, file ID and name, the server and camera it belongs
 * to, its frame count, start and end times kept as strings, a recording type, a flag and a
 * file-manipulation status. All values are fixed at construction, and only the file ID has a
 * getter.
 */
package com.qualevan.vimobileplus.data;

public class PlaybackInfo {

    private final int mOrdinal;
    private final int mFileID;
    private final String mFileName;
    private final int mServerID;
    private final int mCameraID;
    private final int mTotalFrames;
    private final String mStartTime;
    private final String mEndTime;
    private final int mRecordingType;
    private final boolean mFlag;
    private final int mFileManipulationStatus;

    public PlaybackInfo(int ordinal, int fileID, String filename, int serverID, int cameraID, int totalFrames, String startTime, String endTime, int recordingType, boolean flag, int fileManipulationStatus) {
        this.mOrdinal = ordinal;
        this.mFileID = fileID;
        this.mFileName = filename;
        this.mServerID = serverID;
        this.mCameraID = cameraID;
        this.mTotalFrames = totalFrames;
        this.mStartTime = startTime;
        this.mEndTime = endTime;
        this.mRecordingType = recordingType;
        this.mFlag = flag;
        this.mFileManipulationStatus = fileManipulationStatus;
    }

    public int getFileID() {
        return mFileID;
    }

}
