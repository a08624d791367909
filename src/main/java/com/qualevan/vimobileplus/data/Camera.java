/*
 * Describes one camera with fixed construction-time values: its server, description, PTZ
 * capability, live, playback and PTZ permissions, active flag and frame size. Only the attached
 * VideoInfo can change later. Its getter and setter are synchronized on the camera, so one thread
 * can set it while another reads it.
 */
package com.qualevan.vimobileplus.data;

/**
 * Represents a video camera and, optionally, some of its current capabilities.
 */
public class Camera extends EnterpriseObject {
	/**
	 * The only mutable field; read and write it only through the synchronized accessors.
	 */
	private VideoInfo mVideoInfo;
	private final int mServerID;
	private final boolean mIsPtz;
	private final boolean mIsActive;
	private final String mDesc;
	private final boolean mIsLivePermitted;
	private final boolean mIsPlaybackPermitted;
	private final boolean mIsPtzPermitted;
	private final int mFrameW;
	private final int mFrameH;

	public Camera(int id, String name, int serverID, String desc, boolean isPtz,
			boolean livePermitted, boolean playbackPermitted,
			boolean ptzPermitted, boolean isActive, int frameW, int frameH) {
		super(id, name);
		mServerID = serverID;
		mIsPtz = isPtz;
		mIsActive = isActive;
		mDesc = desc;
		mIsLivePermitted = livePermitted;
		mIsPlaybackPermitted = playbackPermitted;
		mIsPtzPermitted = ptzPermitted;
		mFrameW = frameW;
		mFrameH = frameH;
	}
	
	public int getServerID() {
		return mServerID;
	}
	
	public String getDescription() {
		return mDesc;
	}
	
	public synchronized VideoInfo getVideoInfo() {
		return mVideoInfo;
	}
	
	public synchronized void setVideoInfo(VideoInfo videoInfo) {
		mVideoInfo = videoInfo;
	}
	
	@Override
	public String toString() {
		// Returns the name, so anything that renders the camera through toString shows its name.
		return super.getName();
	}
	
	public boolean isLivePermitted() {
		return mIsLivePermitted;
	}
	
	public boolean isPlaybackPermitted() {
		return mIsPlaybackPermitted;
	}
	
	public boolean isPtz() {
		return mIsPtz;
	}
	
	public boolean isPtzPermitted() {
		return mIsPtzPermitted;
	}

	public int getFrameWidth() {
		return mFrameW;
	}

	public int getFrameHeight() {
		return mFrameH;
	}
}
