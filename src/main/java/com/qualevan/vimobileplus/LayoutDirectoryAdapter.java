/*
 * List adapter for layouts. Each row shows the layout's name, its description and an icon chosen
 * by layout type. Rows are reused through a holder kept in the row's tag, so the view lookups run
 * once per inflated row.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.Layout;

import java.util.ArrayList;

public class LayoutDirectoryAdapter extends BaseAdapter
{
	/**
	 * Held by reference, so getCount and getView reflect changes made to this list by its owner.
	 */
	private final ArrayList<Layout> mLayouts;
	private Context mContext;
	
	public LayoutDirectoryAdapter(Context c, ArrayList<Layout> layouts) 
	{
		mContext = c;
		mLayouts = layouts;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) 
	{
		try{
			
			LayoutDirectoryViewHolder holder;
			
			if (convertView == null)
			{
				LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				convertView = new View(mContext);

				try
				{
					// Inflated with no parent. If this throws, the bare View built just above is
					// returned without a holder.
					convertView = li.inflate(R.layout.directory_row, null);
				}
				catch(Exception ex)
				{	return convertView;
				}

				holder = new LayoutDirectoryViewHolder();
				holder.Title = (TextView) convertView.findViewById(R.id.tv_directory_item_text_title);
                holder.Subtitle = (TextView) convertView.findViewById(R.id.tv_directory_item_text_subtitle);
                holder.Thumbnail = (ImageView) convertView.findViewById(R.id.iv_directory_item_icon);
				convertView.setTag(holder);
			}
			else
				holder = (LayoutDirectoryViewHolder)convertView.getTag(); 
			
			Layout layout = mLayouts.get(position);
			
			holder.Title.setText(layout.getName());
			holder.Subtitle.setText(layout.getLayoutDescription());
			// The icon view is tagged with the row's position.
			holder.Thumbnail.setTag(position);
			
			// pick the icon for the layout type
			switch (layout.getLayoutType())
			{
			case 0:
				holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_0));
				break;
			case 1:
				holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_1));
				break;
			case 2:
				holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_2));
				break;
			case 3:
				holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_3));
				break;
			case 4:
				holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_4));
				break;
			case 5:
				holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_5));
				break;
			case 6:
				holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_6));
				break;
			case 7:
				holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_7));
				break;
			case 8:
				holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_8));
				break;
			case 9:
				holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_9));
				break;
			case 10:
				holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_10));
				break;
		    case 14:
		        holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_11));
		        break;
		    case 19:
		        holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_12));
		        break;
		    case 20:
	             holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_13));
	             break;
	        default:
					break;
				}
		}catch(Exception ex ){}

		return convertView;
	}

	@Override
    public int getCount() {
        return mLayouts.size();
    }

    @Override
    public Object getItem(int position) {
        return mLayouts.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Row IDs are layout IDs rather than positions.
        return mLayouts.get(position).getID();
    }
    
    /**
     * Holds the three row views found once when the row is inflated.
     */
    static class LayoutDirectoryViewHolder
    {
    	TextView Title;
        TextView Subtitle;
        ImageView Thumbnail;
    }
}
