/*
 * Grid adapter that shows each camera's name and a preview thumbnail. getView shows a
 * memory-cached preview at once. Otherwise it hides the image, shows a progress bar and records
 * the view in mImageRefs. Unless mActiveRequests already holds the camera, it also starts a
 * PreviewTask on the thread pool. The task publishes any disk-cached bitmap first, then fetches a
 * thumbnail over a socket, saves it to both caches and draws it only on a view whose tag still
 * equals its camera ID. onPostExecute removes the camera from both collections, so a later getView
 * can fetch it again.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.Server;
import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LayoutAdapter extends BaseAdapter
{
	private final ArrayList<Camera> mCameras;
	private int mWidth;
	private int mHeight;
	private final int mNumColumns;
	private Context mContext;
	private final int mItemHeight;
	private final int mItemWidth;
	/**
	 * Camera IDs with a fetch in flight, which keeps a second task for the same camera from
	 * starting.
	 */
	private final CopyOnWriteArrayList<Integer> mActiveRequests = new CopyOnWriteArrayList<Integer>();
	/**
	 * For each camera ID, the preview view most recently bound to it. A later getView replaces the
	 * entry, so the task draws on the view now showing that camera.
	 */
	private final ConcurrentHashMap<Integer, ImageRef> mImageRefs = new ConcurrentHashMap<Integer, ImageRef>();
	
	public LayoutAdapter(Context c, ArrayList<Camera> cameras, int width, int height, int numColumns) 
	{
		mContext = c;
		mCameras = cameras;
		mWidth = width;
		mHeight = height;
		mNumColumns = numColumns;
		
		// Cells are 4:3. For example, width 900 with 3 columns gives 300 by 225. A column count of
		// 0 throws ArithmeticException here.
		mItemWidth = mWidth / mNumColumns;
		mItemHeight = (int)(mItemWidth * .75);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) 
	{
		try
		{
			ViewHolder holder = null;
			
			if (convertView == null)
			{
				LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				convertView = new View(mContext);

				try
				{
					convertView = li.inflate(R.layout.grid_item, null);
				}
				catch(Exception ex)
				{
					// If inflation fails, a bare View with no holder tag is returned.
					return convertView;
				}

				holder = new ViewHolder();
				
				holder.Title = (TextView)convertView.findViewById(R.id.grid_item_label);
				holder.Preview = (CameraPreview)convertView.findViewById(R.id.grid_item_image);
				holder.Preview.setProgressBar((ProgressBar)convertView.findViewById(R.id.image_progressbar));
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder)convertView.getTag(); 
			
			Camera cam = mCameras.get(position);
			ServerConnection conn = null;
			Dimension thumb = new Dimension(mItemWidth, mItemHeight);
			// adjustedThumb's width and height become the size requested from the server in
			// PreviewTask.
			Dimension adjustedThumb = Dimension.getScaledDimension(new Dimension(cam.getFrameWidth(), cam.getFrameHeight()), thumb);
			
			Server server = App.getDataManager().getServer(cam.getServerID());
			
			// With no server, conn stays null, and the task's request then fails inside its try
			// and yields null.
			if (server != null)
				conn = server.getConnection();
			
			holder.Title.setText(mCameras.get(position).getName());
			// The camera ID tag is what updateImage compares against. A recycled view gets a new
			// tag, so a stale task will not draw on it.
			holder.Preview.setTag(cam.getID());
			
			Bitmap previewImage = null;
			// Same key as cacheKey in PreviewTask, so a finished fetch is found here on the next
			// bind.
			previewImage = App.getMemCache().get("PREVIEW_CACHE_" + Integer.toString(cam.getID()));
			
			if (previewImage != null)
			{
				holder.Preview.setImageBitmap(previewImage);
				
				// The fade-in runs only when the view was hidden, not on every rebind of a visible
				// preview.
				if (holder.Preview.getVisibility() != View.VISIBLE)
				{
					Animation animFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
					holder.Preview.startAnimation(animFadeIn);
					holder.Preview.setVisibility(View.VISIBLE);
				}
				
				holder.Preview.getProgressBar().setVisibility(View.INVISIBLE);
			}
			else
			{
					ImageRef imgRef = new ImageRef(cam.getID(), holder.Preview);
					// Always leaves the new view as the entry for this camera, whether or not one
					// was there.
					if (mImageRefs.containsKey(cam.getID()))
						mImageRefs.replace(cam.getID(), imgRef);
					else
						mImageRefs.putIfAbsent(cam.getID(), imgRef);
					
					holder.Preview.setImageResource(android.R.color.transparent);
					holder.Preview.setVisibility(View.INVISIBLE);
					holder.Preview.getProgressBar().setVisibility(View.VISIBLE);
					
					// A second bind for a camera already being fetched only updates mImageRefs.
					// The running task then draws on the newer view.
					if (!mActiveRequests.contains(cam.getID()))
					{
						mActiveRequests.add(cam.getID());
						PreviewTask task = new PreviewTask(conn, holder.Preview, cam.getID(), position); 
						// Runs on the thread pool so several previews download in parallel rather
						// than one after another.
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adjustedThumb.width, adjustedThumb.height);
					}
			}
		}
		catch(Exception ex)
		{
		}
		
		return convertView;
	}
	
	private class PreviewTask extends AsyncTask<Integer, Bitmap, Bitmap>
	{
		public static final String PREVIEW_CACHE = "PREVIEW_CACHE";
		private static final String TAG = "PreviewTask";
		private CameraPreview mCameraPreview;
		private final ServerConnection mConnection;
		private final int mCameraID;
		private int mPosition;
		
		public PreviewTask(ServerConnection conn, CameraPreview cp, int cameraID, int position)
		{
			mConnection = conn;
			mCameraPreview = cp;
			mPosition = position;
			mCameraID = cameraID;
		}
		
		@Override
		protected Bitmap doInBackground(Integer... params)
		{
			// Fallback request size used when the two size parameters are missing or not positive.
			int w = 800;
			int h = 600;
			
			if (params.length >= 2 && params[0] > 0 && params[1] > 0)
			{
				w = params[0];
				h = params[1];
			}
				
			Bitmap b = null;
			Socket sock = new Socket();
			
			try
			{
				
				String cacheKey = "PREVIEW_CACHE_" + Integer.toString(mCameraID);
				Bitmap cachedImage = Cache.getBitmap(mContext, PREVIEW_CACHE, Integer.toString(mCameraID));
					
				// A disk-cached image is drawn at once through onProgressUpdate while the fresh
				// fetch continues.
				if (cachedImage != null)
					publishProgress(cachedImage);
				
				CommandChannelCommand command = new CommandChannelCommand(
				        CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_THUMBNAIL, 
						mConnection, mCameraID, w, h, "", "", "");
				
				// 5000 ms connect timeout. Any failure ends in the catch, which closes the socket and
				// returns null.
				sock.connect(mConnection.getCommandSocketAddress(), 5000);
				
				DataOutputStream out = new DataOutputStream(sock.getOutputStream());
				DataInputStream in = new DataInputStream(sock.getInputStream());
								
				String cmd = command.getSoapEnvelope();
				if (cmd != null)
				{	
					// Frame: type byte 7, then a 4-byte length that counts the 5 header bytes,
					// then the envelope. A 200-byte envelope gives length 205.
					byte[] cmdBytes = cmd.getBytes("UTF-8");
					ByteBuffer bb = ByteBuffer.allocate(cmdBytes.length + 5);
					bb.put((byte) 7);
					// The length goes through Utils.bigToLittleEndian before putInt, which writes
					// in the buffer's big-endian order.
					bb.putInt(Utils.bigToLittleEndian(cmdBytes.length + 5));
					bb.put(cmdBytes);
					out.write(bb.array());
				}
				
				byte[] lenBuf = new byte[4];
				byte[] buf = new byte[4096];
				int len = 0;
				
				if (sock.isConnected())
				{					
					ByteArrayOutputStream bs = new ByteArrayOutputStream();
					// Two 4-byte reads are discarded. Everything after them, up to the end of the
					// stream, is taken as image bytes.
					in.read(lenBuf, 0, 4);
					in.read(lenBuf, 0, 4);
					int bytesRead = 0;
					
					do 
					{
						len = in.read(buf, 0, 4096);
						if (len > 0)
						{
							bs.write(buf, 0, len);
							bytesRead += len;
						}
						
					} while (len > 0);

					bs.flush();
					
					// With no payload, b stays null, nothing is cached and the view keeps its
					// progress bar.
					if (bytesRead > 0)
						b = BitmapFactory.decodeByteArray(bs.toByteArray(), 0, bytesRead);

                    // re-encode the image as JPEG and decode it again
                    if (b != null) {
                        try {
                            ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
                            // Quality 50. b is replaced only if compress succeeds. If the
                            // re-decode returns null, b becomes null and nothing is cached.
                            if (b.compress(Bitmap.CompressFormat.JPEG, 50, jpegStream)) {
                                b = BitmapFactory.decodeStream(new ByteArrayInputStream(jpegStream.toByteArray()));
                            }
                            jpegStream.close();
                        } catch (Exception e) {
                        }
                    }
					
					if (b != null)
					{
						// Both caches are keyed by camera ID, and getView reads the memory one.
						App.getMemCache().save(cacheKey, b);
						Cache.putBitmap(mContext, PREVIEW_CACHE, Integer.toString(mCameraID), b);
					}
					
					bs.close();
				}
			
				out.close();
				in.close();

                if (sock.isConnected())
                {
                    sock.close();
                }
				
				return b;
			}
			catch (Exception e)
			{
				// Any failure, including a null connection or a connect timeout, closes the socket
				// and returns null.
				try { sock.close(); } catch (Exception ce) { }
				return null;
			}
		}
		
		@Override
		protected void onProgressUpdate(Bitmap... progress)
		{
			Bitmap b = progress[0];
			
			// Skips a null so the disk-cache preview never blanks the view.
			if (b != null)
				updateImage(b);
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			// A null result is ignored by updateImage, which leaves any disk-cached image shown.
			updateImage(result);
			
			// The ID is this task's camera, not the view's tag: the view may show another camera by now.
			int cameraID = mCameraID;
			
			// The end of the fetch removes the entry, not the cached image shown first from
			// onProgressUpdate. The next image for that camera is then not drawn until getView
			// registers the camera again.
			if (mImageRefs.containsKey(cameraID))
			{
				mImageRefs.remove(cameraID);
			}
			
			// Removed by index: passing the int ID to remove would select the remove(int index)
			// overload.
			if (mActiveRequests.contains(cameraID))
			{
				int itemIndex = mActiveRequests.indexOf(cameraID);
				mActiveRequests.remove(itemIndex);
			}
		}
		
		/////////////////////////////////////////////
		//		Helper Methods
		/////////////////////////////////////////////
		
		private void updateImage(Bitmap b)
		{
			int cameraID = mCameraID;
			
			if (b == null) return;
			
			//only update the view if the image ref for this camera still exists and its view still shows this camera
			
			if (mImageRefs.containsKey(cameraID))
			{
				ImageRef ref = mImageRefs.get(cameraID);
				
				CameraPreview cp = (ref != null) ? ref.getCameraPreview() : null;
				
				// The tag was set from an int, so it is an Integer, and equals matches only the
				// same camera ID.
				if (cp != null && Integer.valueOf(cameraID).equals(cp.getTag()))
				{				
					cp.setImageBitmap(b);
					
					if (cp.getVisibility() != View.VISIBLE)
					{
						Animation animFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
						cp.startAnimation(animFadeIn);
						cp.setVisibility(View.VISIBLE);
					}
					
					// Hides the spinner only on the view that actually received the bitmap.
					cp.getProgressBar().setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Pairs a camera ID with the preview view it was last bound to.
	 */
	private class ImageRef
	{
		private CameraPreview mCameraPreview;
		private int mCameraID;
		
		public ImageRef(int cameraID, CameraPreview cp)
		{
			mCameraID = cameraID;
			mCameraPreview = cp;
		}
		
		public CameraPreview getCameraPreview() { return mCameraPreview; }
		public int getCameraID() { return mCameraID; }
	}
	
	@Override
    public int getCount() {
        return mCameras.size();
    }

    @Override
    public Object getItem(int position) {
        return mCameras.get(position);
    }

    @Override
    public long getItemId(int position) {

        return mCameras.get(position).getID();
    }
    
    /**
     * Cached in each grid cell's tag, so recycled cells skip the findViewById lookups.
     */
    static class ViewHolder
    {
    	public CameraPreview Preview;
    	public TextView Title;

    }
}
