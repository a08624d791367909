package com.qualevan.vimobileplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.Server;
import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The adapter for building the CameraDirectoryView.
 */
public class CameraDirectoryAdapter extends BaseAdapter
{
	/**
	 * The context of the parent view.
	 */
	private Context mContext;

	/**
	 * The list of cameras.
	 */
	private final ArrayList<Camera> mCameras;

	/**
	 * The list of active requests.
	 */
	private final CopyOnWriteArrayList<Integer> mActiveRequests = new CopyOnWriteArrayList<Integer>();

	/**
	 * The bitmap refs.
	 */
	private final ConcurrentHashMap<Integer, CameraDirectoryViewHolder> mImageRefs = new ConcurrentHashMap<Integer, CameraDirectoryViewHolder>();

	/**
	 * The thumbnail max dimension.
	 */
	private final Dimension mMaxDimension;

	/**
	 * Initializes a new CameraDirectoryAdapter instance.
	 * 
	 * @param context
	 *            - The context of the parent view.
	 * @param cameras
	 *            - The list of cameras.
	 */
	public CameraDirectoryAdapter(Context context, ArrayList<Camera> cameras)
	{
		mContext = context;
		mCameras = cameras;

		// Thumbnail bounds are stored in dp and converted to pixels here. Every thumbnail request
		// is scaled to fit inside this box.
		int maxTWidth = Utils.convertDpToPixels(context,context.getResources().getInteger(R.integer.thumbnail_width));
		int maxTHeight = Utils.convertDpToPixels(mContext, mContext.getResources().getInteger(R.integer.thumbnail_height));
		mMaxDimension = new Dimension(maxTWidth, maxTHeight);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;

		try
		{
			CameraDirectoryViewHolder holder = null;

			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = new View(mContext);
				try
				{
					row = inflater.inflate(R.layout.camera_row, null);
				} catch (Exception e)
				{
					// fall back to an empty view
					return row;
				}

				holder = new CameraDirectoryViewHolder();
				holder.Title = (TextView) row.findViewById(R.id.tv_directory_item_text_title);
				holder.Subtitle = (TextView) row.findViewById(R.id.tv_directory_item_text_subtitle);
				holder.Thumbnail = (ImageView) row.findViewById(R.id.iv_directory_item_icon);
				row.setTag(holder);
			} else
				holder = (CameraDirectoryViewHolder) row.getTag();

			Camera camera = mCameras.get(position);
			Server server = App.getDataManager().getServer(camera.getServerID());

			String title = mCameras.get(position).getName();

			holder.Title.setText(title);
			holder.Subtitle.setText(server.getName());
			// The camera id is stored as the view's tag because rows are recycled. The download
			// task reads the tag on completion to find the camera the view currently shows.
			holder.Thumbnail.setTag(camera.getID());

			Dimension original = new Dimension(camera.getFrameWidth(), camera.getFrameHeight());
			Dimension preferred = Dimension.getScaledDimension(original, mMaxDimension);

			// if we have a cached thumbnail, show it cropped
			Bitmap bmpThumbnail = App.getMemCache().get("THUMBNAIL_CACHE_"+ Integer.toString(camera.getID()));
			if (bmpThumbnail != null)
			{
				holder.Thumbnail.setImageBitmap(bmpThumbnail);
				holder.Thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			// if we have a cached thumbnail, set and return
			Bitmap cachedThumbnail = App.getMemCache().get("THUMBNAIL_CACHE_"+ Integer.toString(camera.getID()));
			// On a cache hit, return before registering a holder or starting a download.
			if (cachedThumbnail != null) 
			{
				holder.Thumbnail.setImageBitmap(cachedThumbnail);
				return row;
			}

			// no cached thumbnail is available:
            // set a holder and retrieve the thumbnail
			CameraDirectoryViewHolder cameraHolder = new CameraDirectoryViewHolder();
			cameraHolder.CameraID = camera.getID();
			cameraHolder.Title = holder.Title;
			cameraHolder.Subtitle = holder.Subtitle;
			cameraHolder.Thumbnail = holder.Thumbnail;

			// The latest holder for a camera id replaces any earlier one, so only the newest row
			// showing that camera is updated.
			if (mImageRefs.containsKey(camera.getID())) {
                mImageRefs.replace(camera.getID(), cameraHolder);
            }
			else {
                mImageRefs.putIfAbsent(camera.getID(), cameraHolder);
            }

			// Clear the image a recycled row may still show while the download runs.
			holder.Thumbnail.setImageResource(android.R.color.transparent);

			// At most one download runs per camera id. The entry is removed in onPostExecute,
			// after which a later getView can request the camera again.
			if (!mActiveRequests.contains(camera.getID()))
			{
				mActiveRequests.add(camera.getID());
				CameraThumbnailTask dlTask = new CameraThumbnailTask(server.getConnection(), holder.Thumbnail, camera.getID(), position);
				// The parameter order (id, width, height) must match params[0..2] in
				// doInBackground. The thread pool lets thumbnails load in parallel.
				dlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer[] { camera.getID(), preferred.width, preferred.height });
			}
			return row;
		}
		catch (Exception e)
		{
			// On any failure, the row is returned as it stands, which may still hold a recycled
			// row's content.
			return row;
		}
	}

	/**
	 * Gets the amount of cameras in the list.
	 * 
	 * @return The amount of cameras in the list.
	 */
	public int getCount()
	{
		return mCameras.size();
	}

	/**
	 * Gets the item matching the position in the list.
	 * 
	 * @param position
	 *            - The position to look for in the list.
	 * @return The item matching the position in the list.
	 */
	public Object getItem(int position)
	{
		return mCameras.get(position);
	}

	/**
	 * Gets the id of the item matching the position in the list.
	 * 
	 * @param position
	 *            - The position to look for in the list.
	 * @return The id of the item matching the position in the list.
	 */
	public long getItemId(int position)
	{
		return mCameras.get(position).getID();
	}

	/**
	 * The view holder to cache camera display objects.
	 */
	static class CameraDirectoryViewHolder
	{
		/**
		 * The displayed title.
		 */
		TextView Title;

		/**
		 * The displayed subtitle.
		 */
		TextView Subtitle;

		/**
		 * The displayed thumbnail.
		 */
		ImageView Thumbnail;

		/**
		 * Camera id of the row this holder was registered for.
		 */
		int CameraID;
	}

	/**
	 * Downloads the thumbnail on a background thread.
	 */
	private class CameraThumbnailTask extends AsyncTask<Integer, Bitmap, Bitmap>
	{
		private static final String TAG = "CameraThumbnailTask";
		public static final String THUMBNAIL_CACHE = "THUMBNAIL_CACHE";

		/**
		 * The image view to update.
		 */
		private ImageView mImageView;

		/**
		 * The camera id of the thumbnail.
		 */
		private final int mCameraID;

		/**
		 * The position of the image view in the list.
		 */
		private int mPosition;

		private final ServerConnection mConnection;

		/**
		 * Initializes a new CameraThumbnailTask instance.
		 * 
		 * @param conn - The connection of the server the camera belongs to.
		 * @param imageView - The image view to update.
		 * @param cameraID - The camera id of the thumbnail.
		 * @param position - The position of the image view in the list.
		 */
		public CameraThumbnailTask(ServerConnection conn, ImageView imageView, int cameraID, int position)
		{
            mConnection = conn;
            mImageView = imageView;
			mCameraID = cameraID;
			mPosition = position;
		}

		/**
		 * Does the background work.
		 */
		@Override
		protected Bitmap doInBackground(Integer... params)
		{
			// Any cached bitmap is shown first through publishProgress, and the server is always
			// queried after that.
			Bitmap bmp = null;
			int cameraID = params[0];
			int width = params[1];
			int height = params[2];
			Socket socket = new Socket();

			try
			{
				String cacheKey = "THUMBNAIL_CACHE_" + Integer.toString(cameraID);

				Bitmap mem_thumb = App.getMemCache().get(cacheKey);
				if(mem_thumb == null)
				{
					mem_thumb = Cache.getBitmap(mContext, THUMBNAIL_CACHE, Integer.toString(cameraID));
				}

				if (mem_thumb != null)
				{
					publishProgress(mem_thumb);
				}

				CommandChannelCommand cmd = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_THUMBNAIL, mConnection, cameraID, width, height, "", "", "");

				InetSocketAddress address = new InetSocketAddress(mConnection.getAddress(), mConnection.getCommandPort());


				int CHUNK = 4096;
				byte[] buffer = new byte[CHUNK];

				DataOutputStream output;
				DataInputStream input;


				// Connection attempts time out after 5000 ms.
				socket.connect(address, 5000);

				output = new DataOutputStream(socket.getOutputStream());
				input = new DataInputStream(socket.getInputStream());

                String soapString = cmd.getSoapEnvelope();
				if (soapString != null)
				{
					// Frame layout: a 1-byte code, a 4-byte length, then the envelope. The length
					// counts the 5 header bytes, so a 100-byte envelope gives 105.
					byte[] soapBytes = soapString.getBytes("UTF-8");
					ByteBuffer buff = ByteBuffer.allocate(5 + soapBytes.length);
					buff.put((byte) 7);// Xml Code
					// ByteBuffer writes big-endian, so the length first passes through
					// Utils.bigToLittleEndian.
					buff.putInt(Utils.bigToLittleEndian(5 + soapBytes.length));							// flip this little guy
					buff.put(soapBytes);
					output.write(buff.array());
				}

				if (socket.isConnected())
				{
					// read header
					input.read(buffer, 0, 4);

					// read payload size
					input.read(buffer, 0, 4);

					// The two 4-byte fields are read and skipped. The payload is whatever arrives
					// until read returns 0 or less.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int bytes_read = 0;
					int total_bytes_read = 0;
					do
					{
						bytes_read = input.read(buffer, 0, CHUNK);
						if (bytes_read > 0)
						{
							baos.write(buffer, 0, bytes_read);
							total_bytes_read += bytes_read;
						}
					} while (bytes_read > 0);

					baos.flush();
					// Decoding yields null for non-image data, and then nothing is cached.
					bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, total_bytes_read);

					if (bmp != null)
					{
						// Uses the same key that getView checks in the memory cache.
						App.getMemCache().save(cacheKey, bmp);
						Cache.putBitmap(mContext, THUMBNAIL_CACHE, Integer.toString(cameraID), bmp);
					}

					baos.close();
				}

				output.close();
				input.close();

				if (socket.isConnected())
				{
					socket.close();
				}
			} catch (Exception e)
			{
				// Any failure closes the socket, and with it its streams, and returns null.
				// onPostExecute still clears the active request, so the camera can be requested again.
				bmp = null;
				try { socket.close(); } catch (Exception ce) { }
			}
			return bmp;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute()
		{
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Bitmap bmp)
		{
			updateImage(bmp);

			// The id is this task's camera, not the view's tag: the row may show another camera by now.
			int id = mCameraID;

			// The holder is removed once the download has ended, so the downloaded thumbnail is
			// still drawn after a cached one was shown first.
			if (mImageRefs.containsKey(id))
			{
				mImageRefs.remove(id);
			}

			if (mActiveRequests.contains(id))
			{
				// Look up the index first, since remove(int) on a list of Integer takes an index,
				// not a value.
				int pos = mActiveRequests.indexOf(id);
				mActiveRequests.remove(pos);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onProgressUpdate(java.lang.Object[])
		 */
		@Override
		protected void onProgressUpdate(Bitmap... values)
		{
			Bitmap temp = values[0];
			if (temp != null)
			{
				updateImage(temp);
			}
		}

		/**
		 * The bitmap is set only while a holder is registered for this task's camera id, on the
		 * view of that holder, and only while that view still shows the camera. onPostExecute then
		 * removes the entry, so a later task for that id leaves the view unchanged until getView
		 * registers it again.
		 */
		private void updateImage(Bitmap bitmap)
		{
			int cameraID = mCameraID;
			if (bitmap != null)
			{
				if (mImageRefs.containsKey(cameraID))
				{
					CameraDirectoryViewHolder holder = mImageRefs.get(cameraID);
					ImageView imageRef = holder != null ? holder.Thumbnail : null;
					if (imageRef != null && Integer.valueOf(cameraID).equals(imageRef.getTag()))
					{
						imageRef.setImageBitmap(bitmap);
					}
				}

			}
		}

	}

}
