/*
 * Shows the cameras of one layout as a grid and opens a fullscreen camera view for the tapped
 * cell. newInstance stores the layout id under the "ENTERPRISE_ID" argument, and getLayoutID reads
 * it back. onCreateView uses that id to fetch the layout's cameras from the app's data manager and
 * sizes the grid from the screen metrics minus the action bar height. It hands the cameras, size
 * and column count to a LayoutAdapter. A click looks up the camera at the tapped position in that
 * same list and passes its id to FullscreenCameraActivity under the same "ENTERPRISE_ID" key.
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

import java.util.ArrayList;

public class LayoutFragment extends Fragment
{
    private GridView mGridView;
    private ArrayList<Camera> mCameras;

    /**
     * Use this factory rather than the constructor: the id travels in the arguments Bundle, which
     * the framework restores when it recreates the fragment.
     */
    public static LayoutFragment newInstance(int iID)
    {
        LayoutFragment f = new LayoutFragment();
        Bundle args = new Bundle();
        args.putInt("ENTERPRISE_ID", iID);
        f.setArguments(args);

        return f;
    }

    public int getLayoutID()
    {
        // Falls back to -1 when the fragment was built without the "ENTERPRISE_ID" argument.
        return getArguments().getInt("ENTERPRISE_ID", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.grid, container, false);
        mGridView = (GridView) root.findViewById(R.id.gridView1);

        App.getDataManager().getLayout(getLayoutID());
        mCameras = App.getDataManager().getCamerasByLayout(getLayoutID());

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int iWidth = metrics.widthPixels;
        int iHeight = metrics.heightPixels;

        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        // When the theme defines no actionBarSize, the full screen height is used; for example,
        // 1920 px minus a 56 dp bar at density 3 (168 px) gives 1752.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
            iHeight -= actionBarHeight;
        }

        // The column count comes from resources, so configuration qualifiers can give a different
        // value per screen.
        int iColumns = getActivity().getResources().getInteger(R.integer.grid_columns);

        mGridView.setNumColumns(iColumns);
        mGridView.setAdapter(new LayoutAdapter(mGridView.getContext(), mCameras, iWidth, iHeight, iColumns));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes mCameras directly, so the adapter must keep the list's
                // order.
                Camera camera = mCameras.get(position);

                if (camera != null)
                {
                    App.getDataManager().getServer(camera.getServerID());

                    Intent intent = new Intent(getActivity(), FullscreenCameraActivity.class);
                    intent.putExtra("ENTERPRISE_ID", camera.getID());
                    startActivity(intent);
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
