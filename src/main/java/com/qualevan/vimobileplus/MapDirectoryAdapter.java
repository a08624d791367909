/*
 * Supplies one list row per facility map, showing the map's name, the name of the server that owns
 * it, and a thumbnail. getView reuses row views through a holder stored in each view's tag. It
 * fills the thumbnail from the in-memory cache at once, then starts a MapThumbnailTask that may
 * replace it later. The thumbnail view's tag holds the row position, so that task can tell whether
 * the row has since been reused for another map.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.FacilityMap;
import com.qualevan.vimobileplus.data.Server;

import java.util.ArrayList;

public class MapDirectoryAdapter extends BaseAdapter
{
	private Context mContext;
	private final ArrayList<FacilityMap> mMaps;

	public MapDirectoryAdapter(Context context, ArrayList<FacilityMap> maps)
	{
		mContext = context;
		mMaps = maps;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			MapDirectoryViewHolder holder;
			// A null convertView means no recycled row is available, so the layout is inflated and
			// its child views are looked up once and kept in the holder.
			if (convertView == null)
			{
				LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View dummyView = new View(mContext);
				try
				{
					convertView = layoutInflater.inflate(R.layout.map_row, null);
				}
				catch (Exception ex)
				{
					// fall back to an empty view if the row layout cannot be inflated
					convertView = dummyView;
					return convertView;
				}
				holder = new MapDirectoryViewHolder();
				holder.Title = (TextView)convertView.findViewById(R.id.tv_directory_item_text_title);
				holder.Subtitle = (TextView)convertView.findViewById(R.id.tv_directory_item_text_subtitle);
				holder.Thumbnail = (ImageView)convertView.findViewById(R.id.iv_directory_item_icon);
				convertView.setTag(holder);
			}
			else
			{
				// A recycled row already carries the holder that was set when it was first
				// inflated.
				holder = (MapDirectoryViewHolder)convertView.getTag();
			}

			FacilityMap map = mMaps.get(position);
			Server server = App.getDataManager().getServer(map.getServerID());
			holder.Title.setText(map.getName());
			holder.Subtitle.setText(server.getName());

			// The task compares this tag with its own position before setting its bitmap, so a
			// late result for a reused row is dropped.
			holder.Thumbnail.setTag(position);
			int width = Utils.convertDpToPixels(mContext, mContext.getResources().getInteger(R.integer.thumbnail_width));
			int height = Utils.convertDpToPixels(mContext, mContext.getResources().getInteger(R.integer.thumbnail_height));
			// The key matches the one MapThumbnailTask saves under; for example, map ID 12 gives
			// "MAP_THUMBNAIL_CACHE_12". A cache miss sets null, which clears an image left over
			// from a recycled row.
			holder.Thumbnail.setImageBitmap(App.getMemCache().get(MapThumbnailTask.MAP_THUMBNAIL_CACHE + "_" + Integer.toString(map.getID())));
			MapThumbnailTask task = new MapThumbnailTask(mContext, server.getConnection(), holder.Thumbnail, position, width, height);
			// A task is started on every bind, whether or not the image was cached; the pool
			// executor lets thumbnails for several rows load in parallel.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map.getID());
		}
		catch (Exception ex)
		{

		}
		return convertView;
	}

	@Override
	public int getCount()
	{
		return mMaps.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mMaps.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Item IDs are the map IDs, not the positions.
		FacilityMap map = mMaps.get(position);
		return map.getID();
	}

	static class MapDirectoryViewHolder
	{
		TextView Title;
		TextView Subtitle;
		ImageView Thumbnail;
	}

}
