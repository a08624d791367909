/*
 * Loads the data of every configured server at start-up, then hands it to the main screen.
 * onResume starts LoadConnectionsTask, which reads connection records from the local database and
 * falls back to a guest connection when there are none. It then starts one LoadServerTask per
 * connection on the thread pool. Each server task logs in and compares a server-side checksum with
 * the cached one to choose cached or fresh data. It appends its results to shared lists through
 * synchronized add methods and advances the progress bar. When the last task finishes,
 * launchMainActivity sorts the lists, stores them in App as a DataManager and opens Activity_Main
 * unless the user has left.
 */
package com.qualevan.vimobileplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.ConnectionInfo;
import com.qualevan.vimobileplus.data.DataLoaderImpl;
import com.qualevan.vimobileplus.data.DataManager;
import com.qualevan.vimobileplus.data.Door;
import com.qualevan.vimobileplus.data.FacilityMap;
import com.qualevan.vimobileplus.data.FacilityMapItem;
import com.qualevan.vimobileplus.data.Layout;
import com.qualevan.vimobileplus.data.Server;
import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.data.ServerLoader;
import com.qualevan.vimobileplus.data.SortEnterpriseObject;
import com.qualevan.vimobileplus.data.TaskCondition;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;
import com.qualevan.vimobileplus.tcpchannel.NetworkIO;
import com.qualevan.vimobileplus.tcpchannel.NetworkResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

public class Activity_Initialize extends Activity
{
    private static final String TAG = "InitializeActivity";

    /**
     * Each logged-in server calls publishProgress seven times in either branch of doInBackground,
     * so the bar reaches 100 only when every server has logged in and loaded.
     */
    private static final int NUM_LOAD_STEPS = 7;

    private Context mContext;
    private ProgressBar mProgress;
    /**
     * Set when the user leaves this screen, so that a load finishing later stores its data but
     * does not open the main screen.
     */
    private boolean mIsUserLeave;
    /**
     * Counts progress ticks across all server tasks; it is only advanced in onProgressUpdate, on
     * the UI thread.
     */
    private AtomicInteger mProgressCounter = new AtomicInteger(0);
    /**
     * Counts finished server tasks; onPostExecute compares it with the number of tasks started to
     * detect the last one.
     */
    private AtomicInteger mServerLoadCounter = new AtomicInteger(0);
    /**
     * Total number of expected ticks, i.e. the connection count times NUM_LOAD_STEPS.
     */
    private int mNumSteps;

    /**
     * Holds one task per connection, and its size is the finish target for mServerLoadCounter.
     */
    private ArrayList<LoadServerTask> mLoadTasks = new ArrayList<LoadServerTask>();

    // Loaded data
    private ArrayList<ConnectionInfo> mConnections = new ArrayList<ConnectionInfo>();
    /* package */ ArrayList<Server> mServers = new ArrayList<Server>();
    /* package */ ArrayList<Camera> mCameras = new ArrayList<Camera>();
    /* package */ ArrayList<Layout> mLayouts = new ArrayList<Layout>();
    /* package */ ArrayList<FacilityMap> mMaps = new ArrayList<FacilityMap>();
    /* package */ ArrayList<FacilityMapItem> mMapItems = new ArrayList<FacilityMapItem>();
    /* package */ ArrayList<Door> mDoors = new ArrayList<Door>();
    /* package */ ArrayList<TaskCondition> mTasks = new ArrayList<TaskCondition>();

