/*
 * Binds a list of doors to rows that show the door name, the name of its linked camera and a
 * thumbnail from that camera. Each row finds its camera through the door's camera ID in
 * App.getDataManager(), and the camera's server supplies the connection that a background
 * ThumbnailTask uses. getItem works by row position, while getItemId reports the door ID.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.Door;
import com.qualevan.vimobileplus.data.Server;

import java.util.ArrayList;

public class DoorDirectoryAdapter extends BaseAdapter {
	
	private final ArrayList<Door> mDoors;
	private Context mContext;
	private final Dimension mMaxDimension;
	
	public DoorDirectoryAdapter(Context context, ArrayList<Door> doors) {
        mContext = context;
        mDoors = doors;

        // The thumbnail bounds come from dp integer resources converted to pixels for this screen.
        // They cap every thumbnail size requested below.
        int thumbWidth = Utils.convertDpToPixels(mContext, mContext.getResources().getInteger(R.integer.thumbnail_width));
        int thumbHeight = Utils.convertDpToPixels(mContext, mContext.getResources().getInteger(R.integer.thumbnail_height));
 
        mMaxDimension = new Dimension(thumbWidth, thumbHeight);
}
	
@Override
public View getView(final int position, View convertView, ViewGroup parent) {
	DoorDirectoryViewHolder holder;
	try{
		// Recycled rows reuse the holder stored in their tag, so findViewById runs only when a row
		// is first inflated.
		if (convertView == null) {
		    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = new View(mContext);
		    convertView = inflater.inflate(R.layout.camera_row, null);
		
		    holder = new DoorDirectoryViewHolder();
		    holder.Title = (TextView) convertView.findViewById(R.id.tv_directory_item_text_title);
		    holder.Subtitle = (TextView) convertView.findViewById(R.id.tv_directory_item_text_subtitle);
		    holder.Thumbnail = (ImageView) convertView.findViewById(R.id.iv_directory_item_icon);
		
		    convertView.setTag(holder);
		} else {
		    holder = (DoorDirectoryViewHolder) convertView.getTag();
		}
		
		int cameraID = mDoors.get(position).getCameraID();
		
		Camera camera = App.getDataManager().getCamera(cameraID);
		
		String doorName = mDoors.get(position).getName();
		holder.Title.setText(doorName);
		
		// A door whose camera is not found gets an empty subtitle, an empty thumbnail and no
		// thumbnail load; the position tag keeps a recycled row's earlier load from drawing on it.
		if (camera == null){
			holder.Subtitle.setText("");
			holder.Thumbnail.setTag(position);
			holder.Thumbnail.setImageResource(android.R.color.transparent);
		}else{
			
			Server server = App.getDataManager().getServer(camera.getServerID());
			holder.Subtitle.setText(camera != null ? camera.getName() : "");
            holder.Thumbnail.setTag(position);

            Dimension imgSize = new Dimension(camera.getFrameWidth(), camera.getFrameHeight());
            // Fits the camera frame inside the thumbnail bounds while keeping its aspect ratio.
            // For a 1920x1080 frame and 160x120 bounds, the width becomes 160 and the height
            // 160*1080/1920 = 90, which already fits within 120.
            Dimension finalSize = Dimension.getScaledDimension(imgSize, mMaxDimension);
            
            // A thumbnail cached under this camera's key is shown at once, and the task below is
            // started either way.
            Bitmap bmap = App.getMemCache().get("THUMBNAIL_CACHE_" + Integer.toString(camera.getID()));
            if (bmap != null) {
                holder.Thumbnail.setImageBitmap(bmap);
                holder.Thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            
            ThumbnailTask task = new ThumbnailTask(mContext, server.getConnection(), holder.Thumbnail, position);
            // Runs on the thread pool so that several rows can load at the same time. The task
            // receives the camera ID and the scaled width and height.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, camera.getID(), finalSize.width, finalSize.height);
			
		}

		} catch (Exception e) {
      
		}
		// Any exception raised while binding is dropped, and the row is returned as far as it was
		// filled.
		return convertView;
	}
	
	@Override
	public int getCount() {
	    return mDoors.size();
	}
	
	@Override
	public Object getItem(int position) {
	    return mDoors.get(position);
	}
	
	@Override
	public long getItemId(int position) {
	    // DirectoryFragment's door click handler uses this value to look the door up again.
	    return mDoors.get(position).getID();
	}
	
	static class DoorDirectoryViewHolder {
        TextView Title;
        TextView Subtitle;
        ImageView Thumbnail;
    }
	
}
