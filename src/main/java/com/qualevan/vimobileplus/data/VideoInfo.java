/*
 * Groups a camera stream's status fields: disabled and motion flags, frame rate, bandwidth, frame
 * size, last-motion file and frame range, and several time strings.
 */
package com.qualevan.vimobileplus.data;

public class VideoInfo {
	private boolean mDisabled;
	private boolean mMotionActive;
	private double mFrameRate;
	private double mNetworkBandwidth;
	private int mLastMotionFileID;
	private int mLastMotionStartFrame;
	private int mLastMotionEndFrame;
	private int mFrameWidth;
	private int mFrameHeight;
	private String mLastWrite;
	private String mLastReceived;
	private String mFourCC;
	private String mLastMotionStart;
	private String mLastMotionEnd;
	private String mMotionTime;
	private String mMotionTimeAgo;
	private String mLastMotionAgo;
	private String mHttpLiveURL;
}
