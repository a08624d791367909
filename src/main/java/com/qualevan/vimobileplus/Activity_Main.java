package com.qualevan.vimobileplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.ConnectionInfo;
import com.qualevan.vimobileplus.data.ConnectionInfoEx;
import com.qualevan.vimobileplus.data.DataLoaderImpl;
import com.qualevan.vimobileplus.data.DataManager;
import com.qualevan.vimobileplus.data.Door;
import com.qualevan.vimobileplus.data.FacilityMap;
import com.qualevan.vimobileplus.data.FacilityMapItem;
import com.qualevan.vimobileplus.data.Layout;
import com.qualevan.vimobileplus.data.Server;
import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.data.ServerLoader;
import com.qualevan.vimobileplus.data.TaskCondition;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;
import com.qualevan.vimobileplus.tcpchannel.NetworkIO;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Activity_Main extends Activity implements
		DirectoryFragment.OnItemSelectedListener,
		ConnectDialogFragment.ConnectDialogListener {

	private static final String TAG = "MainActivity";

	// nav drawer title
	private CharSequence mDrawerTitle;

	// used to store app title
	private CharSequence mTitle;

	// slide menu items
	private String[] navMenuTitles;
	private TypedArray navMenuIcons;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private NavDrawerListAdapter adapter;
	private ArrayList<NavDrawerItem> navDrawerItems;

	private ProgressDialog mProgress;
	private Server mServerToRemove;
	private Server mServerToConnect;

	private static final String SETTING_SHOW_WHATS_NEW = "WHATS_NEW";

	private final Handler mHandler = new Handler();

	private Context mContext;
	private int mUnderlineColor = 0xFF0066B3;

	private CharSequence[] mImportServers;
	private ConnectionInfoEx[] mImportServerConnections;
	private boolean[] mItemsChecked;

	/**
	 * Lets an animated drawable redraw the action bar by setting it again as the background. Its
	 * frame callbacks run through mHandler on the thread that created the activity.
	 */
	private Drawable.Callback drawableCallback = new Drawable.Callback() {
		@Override
		public void invalidateDrawable(Drawable who) {
			getActionBar().setBackgroundDrawable(who);
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			mHandler.postAtTime(what, when);
		}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			mHandler.removeCallbacks(what);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Both titles start out the same. The drawer listener switches between them when the
		// drawer opens and closes.
		mTitle = mDrawerTitle =  Utils.getActionBarTitle(this);

		// load slide menu items
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

		// nav drawer icons from resources
		navMenuIcons = getResources().obtainTypedArray(
				R.array.nav_drawer_icons);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		// adding nav drawer items to array
		navDrawerItems = new ArrayList<NavDrawerItem>();
		// The order of these six entries must match nav_drawer_items, nav_drawer_icons and the
		// cellID cases in onItemSelected. A missing icon yields -1. All reads must happen before
		// recycle() below.
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1)));

		// Recycle the typed array
		navMenuIcons.recycle();

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getApplicationContext(),	navDrawerItems);
		mDrawerList.setAdapter(adapter);

		// enabling action bar app icon and behaving it as toggle button
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, //nav menu toggle icon
				R.string.app_name, //nav drawer open - description for accessibility
				R.string.app_name // nav drawer close - description for accessibility
		) {
			public void onDrawerClosed(View view) {
				getActionBar().setTitle(mTitle);
				// calling onPrepareOptionsMenu() to show action bar icons
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(mDrawerTitle);
				// calling onPrepareOptionsMenu() to hide action bar icons
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// This runs only on a fresh start. After recreation, the fragment manager restores the
		// fragment in frame_container.
		if (savedInstanceState == null) {
			// on first time display view for first cell
			displayView(0);
		}

		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
	}

	@Override
	public void onResume() {
		super.onResume();
		// mContext is set here rather than in onCreate, so it stays null until the first resume.
		// The async tasks check it for null before touching the UI.
		mContext = this;

		Utils.initActionBar(getActionBar(),
				getResources().getDrawable(R.drawable.header_background), getResources().getString(R.string.oem_app_name));

		// The about dialog appears once per versionName: the cached flag defaults to true for a
		// version not seen before and is set to false after showing. Any exception, such as a
		// missing package info, is swallowed and the dialog is skipped.
		try {
			String packageName = this.getPackageName();
			PackageInfo pInfo = getPackageManager().getPackageInfo(packageName, 0);
			String currentVersion = pInfo.versionName;

			// Show the about dialog once per app version.
			Boolean showWhatsNew = Cache.getBoolean(this, SETTING_SHOW_WHATS_NEW, currentVersion, true);
			if (showWhatsNew) {
				showAboutDialog();
				Cache.putBoolean(this, SETTING_SHOW_WHATS_NEW, currentVersion, false);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_about:
				showAboutDialog();
				break;
			case R.id.menu_add_server:
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

				boolean useMasterAccount = preferences.getBoolean("pref_key_use_master_account", true);
				String masterAccountName = preferences.getString("pref_key_master_account_name", "");
				// "---" is the default used when no password is set, which lets an intentionally
				// empty password be told apart from an unset one. An unset name or password falls
				// back to the credentials cached after the last successful connection.
				String masterAccountPswd = preferences.getString("pref_key_master_account_password", "---");

				// With the master account turned off, the dialog opens with blank credentials.
				if (!useMasterAccount) {
					masterAccountName = "";
					masterAccountPswd = "";
				} else {
					if (masterAccountName.equals("")) {
						masterAccountName = Cache.getString(this, "LAST_CONNECTION_INFO", "USER_NAME", "Administrator");
					}
					if (masterAccountPswd.equals("---")) {
						masterAccountPswd = Cache.getString(this, "LAST_CONNECTION_INFO", "USER_PASSWORD", "");
					}
				}

				// This connection is a new, unsaved entry with ID 0, blank name and addresses, and
				// the port pair 4010/4011 for both the first and second address.
				ConnectionInfo connInfo = new ConnectionInfo(0, "", "",
						4010, 4011,
						"", 4010, 4011,
						masterAccountName, masterAccountPswd);

				showConnectionDialog(connInfo);
				return true;
			case R.id.menu_help:
				showHelpDialog();
				break;
			case R.id.menu_refresh:
				// A refresh restarts the app through Activity_Initialize and finishes this
				// activity.
				Intent intent = new Intent(mContext,Activity_Initialize.class);
				startActivity(intent);
				finish();
				return true;
			case R.id.menu_settings:
				startActivity(new Intent(mContext,SettingsActivity.class));
				return true;
			default:
				// Any other item, including the app icon, toggles the drawer and then falls
				// through to super.
				if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
					mDrawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemSelected(int cellID, int itemID) {
		// The cases follow the nav drawer order built in onCreate, cells 0 to 5.
		switch (cellID) {
			case DirectoryFragment.DIRECTORY_TYPE_SERVERS: {
				Server server = App.getDataManager().getServers().get(itemID);
				if (server == null) {
					break;
				}
				if (server.isConnected()) {
					Intent intent = new Intent(mContext, LayoutActivity.class);

					// Pass the enterprise device ID for the server to display.
					intent.putExtra("ENTERPRISE_ID", server.getID());
					startActivity(intent);
					break;
				}

				showConnectionDialog(server.getConnectionInfo());
				break;
			}
			case DirectoryFragment.DIRECTORY_TYPE_CAMERAS: {
				final Camera camera = App.getDataManager().getCameras().get(itemID);
				if (camera == null) {
					break;
				}

				App.getDataManager().getServer(camera.getServerID());

				Intent intent = new Intent(mContext, FullscreenCameraActivity.class);
				// Pass the enterprise device ID for the camera to display.
				intent.putExtra("ENTERPRISE_ID", camera.getID());
				startActivity(intent);
				break;
			}
			case DirectoryFragment.DIRECTORY_TYPE_MAPS: {
				FacilityMap map = App.getDataManager().getMaps().get(itemID);
				if (map != null) {
					Intent intent = new Intent(mContext, MapActivity.class);
					intent.putExtra("ENTERPRISE_ID", map.getID());
					startActivity(intent);
				}
				break;
			}
			case DirectoryFragment.DIRECTORY_TYPE_LAYOUTS: {
				Layout layout = App.getDataManager().getLayouts().get(itemID);
				if (layout != null) {
					Intent intent = new Intent(mContext, LayoutActivity.class);
					// Pass the enterprise device ID for the layout to display.
					intent.putExtra("ENTERPRISE_ID", layout.getID());
					startActivity(intent);
				}
				break;
			}
			case DirectoryFragment.DIRECTORY_TYPE_DOORS: {
				Door door = App.getDataManager().getDoors().get(itemID);
				if (door != null) {
					// A door opens its camera's full-screen view. ENTERPRISE_ID carries the camera
					// ID and DOOR_ID carries the door.
					Intent intent = new Intent(mContext, FullscreenCameraActivity.class);
					// Pass the enterprise device ID of the door's camera.
					intent.putExtra("ENTERPRISE_ID", door.getCameraID());
					// Pass the Door ID for the door to display.
					intent.putExtra("DOOR_ID", door.getID());
					startActivity(intent);
				}
				break;
			}
			case DirectoryFragment.DIRECTORY_TYPE_TASKS: {
				TaskCondition task = App.getDataManager().getTasks().get(itemID);
				if (task != null) {
					Server server = App.getDataManager().getServer(task.getServerID());
					if (server != null) {
						// The thread pool executor lets the action run without waiting behind
						// other AsyncTasks on the serial executor.
						new ActionButtonTask(task, server.getConnection()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				break;
			}
		}
	}

    /**
     * Creates the context menu for the list items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The view tag holds the directory cell index as text, and only the servers cell (0) gets
		// a context menu. A non-numeric tag makes parseInt throw.
		if (Integer.parseInt(v.getTag().toString()) == DirectoryFragment.DIRECTORY_TYPE_SERVERS) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			DataManager dm = App.getDataManager();
			Server server = dm.getServers().get(info.position);
			menu.setHeaderTitle(server.getName());

			String[] menuItems = getResources().getStringArray(R.array.server_menu);
			for (int i = 0; i < menuItems.length; i++) {
				// Each item's ID and order equal its index in server_menu.
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		int menuItemIndex = item.getItemId();
		// The position indexes the servers list, since only that cell builds this menu.
		int itemID = info.position;

		DataManager dm = App.getDataManager();
		Server server = dm.getServers().get(itemID);

		// Actions are chosen by comparing the title with server_menu entries 0, 1 and 2, so that
		// array's order decides what each item does.
		String menuItemName = item.getTitle().toString();
		String[] menuItems = getResources().getStringArray(R.array.server_menu);

		if (menuItemName.equals(menuItems[0])) {
			// Modify
			showConnectionDialog(server.getConnectionInfo());
		}

		if (menuItemName.equals(menuItems[1])) {
			// Information
			Intent intent = new Intent(mContext, ServerInfoActivity.class);
			intent.putExtra("ENTERPRISE_ID", server.getID());
			startActivity(intent);
		}

		if (menuItemName.equals(menuItems[2])) {
			// Delete
			showRemoveServerDialog(server);
		}

		return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Slide menu item click listener
	 */
	private class SlideMenuClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// display view for selected nav drawer item
			displayView(position);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Called to save UI state changes at the
	 * Activity.onSaveInstanceState() moment
	 * @param savedInstanceState
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Called by the system when the activity is re-initialized and
	 * a previous instance of the activity has previously called
	 * onSaveInstanceState(). This method is called between onStart()
	 * and onPostCreate().
	 * @param savedInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Diplaying fragment view for selected nav drawer list item
	 */
	private void displayView(int position) {
		// update the main content by replacing fragments
		DirectoryFragment fragment = DirectoryFragment.newInstance(position);
		// The position must also be a valid index into navMenuTitles.
		if (fragment != null) {
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment).commit();

			// update selected item and title, then close the drawer
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			setTitle(navMenuTitles[position]);
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	private void showAboutDialog() {
		AboutDialogFragment dlg = new AboutDialogFragment();
		dlg.setCancelable(true);
		FragmentManager fragmentManager = getFragmentManager();
		dlg.show(fragmentManager, "AboutDialogFragment");
	}

	private void showHelpDialog() {
		HelpDialogFragment dlg = new HelpDialogFragment();
		dlg.setCancelable(true);
		FragmentManager fragmentManager = getFragmentManager();
		dlg.show(fragmentManager, "HelpDialogFragment");
	}

	private void showAddServerDialog() {
		ConnectDialogFragment dlg = new ConnectDialogFragment();
		dlg.setCancelable(false);
		FragmentManager fragmentManager = getFragmentManager();
		dlg.show(fragmentManager, "ConnectDialogFragment");
	}

	private void showConnectionDialog(ConnectionInfo connInfo) {
		ConnectDialogFragment dlg = new ConnectDialogFragment();

		Bundle bundle = new Bundle();
		// The ports are passed as strings, and these keys must match the ones
		// ConnectDialogFragment reads.
		bundle.putString("Title", connInfo.getName());
		bundle.putString("IP",connInfo.getAddress());
		bundle.putString("DataPort", String.valueOf(connInfo.getDataPort()));
		bundle.putString("CommandPort", String.valueOf(connInfo.getCommandPort()));
		bundle.putString("WanIP",connInfo.getWanAddress());
		bundle.putString("WanDataPort", String.valueOf(connInfo.getWanDataPort()));
		bundle.putString("WanCmdPort", String.valueOf(connInfo.getWanCommandPort()));
		bundle.putString("User",connInfo.getUserName());
		bundle.putString("Password",connInfo.getPassword());
		bundle.putInt(ConnectDialogFragment.ARGS_ID, connInfo.getID());

		dlg.setArguments(bundle);
		// The dialog is not cancelable, so it closes only through its own buttons, which reach
		// onDialogConnectClick or onDialogCancelClick.
		dlg.setCancelable(false);
		FragmentManager fragmentManager = getFragmentManager();
		dlg.show(fragmentManager, "ConnectDialogFragment");
	}


	private void showRemoveServerDialog(Server server) {
		// The server is kept in a field because the OK listener runs after this method returns.
		mServerToRemove = server;

		ContextThemeWrapper ctw = new ContextThemeWrapper(this, android.R.style.Theme_Holo);
		LayoutInflater inflator = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		AlertDialog.Builder ad = new AlertDialog.Builder(ctw );
		ad.setTitle("Remove " + server.getName());
		ad.setMessage("Cameras, maps, and layouts assigned to this server will also be removed.");

		ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (mServerToRemove != null) {
					// The server is removed from memory first, then its stored connection, and the
					// list is redrawn last.
					App.getDataManager().removeServer(mServerToRemove);

					// Remove the settings for the server from the data store.
					DataLoaderImpl loader = new DataLoaderImpl(mContext);
					loader.deleteConnection(mServerToRemove.getConnectionInfo());
					loader.close();

					// Update the directory list after removing the server.
					refreshLists();
				}
			}
		});

		ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		ad.show();
	}

	@Override
	public void onDialogConnectClick(DialogFragment dialog, ConnectionInfo connInfo) {
		dialog.dismiss();

		// Max 100 matches the percentages published by the loading tasks.
		mProgress = new ProgressDialog(mContext);
		mProgress.setMessage(getResources().getString(R.string.dlg_loading));
		mProgress.setCancelable(false);
		mProgress.setMax(100);
		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgress.show();

		new LoadServerTask(connInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDialogCancelClick(DialogFragment dialog) {
		dialog.dismiss();
	}

	/**
	 * Refreshes the list view.
	 */
	private void refreshLists() {
		// This expects a DirectoryFragment to be in frame_container.
		DirectoryFragment fragment = (DirectoryFragment) getFragmentManager().findFragmentById(R.id.frame_container);
		fragment.updateListView();
	}


	/**
	 * Checks for any duplicate server connection.
	 */
	private boolean isDuplicateConnection(ConnectionInfo connInfo) {
		// Walks the list from the last index down to 0. A connection counts as a duplicate when
		// the address matches ignoring case and the command port is equal; data ports and WAN
		// fields are not compared. For example, "HOST" and "host", both on 4011, match.
		for (int i = App.getDataManager().getServers().size(); i > 0; --i) {
			Server server = App.getDataManager().getServers().get(i-1);
			if (server == null) {
				continue;
			}

			ConnectionInfo serverConnInfo = server.getConnectionInfo();

			// Check for duplicates.
			if (serverConnInfo.getAddress().equalsIgnoreCase(connInfo.getAddress()) &&
				serverConnInfo.getCommandPort() == connInfo.getCommandPort()) {
				return true;
			}
		}

		return false;
	}

	private void importSiblings(Server server) {
		SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
		final String KEY_AUTO_IMPORT = "pref_key_auto_import";
		boolean importEnabled = appSettings.getBoolean(KEY_AUTO_IMPORT, true);
		if (importEnabled) {
			// Look for additional servers known to this server.
			new GetAdditionalServerConnections(server).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}


	/**
	 * Loads a server found by GetAdditionalServerConnections. Unlike LoadServerTask, it removes no
	 * existing entry, and it adds the server and saves its connection in onPostExecute whether or
	 * not the lists were loaded.
	 */
	private class ImportServerTask extends AsyncTask<Void,Integer,Server> {
		private final ConnectionInfoEx mConnInfoEx;

		private ImportServerTask(ConnectionInfoEx connInfo) {
			super();
			mConnInfoEx = connInfo;
		}

		@Override
		protected Server doInBackground(Void... params) {
			Server server = ServerLoader.newInstance(mConnInfoEx);
			// Connection type 0 skips every list fetch, and onPostExecute still adds and saves the
			// server.
			if (server.getConnection().getConnectionType() == ServerConnection.CONNECTION_TYPE_NONE) {
				return server;
			}

			final DataManager dm = App.getDataManager();

			// Progress goes up in steps of 15, from 15 to 90, before each fetch, and reaches 100
			// at the end. All lists are fetched before any are added, so an exception in a fetch
			// leaves the data manager unchanged by this task.
			publishProgress(15);
			ArrayList<Camera> cameras = ServerLoader.getCamerasFromServer(server, mContext);

			publishProgress(30);
			ArrayList<Layout> layouts = ServerLoader.getLayoutsFromServer(server, mContext);

			publishProgress(45);
			ArrayList<FacilityMap> maps = ServerLoader.getMapsFromServer(server, mContext);

			publishProgress(60);
			ArrayList<FacilityMapItem> mapItems = ServerLoader.getMapItemsFromServer(server, mContext);

			publishProgress(75);
			ArrayList<Door> doors = ServerLoader.getDoorsFromServer(server, mContext);

			publishProgress(90);
			ArrayList<TaskCondition> tasks = ServerLoader.getTasksFromServer(server, mContext);

			for (Camera item : cameras) {
				dm.addCamera(item);
			}

			for (Layout item : layouts) {
				dm.addLayout(item);
			}

			for (FacilityMap item : maps) {
				dm.addFacilityMap(item);
			}

			for (FacilityMapItem item : mapItems) {
				dm.addFacilityMapItems(item);
			}

			for (Door item : doors) {
				dm.addDoor(item);
			}

			for (TaskCondition item : tasks) {
				dm.addTask(item);
			}

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			final String KEY_LIST_SORTING = "pref_key_list_sort";
			// Sorting is on unless the preference is turned off, and it runs once after all items
			// are added.
			if (sp.getBoolean(KEY_LIST_SORTING, true)) {
				App.getDataManager().sortLists();
			}

			publishProgress(100);
			return server;
		}

		@Override
		protected void onCancelled() {
			mProgress.dismiss();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (mProgress != null) {
				mProgress.setProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Server s) {
			// A null check on mContext, plus the one on mProgress below, keeps a finished task
			// away from UI it cannot use. This task reuses the shared mProgress from the last
			// connect.
			if (mContext == null) {
				// The application context no longer exists (was destroyed).
				return;
			}

			if (mProgress == null) {
				// The progress bar no longer exists.
				return;
			}


			// Update the data store.
			DataLoaderImpl loader = new DataLoaderImpl(mContext);

			final DataManager dm = App.getDataManager();
			// The connection takes the server's reported name, and a positive store ID is copied
			// back into it.
			dm.addServer(s);

			// Name the connection based on the server connected to, not our local name for it. Its
			// ID is the remote ServerID, not a stored row, so the store must give it a new row.
			mConnInfoEx.setName(s.getName());
			mConnInfoEx.setID(0);
			int connectionID = loader.saveConnection(mConnInfoEx);
			if (connectionID > 0) {
				mConnInfoEx.setID(connectionID);
			}

			loader.close();

			mProgress.dismiss();

			// Refresh the user interface.
			refreshLists();
		}
	}

	private class GetAdditionalServerConnections extends AsyncTask<Void, Void, ArrayList<ConnectionInfoEx>> {

		private Server mServer;

		private GetAdditionalServerConnections(Server server) {
			super();

			mServer = server;
		}

		@Override
		protected ArrayList<ConnectionInfoEx> doInBackground(Void... params) {
			// Run the network I/O on a background thread.
			return ServerLoader.getSharedServers(mServer);
		}

		@Override
		protected void onPostExecute(ArrayList<ConnectionInfoEx> listInfoEx) {
			// Prevent an "Activity has leaked window Dialog" exception if the user navigates
			// away from the activity before the background operation has completed.

			if (mContext == null) {
				// The application context no longer exists (was destroyed).
				return;
			}

			if (mProgress == null) {
				// The progress bar no longer exists.
				return;
			}

			// The loading dialog is closed before the import dialog can appear.
			mProgress.dismiss();

			// Collect the servers that are not already in the connections list, without duplicates.
			LinkedHashMap<Integer,ConnectionInfoEx> importedServers = new LinkedHashMap<Integer,ConnectionInfoEx>();
			// Servers already in the data manager are skipped, and the LinkedHashMap keeps the
			// first entry for each ID in the order the server returned them. For example, IDs A,
			// B, A, C with B already loaded give the list A, C.
			for (ConnectionInfoEx connInfoEx : listInfoEx) {
				if (App.getDataManager().getServer(connInfoEx.getID()) != null) {
					// Already exists in the connections list.
					continue;
				}

				if (!importedServers.containsKey(connInfoEx.getID())) {
					importedServers.put(connInfoEx.getID(), connInfoEx);
				}
			}

			// These three arrays are kept parallel: index i links the displayed name, its checked
			// flag and its connection. They are fields so the dialog listeners can read them after
			// this method returns, and each new run replaces them.
			mImportServers = new CharSequence[importedServers.size()];
			mItemsChecked = new boolean[importedServers.size()];
			mImportServerConnections = new ConnectionInfoEx[importedServers.size()];

			int i = 0;
			for (ConnectionInfoEx connInfoEx : importedServers.values()) {
				mImportServers[i] = connInfoEx.getName();
				mImportServerConnections[i] = connInfoEx;
				++i;
			}

			// When nothing new was found, no dialog is shown.
			if (importedServers.size() > 0) {
				// Display the dialog to ask the user if they wish to import the servers.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("Additional Servers Found");

				builder.setPositiveButton("Import", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Import each server the user checked.
						for (int i=0; i<mImportServers.length; ++i) {
							// Each checked server gets its own ImportServerTask on the thread
							// pool, so imports run in parallel. Unchecked ones are ignored.
							if (mItemsChecked[i]) {
								ConnectionInfoEx connInfoEx = mImportServerConnections[i];

								// Connect to it in the background using another thread (via the executors).
								new ImportServerTask(connInfoEx).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}
				});

				// The dialog starts with every item unchecked, which matches the all-false initial
				// state of mItemsChecked. The listener keeps the two in step.
				builder.setMultiChoiceItems(mImportServers, new boolean[mItemsChecked.length], new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mItemsChecked[which]=isChecked;
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});

				builder.show();
			}
		}
	}


	private class LoadServerTask extends AsyncTask<Void,Integer,Server> {
		private ConnectionInfo mConnectionInfo;

		private LoadServerTask(ConnectionInfo connInfo) {
			super();
			mConnectionInfo = connInfo;
		}

		@Override
		protected Server doInBackground(Void... params) {
			final DataManager dm = App.getDataManager();

			Server server = ServerLoader.newInstance(mConnectionInfo);
			// Connection type 0 returns the server at once, with no store update and no lists
			// loaded. onPostExecute then decides what to show based on isConnected().
			if (server.getConnection().getConnectionType() == ServerConnection.CONNECTION_TYPE_NONE) {
				return server;
			}


			// An existing entry for the same connection info, or else the stored connection being
			// modified (same ID, changed address), is removed from memory and from the data store
			// before the new server is added and saved, so only one entry remains. This happens
			// only after the connection-type check, so a type-0 result leaves the old entry in place.
			Server serverToRemove = dm.getServerByConnectionInfo(mConnectionInfo);
			for (Server s : dm.getServers()) {
				if (serverToRemove == null && mConnectionInfo.getID() > 0 && s.getConnectionInfo().getID() == mConnectionInfo.getID()) {
					serverToRemove = s;
				}
			}
			if (serverToRemove != null) {
				// If the device already exists in the list,
				// remove it so it can be replaced.
				dm.removeServer(serverToRemove);

				// Remove the settings for the server from the data store.
				DataLoaderImpl loader = new DataLoaderImpl(mContext);
				loader.deleteConnection(serverToRemove.getConnectionInfo());
				loader.close();
			}

			// Update the data store.
			DataLoaderImpl loader = new DataLoaderImpl(mContext);

			App.getDataManager().addServer(server);
			mConnectionInfo.setName(server.getName());
			// The connection is saved under the server's own name before any lists are fetched. A
			// positive ID returned by the store is copied back into the connection info.
			int connectionID = loader.saveConnection(mConnectionInfo);
			if (connectionID > 0) {
				mConnectionInfo.setID(connectionID);
			}
			loader.close();

			publishProgress(15);
			ArrayList<Camera> cameras = ServerLoader.getCamerasFromServer(server, mContext);

			publishProgress(30);
			ArrayList<Layout> layouts = ServerLoader.getLayoutsFromServer(server, mContext);

			publishProgress(45);
			ArrayList<FacilityMap> maps = ServerLoader.getMapsFromServer(server, mContext);

			publishProgress(60);
			ArrayList<FacilityMapItem> mapItems = ServerLoader.getMapItemsFromServer(server, mContext);

			publishProgress(75);
			ArrayList<Door> doors = ServerLoader.getDoorsFromServer(server, mContext);

			publishProgress(90);
			ArrayList<TaskCondition> tasks = ServerLoader.getTasksFromServer(server, mContext);

			for (Camera item : cameras) {
				dm.addCamera(item);
			}

			for (Layout item : layouts) {
				dm.addLayout(item);
			}

			for (FacilityMap item : maps) {
				dm.addFacilityMap(item);
			}

			for (FacilityMapItem item : mapItems) {
				dm.addFacilityMapItems(item);
			}

			for (Door item : doors) {
				dm.addDoor(item);
			}

			for (TaskCondition item : tasks) {
				dm.addTask(item);
			}

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			final String KEY_LIST_SORTING = "pref_key_list_sort";
			if (sp.getBoolean(KEY_LIST_SORTING, true)) {
				App.getDataManager().sortLists();
			}

			publishProgress(100);
			return server;
		}

		@Override
		protected void onCancelled() {
			mProgress.dismiss();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (mProgress != null) {
				mProgress.setProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Server s) {
			// Prevent an "Activity has leaked window Dialog" exception if the user navigates
			// away from the activity before the background operation has completed.

			if (mContext == null) {
				// The application context no longer exists (was destroyed).
				return;
			}

			if (mProgress == null) {
				// The progress bar no longer exists.
				return;
			}

			mProgress.dismiss();

			// Update the user interface if connected.
			if (s.isConnected()) {
				// Remember the last used credentials so new connections can be prefilled with them.
				if (s.getConnectionInfo() != null) {
					// Username
					String userName = s.getConnectionInfo().getUserName();
					// The credentials are cached only after a successful connection. The
					// add-server menu reads them back when the master account fields are unset.
					Cache.putString(mContext, "LAST_CONNECTION_INFO", "USER_NAME", userName);
				}

				if (s.getConnectionInfo() != null) {
					// Password
					String userPassword = s.getConnectionInfo().getPassword();
					Cache.putString(mContext, "LAST_CONNECTION_INFO", "USER_PASSWORD", userPassword);
				}

				mServerToConnect = null;

				// Update the directory list with the data of the connected server.
				refreshLists();

				// Find and import any additional servers.
				importSiblings(s);
			}
			else {
				// The failed server is kept so that the OK button can reopen the connection dialog
				// with the same settings for another try.
				mServerToConnect = s;

				// Notify the user that the connection failed.
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setTitle("Could Not Connect");
				alert.setMessage("Check the connection settings and user credentials and try again.");

				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Activity_Main.this.showConnectionDialog(mServerToConnect.getConnectionInfo());
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				alert.show();
			}
		}
	}

	private class ActionButtonTask extends AsyncTask<Integer,Integer,Integer> {
		private ServerConnection mConnection;
		private TaskCondition mTask;

		private ActionButtonTask(TaskCondition task, ServerConnection connection) {
			super();
			mConnection = connection;
			mTask = task;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Slots 0 to 2 of the task's int and string parameters are passed through in order.
			CommandChannelCommand command = new CommandChannelCommand(
					CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH,
					CommandChannelCommand.CMD_CODE_TOOLBAR_BUTTON_PRESSED,
					mConnection,
					mTask.getIntParam(0),
					mTask.getIntParam(1),
					mTask.getIntParam(2),
					mTask.getStrParam(0),
					mTask.getStrParam(1),
					mTask.getStrParam(2));

			// The command is sent and its outcome is not inspected. The toast in onPostExecute
			// depends only on the task still existing.
			NetworkIO.send(command, mConnection.getCommandSocketAddress());

			// Only the condition ID is passed to the UI thread, and the task is looked up again
			// there. No toast appears if the task was removed while the command was being sent.
			return mTask.getConditionID();
		}

		@Override
		protected void onPostExecute(Integer conditionID) {
			if (mContext == null) {
				// The application context no longer exists (was destroyed).
				return;
			}

			final DataManager dm = App.getDataManager();

			TaskCondition task = dm.getTask(conditionID);
			if (task != null) {
				// The application context is used so the toast does not depend on this activity's
				// window.
				Toast.makeText(getApplicationContext(), task.getName() + " triggered", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
