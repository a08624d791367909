/*
 * Lists task conditions as rows that show the task name as the title, a fixed subtitle and a fixed
 * icon. Each row's views are found once and kept in a holder stored in the row's tag, so recycled
 * rows skip the lookups. Item IDs are the conditions' IDs.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.TaskCondition;

import java.util.ArrayList;

public class TaskDirectoryAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The caller's list is stored, not copied, so the row count and contents follow whatever that
     * list holds.
     */
    private final ArrayList<TaskCondition> mTasks;

    public TaskDirectoryAdapter( Context context, ArrayList<TaskCondition> tasks ) {
        mContext = context;
        mTasks = tasks;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TaskDirectoryViewHolder holder;
        View rowView = convertView;
        try {
            if( rowView == null ) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Placeholder returned unchanged, with no holder in its tag, if inflation throws.
                rowView = new View( mContext );
                try {
                    rowView = inflater.inflate(R.layout.server_row, null);
                } catch( Exception er ) {
                    return rowView;
                }
                // configure view holder
                holder = new TaskDirectoryViewHolder();
                holder.Title = (TextView) rowView.findViewById(R.id.tv_directory_item_text_title);
                holder.Subtitle = (TextView) rowView.findViewById(R.id.tv_directory_item_text_subtitle);
                rowView.setTag(holder);
            } else {
                // Recycled rows carry the holder set when they were first inflated; a recycled
                // placeholder has no holder, so binding throws and is swallowed below.
                holder = (TaskDirectoryViewHolder) rowView.getTag();
            }
            String title = mTasks.get(position).getName();
            holder.Title.setText(title);
            String subtitle = "Action Button";
            holder.Subtitle.setText(subtitle);
            // The icon view is not kept in the holder, so it is looked up on every bind.
            ImageView icon = (ImageView) rowView.findViewById(R.id.iv_directory_item_icon);
            Drawable dr = mContext.getResources().getDrawable(R.drawable.ic_action_dark);
            icon.setImageDrawable(dr);
        } catch( Exception ex ) {
            //ignore
        }
        return rowView;
    }

    static class TaskDirectoryViewHolder {
        TextView Title;
        TextView Subtitle;
    }

    @Override
    public int getCount() {
        return mTasks.size();
    }

    @Override
    public Object getItem(int position) {
        return mTasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are condition IDs, not positions.
        return mTasks.get(position).getConditionID();
    }
}
