/*
 * Loads the thumbnail for one facility map off the UI thread and hands it to a list row's
 * ImageView. doInBackground first looks in the thumbnail Cache store. On a miss it queries the
 * server's command socket for the map's image data, decodes it at a reduced sample size and stores
 * the full image under MAP_CACHE. It then scales that image to the requested width and height and
 * stores the thumbnail in both the memory cache and the Cache store. onPostExecute applies the
 * result only while the view's tag still equals the position given at construction.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ImageView;

import com.qualevan.vimobileplus.data.FacilityMap;
import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;
import com.qualevan.vimobileplus.tcpchannel.NetworkIO;
import com.qualevan.vimobileplus.tcpchannel.NetworkResponse;
import com.qualevan.vimobileplus.tcpchannel.XMLParser;

public class MapThumbnailTask extends AsyncTask<Integer, Void, Bitmap>
{
	private static final String TAG = MapThumbnailTask.class.getSimpleName();
	public static final String MAP_THUMBNAIL_CACHE = "MAP_THUMBNAIL_CACHE";
	public static final String MAP_CACHE = "MAP_CACHE";

	private final Context mContext;
	private final ServerConnection mConnection;
	private final int mPosition;
	/**
	 * Its tag must hold the row position before the task finishes, because onPostExecute parses
	 * the tag's string form as an integer.
	 */
	private ImageView mImageView;
	private int mWidth;
	private int mHeight;
	private int mMapID;

	public MapThumbnailTask(Context context, ServerConnection connection, ImageView imageView, int position, int width, int height)
	{
		mContext = context;
		mConnection = connection;
		mImageView = imageView;
		mPosition = position;
		mWidth = width;
		mHeight = height;
	}

	@Override
	protected Bitmap doInBackground(Integer... params)
	{
		// Only the first argument is read, so executeOnExecutor must be given the map ID first.
		mMapID = params[0];    // map ID is the parameter passed in
		Bitmap result = null;
		try
		{
			result = Cache.getBitmap(mContext, MAP_THUMBNAIL_CACHE, Integer.toString(mMapID));
			// A thumbnail found here is returned as is, without being copied into the memory
			// cache.
			if (result == null)
			{
				// get the map image data
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT FaciMapID, MapData FROM FM_FacilityMap WHERE FaciMapID = ")
						.append(String.valueOf(mMapID))
						.append(" ;");
				CommandChannelCommand imageCommand = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_SQL_QUERY, mConnection, 0, 0, 0, sql.toString(), "", "");
				NetworkResponse imageResponse = NetworkIO.send(imageCommand, mConnection.getCommandSocketAddress());

				// Any other result code leaves result null, so the view keeps whatever it already
				// shows.
				if (imageResponse.getResultCode() == NetworkResponse.RESPONSE_DATA)
				{
					String xml = XMLParser.parseMapImage(imageResponse);
					result = getMapImage(xml, mMapID);
					if (result != null)
					{
						Cache.putBitmap(mContext, MAP_CACHE, Integer.toString(mMapID), result);
					}

					// If decoding gave null, this call throws on the null bitmap; the catch below
					// turns that into a null result.
					result = getMapThumbnail(result, mMapID);
					if (result != null)
					{
						// This uses the same key format the adapter reads from, ID appended after
						// an underscore.
						App.getMemCache().save(MAP_THUMBNAIL_CACHE + "_" + Integer.toString(mMapID), result);
						Cache.putBitmap(mContext, MAP_THUMBNAIL_CACHE, Integer.toString(mMapID), result);
					}
				}
			}
		}
		catch (Exception ex)
		{

		}
		return result;
	}

	@Override
	protected void onPostExecute(Bitmap result)
	{
		if (result != null)
		{
			// Set bitmap only if the image view still shows this position
			if (Integer.valueOf(mImageView.getTag().toString()) == mPosition)
			{
				mImageView.setImageBitmap(result);
			}
		}
	}

	private Bitmap getMapImage(String xml, int mapID)
	{
		// The text returned by the parser is treated as Base64-encoded image bytes.
		byte[] decodedBytes = Base64.decode(xml, Base64.DEFAULT);
		// Both dimensions come from the map record held by the data manager, not from the decoded
		// bytes, so a record must exist for this ID.
		FacilityMap map = App.getDataManager().getMap(mapID);

		// get the image size, resize proportionally and decode the image
		Dimension maxSize = new Dimension(2048, 2048);
		Dimension mapSize = new Dimension(map.getImageWidth(), map.getImageHeight());
		Dimension scaledSize = Dimension.getScaledDimension(mapSize, maxSize);

		// The sample size set below is the full width divided by the scaled width. For example, a
		// 4096-pixel-wide map scaled to 2048 gives 4096 / 2048 = 2, and Math.max keeps the divisor
		// at least 1 if the scaled width is 0.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = true;
		// Decode at a power-of-two fraction of the full size that is no smaller than the scaled size.
		options.inSampleSize = mapSize.width / Math.max(1, scaledSize.width);

		Bitmap bitmap = null;
		try
		{
			// A decode failure leaves bitmap null rather than ending the task.
			bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length, options);
		}
		catch (Exception ex)
		{

		}
		return bitmap;
	}

	private Bitmap getMapThumbnail(Bitmap map, int mapID)
	{
		Dimension thumbnailSize = new Dimension(mWidth, mHeight);
		Dimension mapSize = new Dimension(map.getWidth(), map.getHeight());
		Dimension scaledSize = Dimension.getScaledDimension(mapSize, thumbnailSize);

		// The map is scaled to the size fitted within mWidth by mHeight, with filtering turned
		// off.
		return Bitmap.createScaledBitmap(map, scaledSize.width, scaledSize.height, false);
	}
}
