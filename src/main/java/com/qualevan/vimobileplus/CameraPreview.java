package com.qualevan.vimobileplus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A ThumbnailView that also keeps a reference to a progress bar for the image download.
 */
public class CameraPreview extends ThumbnailView
{

	/**
	 * Initializes a new CameraPreview instance.
	 * 
	 * @param context The context of the parent view.
	 */
	public CameraPreview(Context context)
	{
		super(context);
	}

	/**
	 * Initializes a new CameraPreview instance.
	 * 
	 * @param context The context of the parent view.
	 * @param attrs The attrs of the parent view.
	 */
	public CameraPreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Initializes a new CameraPreview instance.
	 * 
	 * @param context The context of the parent view.
	 * @param attrs The attrs of the parent view.
	 * @param defStyle The defStyle of the parent view.
	 */
	public CameraPreview(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Gets the progress bar that is active while downloading the image.
	 * 
	 * @return The progress bar that is active while downloading the image.
	 */
	public synchronized ProgressBar getProgressBar()
	{
		return mProgressBar;
	}

	/**
	 * Sets the progress bar that is active while downloading the image.
	 * 
	 * @param progressBar The progress bar that is active while downloading the image.
	 */
	public synchronized void setProgressBar(ProgressBar progressBar)
	{
		this.mProgressBar = progressBar;
	}

	/**
	 * The progress bar that is active while downloading the image.
	 */
	private ProgressBar mProgressBar;
}
