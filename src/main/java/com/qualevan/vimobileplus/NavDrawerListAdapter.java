/*
 * Feeds NavDrawerItem objects to a list view. The count and items come straight from the list it
 * was given, and each row view is inflated once, then reused with its icon and title bound again
 * to the item at that position.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer, an icon and a title each, in the order of the drawer cells.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<NavDrawerItem> mItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> items) {
        this.mContext = context;
        this.mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row ID; NavDrawerItem carries no separate ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The list passes null when it has no view to recycle; attachToRoot is false because
            // the list view adds the row itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_list_item, parent, false);
        }
        NavDrawerItem item = mItems.get(position);
        // An icon of 0 or -1 means no icon, so setImageResource is skipped for it.
        if (item.getIcon() > 0) {
            ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.getIcon());
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
        return convertView;
    }
}