    @Override
    protected void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);
        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        setContentView( R.layout.activity_initialize);
        Utils.setAppVersion(this, (TextView) findViewById( R.id.tv_initialize_version), "");
    }

    @Override
    public void onUserLeaveHint()
    {
        // Finishing here and setting the flag stops launchMainActivity from starting Activity_Main
        // after the user has gone elsewhere.
        mIsUserLeave = true;
        finish();
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The load tasks read mContext, so it must be set before loadConnectionInfo runs.
        mContext=this;
        App.initMemCache( getApplicationContext());
        // The load starts on the first resume only; a later one (e.g. after the screen was off)
        // lets it go on, as a second load would add every server again.
        if( mProgress == null)
            loadConnectionInfo();       // Start loading first step
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    private void loadConnectionInfo()
    {
        mProgress = (ProgressBar)findViewById(R.id.pb_initialize);
        // Progress is kept as a percentage from 0 to 100.
        mProgress.setMax( 100);

        AsyncTask<Void, Void, Integer> task = new LoadConnectionsTask(mContext);
        task.execute();
    }

    /**
     * Loads connection info from database and then starts a task that loads each server.
     */
    private class LoadConnectionsTask extends AsyncTask<Void, Void,Integer>
    {
        private Context mContext;
        private DataLoaderImpl mDataLoader;

        public LoadConnectionsTask( Context context)
        {
            mContext=context;
        }

        @Override
        protected Integer doInBackground( Void... params)
        {
            try
            {
                mDataLoader = new DataLoaderImpl(mContext);
                // If getConnections throws, the exception is swallowed and mConnections keeps its
                // earlier, empty list, which leads to the guest fallback.
                mConnections = mDataLoader.getConnections();   // Get list of connection info objects.
            }
            catch( Exception e)
            {

            }

            finally
            {
                mDataLoader.close();
            }

            return( mConnections != null ? mConnections.size() : 0);
        }

        @Override
        protected void onPostExecute( Integer itemCount)
        {
            // When no connections are stored, a guest connection is built from the login URL and
            // port string resources. It uses the URL for every address and passes the data port
            // before the command port in both pairs. parseInt throws if either port resource is
            // not numeric.
            if( itemCount == 0)
            {
                final String url = mContext.getResources().getString( R.string.activity_login_url);
                final int cport = Integer.parseInt( mContext.getResources().getString( R.string.activity_login_cmd_port));
                final int dport = Integer.parseInt( mContext.getResources().getString( R.string.activity_login_data_port));
                final ConnectionInfo ci = new ConnectionInfo( 0,
                        url,
                        url,
                        dport,
                        cport,
                        url,
                        dport,
                        cport,
                        "Guest",
                        "View");
                mConnections.add(ci);
            }

            // For example, 3 connections give 21 steps, so each tick adds about 4.76 percent.
            mNumSteps = mConnections.size() * NUM_LOAD_STEPS;

            for( ConnectionInfo ci : mConnections)
            {
                final LoadServerTask task = new LoadServerTask( ci);
                mLoadTasks.add( task);
                    // The thread-pool executor lets servers load in parallel instead of one after
                    // another on the default serial executor.
                    task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private class LoadServerTask extends AsyncTask<Void, Integer, Boolean>
    {
        private static final String TAG = "LoadServerTask";
        private ConnectionInfo mConnectionInfo;

        private LoadServerTask( ConnectionInfo ci)
        {
            mConnectionInfo = ci;
        }

        @Override
        protected Boolean doInBackground( Void... params)
        {
            boolean isLoggedIn = false;
            final Server server = ServerLoader.newInstance( mConnectionInfo);
            // The server is added before the login check, so a server that fails to connect still
            // appears in the server list, only without cameras or other data.
            addServer( server);
            // A connection type other than CONNECTION_TYPE_NONE counts as logged in. A server that
            // is not logged in publishes no progress, so the bar stops short of 100.
            isLoggedIn = server.getConnection().getConnectionType() != ServerConnection.CONNECTION_TYPE_NONE;

            if( isLoggedIn)
            {
                final String key = String.valueOf( server.getID());
                // Each server's checksum is cached under its ID in the CHECKSUM group; the default
                // of 0 means none has been stored.
                final int dataCheckSum = Cache.getInt( mContext, "CHECKSUM", key, 0);
                final int newCheckSum = getDataChecksum( server);
                // Cached data is used only when a positive stored value equals the fresh one; for
                // example, 412 and 412 uses the cache, while 412 and 415 reloads. A fresh checksum
                // of 0 never matches, because the stored value must be positive.
                if (dataCheckSum > 0 && dataCheckSum == newCheckSum)
                {
                    // Checksum is the same. Don't load all data. We will load from cache first for a quick display
                    publishProgress(1);
                    Log.d( Activity_Initialize.TAG, "Camera total = " + String.valueOf( addCameras( ServerLoader.getCameras( server, mContext))));
                    publishProgress(1);
                    addLayouts( ServerLoader.getLayouts( server, mContext));
                    publishProgress(1);
                    addMaps( ServerLoader.getMaps( server, mContext));
                    publishProgress(1);
                    addMapItems( ServerLoader.getMapItems(server, mContext));
                    publishProgress(1);
                    addDoors( ServerLoader.getDoors( server, mContext));
                    publishProgress(1);
                    addTasks(ServerLoader.getTasks(server, mContext));
                    publishProgress(1);
                }
                else
                {
                    publishProgress(1);
                    Log.d( Activity_Initialize.TAG, "Camera total = " + String.valueOf( addCameras( ServerLoader.getCamerasFromServer( server, mContext))));
                    publishProgress(1);

                    addLayouts( ServerLoader.getLayoutsFromServer( server, mContext));
                    publishProgress(1);

                    addMaps( ServerLoader.getMapsFromServer( server, mContext));
                    publishProgress(1);

                    addMapItems(ServerLoader.getMapItemsFromServer(server, mContext));
                    publishProgress(1);

                    addDoors( ServerLoader.getDoorsFromServer( server, mContext));
                    publishProgress(1);
                    addTasks(ServerLoader.getTasksFromServer(server, mContext));
                    publishProgress(1);

                    // Now that the data is loaded, store the checksum so we are ready for the next time the user logs in
                    Cache.putInt( mContext, "CHECKSUM", key, newCheckSum);
                }
            }

            return( isLoggedIn);
        }

        // Quickly get the Checksum for this data, so we can decide if we need to get this data from the server.
        private int getDataChecksum( final Server server)
        {
            // Builds one SQL query that adds up row counts and name-length totals from several
            // tables into a single number. Adding or removing rows, or changing a name's length,
            // changes the number, but a rename to a name of the same length does not. The
            // permission, task and door counts carry no ServerID filter, so a change there alters
            // every server's checksum.
            final int serverId = server.getID();

            // WHERE clauses
            final String selectCamerasWhere = "FROM dbo.Cameras WHERE ServerID = " + serverId + " ";
            final String selectLayoutsWhere = "FROM dbo.Layout WHERE ServerID = " + serverId + " ";
            final String selectMapWhere = "FROM dbo.FM_FacilityMap WHERE ServerID = " + serverId + " ";
            // Map items are grouped by server, so the server filter has to go in HAVING rather
            // than WHERE.
            final String selectMapItemsWhere = "HAVING (dbo.Servers.ServerID = " + serverId + ") ";
            final String selectLayoutNameWhere = "FROM dbo.Layout WHERE ServerID = " + serverId + " ";
            final String selectCameraNameWhere = "FROM dbo.Cameras WHERE ServerID = " + serverId + " ";
            // The closing parenthesis ends the derived table that the outer SUM reads, aliased
            // cnt.
            final String selectLayoutListWhere = "FROM dbo.Layout WHERE ServerID = " + serverId + ") AS cnt;";

            // Single query
            final CommandChannelCommand cmd = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_SQL_QUERY,
                    server.getConnection(), 0, 0, 0,
                    "SELECT SUM(cnt) AS CheckSum FROM (SELECT COUNT(CameraID) AS cnt " +
                        selectCamerasWhere +
                        "UNION ALL SELECT COUNT(LayoutID) AS cnt " +
                        selectLayoutsWhere +
                        "UNION ALL SELECT COUNT(PermissionID) AS cnt FROM dbo.UM_Permissions " +
                        "UNION ALL SELECT COUNT(FaciMapID) AS cnt " +
                        selectMapWhere +
                        "UNION ALL SELECT COUNT(ItemID) AS cnt " +
                        "FROM dbo.FM_FacilityMap INNER JOIN dbo.FM_FacilityMapItems ON " +
                        "dbo.FM_FacilityMap.FaciMapID = dbo.FM_FacilityMapItems.FaciMapID INNER JOIN dbo.Servers ON " +
                        "dbo.FM_FacilityMap.ServerID = dbo.Servers.ServerID " +
                        "GROUP BY dbo.Servers.ServerID " +
                        selectMapItemsWhere +
                        "UNION ALL SELECT SUM(LEN(Name)) AS cnt " +
                        selectLayoutNameWhere +
                        "UNION ALL SELECT SUM(LEN(CameraName)) AS cnt " +
                        selectCameraNameWhere +
                        "UNION ALL SELECT COUNT(TaskID) AS cnt FROM dbo.VITask WHERE Enabled <> 0 " +
                        "UNION ALL SELECT COUNT(DoorID) AS cnt FROM dbo.Door " +
                        "UNION ALL SELECT SUM(LEN(CameraList)) AS cnt " +
                        selectLayoutListWhere, "", "");

            // The query goes over the server's command socket, and any result code other than
            // RESPONSE_DATA leaves the checksum at 0.
            final NetworkResponse resp = NetworkIO.send(cmd, server.getConnection().getCommandSocketAddress());
            int dataChecksum = 0;
            if( resp.getResultCode() == NetworkResponse.RESPONSE_DATA)
            {
                dataChecksum = resp.getDataChecksum();
            }

            return( dataChecksum);
        }

        @Override
        protected void onCancelled()
        {
            // A cancelled task still opens the main screen, using whatever the lists hold at that
            // moment.
            launchMainActivity();
        }

        @Override
        protected void onProgressUpdate( Integer ...progress)
        {
            int percent;
            if( mProgress != null)
            {
                // For example, with mNumSteps of 14 the seventh tick gives (7 / 14) * 100 = 50.
                percent = (int)(( (float)mProgressCounter.incrementAndGet() / (float)mNumSteps) * 100.0);
                mProgress.setProgress( percent);
            }
        }

        @Override
        protected void onPostExecute( Boolean success)
        {
            // Completion is not counted when the activity has not yet set mContext or mProgress.
            if( mContext == null)
                return;
            if( mProgress == null)
                return;

            // The success flag is ignored, so a server that failed to log in still counts as
            // finished.
            int numServers = mServerLoadCounter.incrementAndGet();
            try
            {
                // For example, with 3 tasks started, the third completion to arrive launches the
                // main screen, whatever order the servers finish in.
                if (mServers != null && mLoadTasks != null && numServers == mLoadTasks.size())
                {
                    launchMainActivity();
                }
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Synchronized, so it cannot run alongside an add method on a pool thread while it sorts the
     * shared lists.
     */
    private synchronized void launchMainActivity()
    {
        final Context context = mContext;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // List sorting defaults to on when the user has never set the preference.
        boolean sortLists = prefs.getBoolean("pref_key_list_sort", true);

        if (sortLists) {
            // Sort the lists
            Collections.sort(mServers, new SortEnterpriseObject());
            Collections.sort(mCameras, new SortEnterpriseObject());
            Collections.sort(mLayouts, new SortEnterpriseObject());
            Collections.sort(mMaps, new SortEnterpriseObject());
            Collections.sort(mDoors, new SortEnterpriseObject());
            Collections.sort(mTasks, new SortEnterpriseObject());
        }

        // The DataManager gets the lists themselves, which now hold every server's merged results.
        DataManager dataManager = new DataManager(mServers, mCameras, mLayouts, mMaps, mMapItems, mDoors, mTasks);
        Log.d("launchMainActivity", "App.setDataManager(dataManager);");
        App.setDataManager(dataManager);
        try
        {
            if( !mIsUserLeave)
            {
                startActivity( new Intent( context, Activity_Main.class));
                // Finishing removes the loading screen, so Back from the main screen does not
                // return to it.
                finish();
            }
        }
        catch( Exception e) {}//OK, it might be difficult to ensure the activity is in the "right state" to launch at times
    }


    private synchronized void cancelRunningTasks()
    {
        // Calling cancel(true) interrupts a running task, and its onCancelled then calls
        // launchMainActivity.
        int n = mLoadTasks.size();
        for( int i=0; i<n; i++)
        {
            try
            {
                final LoadServerTask task = mLoadTasks.get(i);
                if( task != null)
                    task.cancel( true);
            }
            catch( Exception ex)
            {
            }
        }

        mLoadTasks = new ArrayList<LoadServerTask>();   // Can not re-run any tasks.  New app instance required
    }

    /**
     * The add methods are synchronized because several LoadServerTasks append to these shared
     * ArrayLists at once from pool threads.
     */
    private synchronized void addTasks(ArrayList<TaskCondition> taskList)
    {
        mTasks.addAll(taskList);
    }
    private synchronized void addServer(Server server)
    {
        mServers.add( server);
    }
    /**
     * Returns the running total across all servers, so the logged camera count is cumulative, not
     * per server.
     */
    private synchronized int addCameras( ArrayList<Camera> cameraList)
    {
        mCameras.addAll( cameraList);
        return( mCameras.size());
    }
    private synchronized void addDoors( ArrayList<Door> doorList)
    {
        mDoors.addAll( doorList);
    }

    private synchronized void addLayouts( ArrayList<Layout> layoutList)
    {
        mLayouts.addAll( layoutList);
    }

    private synchronized void addMaps( ArrayList<FacilityMap> mapList)
    {
        mMaps.addAll( mapList);
    }

    private synchronized void addMapItems( ArrayList<FacilityMapItem> itemList)
    {
        mMapItems.addAll( itemList);
    }
}
