/*
 * Supplies one list row per server, showing its name and either its camera count or a coloured
 * "Not connected" label, with a matching icon. Rows are reused through a holder kept in each
 * view's tag. Connection state and camera counts are read again on every bind, so refreshing the
 * list picks up changes.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.Server;

import java.util.ArrayList;

public class ServerDirectoryAdapter extends BaseAdapter
{
	private Context mContext;
	private final ArrayList<Server> mServers;


	public ServerDirectoryAdapter(Context context, ArrayList<Server> servers)
	{
		this.mContext = context;
		mServers = servers;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			ServerDirectoryViewHolder holder;
			// Inflation and the holder lookups happen only when no recycled row is supplied.
			if (convertView == null)
			{
				LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View dummyView = new View(mContext);
				try
				{
					convertView = layoutInflater.inflate(R.layout.server_row, null);
				}
				catch (Exception ex)
				{
					// fall back to an empty view if the row layout cannot be inflated
					convertView = dummyView;
					return convertView;
				}
				holder = new ServerDirectoryViewHolder();
				holder.Title = (TextView)convertView.findViewById(R.id.tv_directory_item_text_title);
				holder.Subtitle = (TextView)convertView.findViewById(R.id.tv_directory_item_text_subtitle);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ServerDirectoryViewHolder)convertView.getTag();
			}
			Server server = mServers.get(position);
			String title = server.getName();
			holder.Title.setText(title);

			if (server.isConnected())
			{
				int serverID = server.getID();
				int size = App.getDataManager().getCameraCountByServer(serverID);
				// The count is read from the data manager at bind time; for example, 4 gives "4
				// cameras".
				holder.Subtitle.setText(String.valueOf(size) + " cameras");
			}
			else
			{
				SpannableString spanString = new SpannableString("Not connected");
				// The span runs from 0 to 13, the full length of "Not connected", so the whole
				// label takes the vi_blue colour.
				spanString.setSpan(new ForegroundColorSpan(convertView.getContext().getResources().getColor(R.color.vi_blue)), 0, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.Subtitle.setText(spanString);
			}

			// The icon is looked up on every bind instead of being kept in the holder.
			ImageView directoryIcon = (ImageView)convertView.findViewById(R.id.iv_directory_item_icon);
			// Both branches set an icon, so a recycled row never keeps the icon of the other
			// state.
			if (server.isConnected())
			{
				directoryIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_server_333));
			}
			else
			{
				directoryIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_server_status_down));
			}


		}
		catch (Exception ex)
		{
		}
		return convertView;
	}

	@Override
	public int getCount()
	{
		return mServers.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mServers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		Server server = mServers.get(position);
		// Item IDs are the server IDs, not the positions.
		return server.getID();
	}


	static class ServerDirectoryViewHolder
	{
		TextView Title;
		TextView Subtitle;
	}
}
