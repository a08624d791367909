/*
 * Shows the cameras of one server in a grid and opens a fullscreen view for the camera that is
 * tapped. newInstance puts the server ID in the fragment arguments, and onCreateView uses it to
 * look up that server and its cameras. The grid is sized from the screen less the action bar, and
 * the cameras and size go to a LayoutAdapter. If the server is not found, the initialization
 * activity is started instead and no view is returned.
 */
package com.qualevan.vimobileplus;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.Server;

import java.util.ArrayList;

public class ServerFragment extends Fragment
{
	private GridView mGridView;
	private ArrayList<Camera> mCameras;

	/**
	 * Use this factory rather than the constructor, so the ID travels in the arguments bundle,
	 * which Android keeps when it re-creates the fragment.
	 */
	public static ServerFragment newInstance(int serverID)
	{
		ServerFragment f = new ServerFragment();
		Bundle args = new Bundle();
		args.putInt("ENTERPRISE_ID", serverID);
		f.setArguments(args);
		return f;
	}

	public int getServerID()
	{
		// Returns -1 when the key is absent.
		return getArguments().getInt("ENTERPRISE_ID", -1);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.grid, container, false);
		mGridView = (GridView)root.findViewById(R.id.gridView1);
		Server server = App.getDataManager().getServer(getServerID());
		if (server == null)
		{
			Intent i = new Intent(getActivity(), Activity_Initialize.class);
			startActivity(i);
			// Returning null leaves the fragment with no view while the initialization activity
			// takes over.
			return null;
		}
		mCameras = App.getDataManager().getCamerasByServer(server.getID());


		DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
		int displayWidth = displayMetrics.widthPixels;
		int displayHeight = displayMetrics.heightPixels;

		TypedValue tv = new TypedValue();
		// The action bar height is subtracted only when the theme resolves actionBarSize.
		if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, displayMetrics);
			displayHeight = displayHeight - actionBarHeight;
		}

		int columns = getActivity().getResources().getInteger(R.integer.grid_columns);
		mGridView.setNumColumns(columns);
		// The adapter receives the full width, the height left after the action bar, and the
		// column count from resources.
		mGridView.setAdapter(new LayoutAdapter(mGridView.getContext(), mCameras, displayWidth, displayHeight, columns));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The grid position indexes mCameras directly, so the adapter must show the
				// cameras in the list's order.
				Camera camera = mCameras.get(position);
				if (camera != null)
				{
					App.getDataManager().getServer(camera.getServerID());
					Intent myIntent = new Intent(getActivity(), FullscreenCameraActivity.class);
					// The camera's ID goes under the same "ENTERPRISE_ID" key that this fragment
					// uses for the server ID.
					myIntent.putExtra("ENTERPRISE_ID", camera.getID());
					startActivity(myIntent);
				}
				else
				{
					Utils.MessageBox(getActivity(), "Unknown Camera Selection", "Selected camera is null?", null);
				}
			}
		});

		return mGridView;
	}


}
