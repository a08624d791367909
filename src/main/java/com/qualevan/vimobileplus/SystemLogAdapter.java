/*
 * List adapter that shows system log entries, each with its title and log time. Rows come from the
 * log_row layout. A view holder stored in each row's tag lets reused rows skip the findViewById
 * lookups. getItem and getItemId read straight from the list given to the constructor.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.SystemLogItem;

import java.util.ArrayList;

public class SystemLogAdapter extends BaseAdapter {
    private Context mContext;
    private final ArrayList<SystemLogItem> mSystemLogItems;

    public SystemLogAdapter(Context context, ArrayList<SystemLogItem> logItems)
    {
        mContext = context;
        mSystemLogItems = logItems;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try{
            SystemLogViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The blank view is the fallback that is returned if inflation fails.
                convertView = new View(mContext);
                try{
                    convertView = inflater.inflate(R.layout.log_row, null);
                }catch(Exception ex){
                    return convertView; //this is the default starting state of convertView in case of an exception.
                }
                holder = new SystemLogViewHolder();
                holder.Title = (TextView)convertView.findViewById(R.id.log_item_title);
                holder.Subtitle = (TextView)convertView.findViewById(R.id.log_item_subtitle);
                holder.Thumbnail = (ImageView)convertView.findViewById(R.id.log_item_icon);
                // Storing the holder in the tag lets a reused row get its child views back without
                // searching again.
                convertView.setTag( holder );
            }
            else
            {
                // A reused blank fallback view has no holder. The exception that follows is
                // swallowed and the view is returned unchanged.
                holder = (SystemLogViewHolder)convertView.getTag();
            }
            SystemLogItem item = mSystemLogItems.get(position);
            holder.Title.setText(item.getTitle());
            holder.Subtitle.setText(item.getLogTime());
            // The icon's tag holds the row position, so code that handles the icon can find out
            // which entry it belongs to.
            holder.Thumbnail.setTag(Integer.valueOf(position));
        }catch(Exception ex){

        }
        return convertView;
    }
    @Override
    public int getCount(){
        return mSystemLogItems.size();
    }

    @Override
    public Object getItem(int position){
        return mSystemLogItems.get(position);
    }

    @Override
    public long getItemId(int position){
        // The id comes from the log entry rather than the position. A position outside the list
        // throws here instead of returning a default.
        return mSystemLogItems.get(position).getID();
    }

    // View holder - used to speed up list performance
    static class SystemLogViewHolder {
        TextView Title;
        TextView Subtitle;
        ImageView Thumbnail;
    }
}
