/*
 * Spinner adapter that shows one row per server in the given list, with each row showing the
 * server name. Rows are inflated from the server_spinner layout or reused from convertView, and
 * the drop-down list uses the same rows. getItem always returns null and getItemId always returns
 * 0, so callers can identify a choice only by its position.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.Server;

import java.util.ArrayList;

public class ServerSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private Context mContext;
    /**
     * The list is kept by reference, so changes the caller makes to it show up the next time the
     * view is drawn.
     */
    private final ArrayList<Server> mServers;

    public ServerSpinnerAdapter(Context context, ArrayList<Server> servers)
    {
        mContext = context;
        mServers = servers;
    }

    public int getCount(){
        return mServers.size();
    }

    public Object getItem(int position){
        return null;
    }

    public long getItemId(int position){
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = convertView;
        if(rowView == null)
        {
            // The blank view is made before inflating so that a failed inflation still has
            // something to return.
            View emptyView;
            try{
                emptyView = new View(mContext);
            }catch(Exception ex){
                return null;
            }
            try{
                rowView = inflater.inflate(R.layout.server_spinner, null);
            }catch(Exception ex){
                // fall back to an empty view if inflation fails
                return emptyView;
            }
        }
        try{
            // A bad position, or a row without the title view, throws here and is ignored, so a
            // reused row keeps whatever title it had before.
            String title = mServers.get(position).getName();

            TextView spinnerTitle      = (TextView) rowView.findViewById(R.id.spinner_adapter_title);
            spinnerTitle.setText(title);
        }catch(Exception ex){

        }

            return rowView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
