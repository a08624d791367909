/*
 * Shows one server or one layout, chosen by the "ENTERPRISE_ID" intent extra. The ID is checked as
 * a server first, and a ServerFragment or LayoutFragment fills the content area. The action bar's
 * list spinner holds all servers or all layouts, and picking one replaces the fragment. For
 * servers, a pick also updates mItemID, so the info and log menu items open the server now shown.
 * The home item starts Activity_Main and finishes this activity.
 */
package com.qualevan.vimobileplus;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.Layout;
import com.qualevan.vimobileplus.data.Server;

import java.util.ArrayList;

public class LayoutActivity extends Activity implements ActionBar.OnNavigationListener
{
	private static final String TAG = "LayoutActivity";
	/**
	 * Default when the intent has no "ENTERPRISE_ID" extra.
	 */
	private static final int MISSING_OR_UNDEFINED = -1;
	private static int width;
	private static int height;
	private Context mContext;
	private int mItemID;
	private GridView gridView;
	private ArrayList<Camera> mCameras;
	private boolean mIsServer;
	private boolean mIsLayout;
	
	public LayoutActivity()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mContext = this;
		mItemID = this.getIntent().getIntExtra("ENTERPRISE_ID", MISSING_OR_UNDEFINED);
		// If an ID matches both a server and a layout, the server branches win everywhere below.
		mIsServer = App.getDataManager().getServer(mItemID) != null;
		mIsLayout = App.getDataManager().getLayout(mItemID) != null;
		
		// Only on first creation. After a recreate, the fragment manager restores the earlier
		// fragment, and adding another would stack a second one. An ID that matches neither list
		// still falls to the LayoutFragment branch.
		if (savedInstanceState == null) 
		{
			if (mIsServer)
				getFragmentManager().beginTransaction().add(android.R.id.content, ServerFragment.newInstance(mItemID)).commit();
			else
				getFragmentManager().beginTransaction().add(android.R.id.content, LayoutFragment.newInstance(mItemID)).commit();
		}
		
		ActionBar bar = getActionBar();
		Utils.initActionBar(bar, getResources().getDrawable(R.drawable.header_background), getResources().getString(R.string.oem_app_name));
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		// The spinner adapter wraps the same list that onNavigationItemSelected indexes by
		// position, so the two must come from the same data manager call.
		if (mIsServer)
		{
			bar.setListNavigationCallbacks(new ServerSpinnerAdapter(mContext, App.getDataManager().getServers()), this);
			Server current = App.getDataManager().getServer(mItemID);
			// Moves the spinner to the entry being shown instead of the list's first entry.
			if (current != null)
				bar.setSelectedNavigationItem(App.getDataManager().getServers().indexOf(current));
		}
		else if (mIsLayout)
		{
			bar.setListNavigationCallbacks(new LayoutSpinnerAdapter(mContext, App.getDataManager().getLayouts()), this);
			Layout current = App.getDataManager().getLayout(mItemID);
			if (current != null)
				bar.setSelectedNavigationItem(App.getDataManager().getLayouts().indexOf(current));	
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    { 
    	// Inflate the settings menu; this adds items to the action bar if it is present.
    	if (mIsServer)
    		getMenuInflater().inflate(R.menu.server, menu);
        return true;
    }
	
	@Override
	public boolean onMenuItemSelected(int featureID, MenuItem item)
	{
		int nId = item.getItemId();
	    if ( nId == android.R.id.home )
	    {
		    // With no context, the event is consumed without leaving the activity.
		    if( mContext == null)
			    return	true;
		    
		    try
		    {
		    	startActivity(new Intent(mContext, Activity_Main.class));
		    }
		    catch (Exception e)
		    {}

		    // Finishes even when starting Activity_Main failed, because that exception is
		    // swallowed.
		    finish();
	    }
	    else if ( nId == R.id.menu_server_info )
	    {
	    	Intent intent = new Intent(mContext, ServerInfoActivity.class);
	    	// Uses mItemID, which onNavigationItemSelected updates, so the info screen matches the
	    	// server in the spinner.
	    	intent.putExtra("ENTERPRISE_ID", mItemID);
	    	this.startActivity(intent);	        
	    }
	    else if (nId == R.id.menu_system_log) 
	    {
	    	Intent intent = new Intent(mContext, ExpandableLogViewerActivity.class);
	    	intent.putExtra("ENTERPRISE_ID", mItemID);
			startActivity(intent);
		}
	    
	    return true;
	}
	
	@Override
	public boolean onNavigationItemSelected(int position, long itemID) 
	{
		if (mIsServer)
		{
			// position indexes getServers(), the list given to the spinner adapter.
			Server server = App.getDataManager().getServers().get(position);
			if (server != null)
			{
				// The server menu then acts on the server now shown.
				mItemID = server.getID();
				getFragmentManager().beginTransaction().replace(android.R.id.content, ServerFragment.newInstance(server.getID())).commit();
			}
		}
		else if (mIsLayout)
		{
			// mItemID is left as it was here, since the layout case has no menu that reads it.
			Layout layout = App.getDataManager().getLayouts().get(position);
			if (layout != null)
				getFragmentManager().beginTransaction().replace(android.R.id.content, LayoutFragment.newInstance(layout.getID())).commit();
			
		}
		
		// Returning false reports the navigation event as not consumed.
		return false;
	}
}
