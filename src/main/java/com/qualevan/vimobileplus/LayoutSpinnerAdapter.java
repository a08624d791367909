/*
 * Feeds a spinner with layout names, one row per Layout in the list given to the constructor. The
 * list is held by reference, so the adapter sees later changes to it once the spinner refreshes.
 * The drop-down rows come from getView as well, so the closed spinner and its open list show the
 * same row.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.Layout;

import java.util.ArrayList;

public class LayoutSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
    private Context mContext;
    private final ArrayList<Layout> mLayouts;

    public LayoutSpinnerAdapter(Context context, ArrayList<Layout> layouts)
    {
        this.mContext = context;
        this.mLayouts = layouts;
    }

    public int getCount()
    {
        return mLayouts.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getView(position, convertView, parent);
    }

    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        try
        {
            // A row is inflated only when no recycled view is offered; a recycled row is just
            // rebound with the new name.
            if (convertView == null)
            {
                convertView = new View(mContext);
                convertView = inflater.inflate(R.layout.server_spinner, null);
            }

            Layout layout = mLayouts.get(position);

            TextView textView = (TextView) convertView.findViewById(R.id.spinner_adapter_title);
            textView.setText(layout.getName());
            // Padding is in raw pixels (10 left, 5 top, 10 right, 0 bottom), so it is not scaled
            // by screen density.
            textView.setPadding(10, 5, 10, 0);
        }
        catch (Exception ex)
        {
        }

        return convertView;
    }
}
