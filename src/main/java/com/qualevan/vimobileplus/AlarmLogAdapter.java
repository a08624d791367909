/*
 * Feeds alarm log items to a list view, one row per item, showing the start time as the title and
 * the duration in seconds and frame count as the subtitle. Each row is inflated from log_row once,
 * and its child views are cached in a holder stored as the row's tag, so recycled rows only need
 * rebinding. The adapter keeps the caller's list rather than a copy, so changes to that list
 * appear on the next getView.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.AlarmLogItem;

import java.util.ArrayList;

/**
 * Adapter for a list of alarm log items
 */
public class AlarmLogAdapter extends BaseAdapter
{

    public AlarmLogAdapter( Context context, ArrayList<AlarmLogItem> alarms)
    {
        super();
        mAlarmLogItems = alarms;
        mContext = context;
    }

    private Context mContext;
    private final ArrayList<AlarmLogItem> mAlarmLogItems;

    /* View Holder for the list */
    static class AlarmLogViewHolder
    {
        TextView Title, Subtitle;
        ImageView Thumbnail;
    }

    @Override
    public View getView( final int position, View convertView, final ViewGroup parent)
    {
        if( convertView == null)
        {
            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            // If inflation throws, this empty View is returned so the list still gets a row.
            // Because it carries no holder, binding it later fails inside the try below.
            convertView = new View(mContext);

            try {convertView = inflater.inflate( R.layout.log_row, null);} catch (Exception ex) { return convertView;/*Somehow we did not inflate correctly.*/}

            final AlarmLogViewHolder viewHolder = new AlarmLogViewHolder();
            viewHolder.Title = (TextView) convertView.findViewById(R.id.log_item_title);
            viewHolder.Subtitle = (TextView) convertView.findViewById(R.id.log_item_subtitle);
            viewHolder.Thumbnail = (ImageView) convertView.findViewById(R.id.log_item_icon);
            convertView.setTag(viewHolder);

        }
        // Any exception while binding, such as a recycled row without a holder or a position past
        // the list, is swallowed and the row is returned as it was.
        try
        {
            AlarmLogViewHolder holder = (AlarmLogViewHolder) convertView.getTag();

            AlarmLogItem alarmLogItem = mAlarmLogItems.get(position);

            holder.Title.setText(alarmLogItem.getStartTime());
            holder.Subtitle.setText(String.valueOf(alarmLogItem.getDuration()) + " seconds, " + String.valueOf(alarmLogItem.getFrameCount()) + " frames");
            // Only the row position is recorded on the icon; no image is set here.
            holder.Thumbnail.setTag(position);
        }
        catch (Exception ex)
        {
        }
        return convertView;
    }

    @Override
    public int getCount()
    {
        return mAlarmLogItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mAlarmLogItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Row IDs come from each alarm log item's own ID, not from its position.
        return mAlarmLogItems.get(position).getID();
    }
}
