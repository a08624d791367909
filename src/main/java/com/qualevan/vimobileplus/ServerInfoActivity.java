/*
 * Shows the live status of one server and refreshes it about once a second while the screen is in
 * front. The server is looked up by the "ENTERPRISE_ID" extra. A chain of ServerInfoTask objects
 * does the polling: each task waits a second, sends a get-server-info command, fills the
 * connection, version, CPU, memory and license views, and then starts the next task unless mCancel
 * is set. onResume and the connect dialog start a chain only when none is running, and onPause
 * sets mCancel so the chain ends after the task in flight. A progress spinner covers the first
 * request, and cancelling it cancels the current task.
 */
package com.qualevan.vimobileplus;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.ConnectionInfo;
import com.qualevan.vimobileplus.data.Server;
import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;
import com.qualevan.vimobileplus.tcpchannel.NetworkIO;
import com.qualevan.vimobileplus.tcpchannel.NetworkResponse;

public class ServerInfoActivity extends Activity implements ConnectDialogFragment.ConnectDialogListener {

    /**
     * Server id taken from the intent. It stays 0 when the extra is missing, which leaves mServer
     * null so no polling ever starts. The same id is passed on to the log viewers.
     */
    private int mServerID = 0;
    private Context mContext;
    private Server mServer;
    /**
     * Stop flag for the polling chain. onPause sets it, and onResume and a connect click clear it.
     * onPostExecute reads it before scheduling the next task, so pausing stops the chain one
     * request later rather than at once.
     */
    private boolean mCancel = false;
    private TextView mConnectionStatus;
    private TextView mVersion;
    private TextView mServerCPU,mMemTotal,mMemUsage,mMaxCameras,mAvailCameras;
    private LinearLayout mExtInfo;
    private ImageView mVersionWarning;
    /**
     * Spinner shown while the first request of a chain runs. A new one is built on each resume and
     * each connect click. Task callbacks dismiss it and set it to null, so only the first answer
     * closes it.
     */
    private ProgressDialog mProgress;

    private TextView mSerialNumber;
    private TextView mIPAddress;
    private TextView mCommandPort;
    private TextView mDataPort;

    /**
     * Current link of the polling chain. Each successful task replaces this with its successor, so
     * cancelling whatever is stored here stops the chain.
     */
    private ServerInfoTask mTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mServerID = getIntent().getIntExtra("ENTERPRISE_ID",0);
        // Ids of 0 or less skip the lookup, so every later use of mServer has to allow for null.
        if( mServerID > 0)
            mServer = App.getDataManager().getServer(mServerID);

        setContentView(R.layout.activity_server_info);
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.header_background));
        // A server that is no longer loaded (e.g. after the app was restarted) leaves no title.
        if( mServer != null)
            actionBar.setTitle(mServer.getName());
        actionBar.setDisplayHomeAsUpEnabled(true);

        mConnectionStatus = (TextView)findViewById(R.id.connection_status);
        mVersion          = (TextView)findViewById(R.id.software_version);
        mExtInfo          = (LinearLayout)findViewById(R.id.ext_info);
        mServerCPU        = (TextView)findViewById(R.id.cpu_usage);
        mMemTotal         = (TextView)findViewById(R.id.memory_total);
        mMemUsage         = (TextView)findViewById(R.id.memory_usage);
        mSerialNumber     = (TextView)findViewById(R.id.serial_number);
        mMaxCameras       = (TextView)findViewById(R.id.max_cameras);
        mAvailCameras     = (TextView)findViewById(R.id.available_licenses);
        mVersionWarning   = (ImageView)findViewById(R.id.iv_version_warning);

        // Add event handlers for Network Connection
        RelativeLayout connLayout = ((RelativeLayout) findViewById(R.id.network_connection));
        connLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the connect dialog filled from the current server's connection settings.
                showConnectionDialog(mServer);
            }
        });


        LinearLayout versionLayout = ((LinearLayout)findViewById(R.id.ll_version));
        versionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getResources().getString(R.string.server_info_update_message);
                // The "%v" marker in the update text becomes the recommended version. For example,
                // "Please update to %v" turns into "Please update to " followed by
                // App.RECOMMENDED_VERSION.
                message = message.replace("%v", App.RECOMMENDED_VERSION);

                Utils.MessageBox(mContext, getResources().getString(R.string.server_info_update_version), message, null);
            }
        });

    }
    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onRestart(){
        super.onRestart();
    }

    @Override
    public void onResume(){
        super.onResume();
        Utils.initActionBar(this.getActionBar(), this.getResources().getDrawable(R.drawable.header_background), this.getResources().getString(R.string.oem_app_name) );

        // Clearing the flag lets a chain started or kept from before the pause keep rescheduling
        // itself.
        mCancel = false;
        mProgress = new ProgressDialog(mContext);
        mProgress.setMessage(getResources().getString(R.string.dlg_connecting));
        mProgress.setCancelable(true);
        // Backing out of the spinner cancels the running task. Its onCancelled then runs instead
        // of onPostExecute, which also ends the chain.
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelRunningTasks();
            }
        });
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.show();

        // A refresh chain still running from before the pause goes on; no second one starts.
        if( mServer != null && !isRefreshing()){
            mTask = new ServerInfoTask(mServer.getConnection());
            mTask.execute();
        }
    }

    @Override
    public void onPause(){
        // Only the spinner is closed here. The task in flight is not cancelled; it finishes and
        // sees mCancel, so it does not schedule a successor.
        if( mProgress != null)
            mProgress.dismiss();
        super.onPause();
        mCancel = true;
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.server_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            // Up navigation just closes this screen. The two log entries open their viewers for
            // the same server id.
            case android.R.id.home:
                finish();
               return true;

            case R.id.menu_system_log:
                Intent intent = new Intent(mContext, ExpandableLogViewerActivity.class);
                intent.putExtra("ENTERPRISE_ID",mServerID);
                startActivity(intent);
                return true;

            case R.id.menu_alarm_log:
                Intent intent2 = new Intent(mContext, AlarmLogViewerActivity.class);
                intent2.putExtra("ENTERPRISE_ID",mServerID);
                startActivity(intent2);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True while a refresh chain runs: its current task is neither finished nor cancelled.
     */
    private boolean isRefreshing()
    {
        return mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED && !mTask.isCancelled();
    }

    /**
     * Cancels the running server info task
     */
    private synchronized void cancelRunningTasks()
    {
        // cancel(true) also interrupts the background thread. AsyncTask then calls onCancelled
        // instead of onPostExecute, so no next task is chained. Any exception from cancelling is
        // ignored.
        try{
            if( mTask != null)
                mTask.cancel(true);
        }catch(Exception ex){

        }
    }


    /**
     * Packs the server's LAN and WAN addresses, ports and credentials into string arguments under
     * fixed keys; port numbers are turned into text with String.valueOf.
     */
    private void showConnectionDialog( Server server){
        // Create an instance of the dialog fragment and show it
        DialogFragment dialog = new ConnectDialogFragment();
        Bundle args = new Bundle();
        ConnectionInfo info = server.getConnectionInfo();

        args.putString("Title",server.getName());
        args.putString("IP",info.getAddress());
        args.putString("DataPort",String.valueOf(info.getDataPort()));
        args.putString("CommandPort",String.valueOf(info.getCommandPort()));
        args.putString("WanIP",info.getWanAddress());
        args.putString("WanDataPort",String.valueOf(info.getWanDataPort()));
        args.putString("WanCmdPort",String.valueOf(info.getWanCommandPort()));
        args.putString("User",info.getUserName());
        args.putString("Password",info.getPassword());

        dialog.setArguments(args);


        dialog.show(getFragmentManager(), "ConnectDialogFragment");
    }

    //******************************************************
    // Dialog Callbacks
    //******************************************************


    @Override
    public void onDialogConnectClick(DialogFragment dialog, ConnectionInfo connectionInfo) {
        // Closes the dialog, shows a new spinner, and starts polling again unless a chain is
        // already running.
        dialog.dismiss();

        //---progress dialog for test connection---
        mProgress = new ProgressDialog(mContext);
        mProgress.setMessage(getResources().getString(R.string.dlg_connecting));
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.show();

        // Cleared before the check below, so a chain that was winding down after a pause carries
        // on instead.
        mCancel = false;
        // The running refresh chain, if any, already tests the connection; no second one starts.
        if(mServer != null && !isRefreshing()){
            mTask = new ServerInfoTask(mServer.getConnection());
            mTask.execute();
        }

    }

    @Override
    public void onDialogCancelClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * One polling step. It runs the request off the UI thread and updates the views on the UI
     * thread. On a data answer it schedules its own successor, which is how the once-a-second
     * refresh is kept going.
     */
    private class ServerInfoTask extends AsyncTask<Void,Void,NetworkResponse> {
        /**
         * Fixed when the task is built. Every successor gets mServer.getConnection() afresh.
         */
        private final ServerConnection mConnection;

        public ServerInfoTask(ServerConnection connection){
            mConnection = connection;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            try{
                // This one-second wait sets the refresh rate: a new request starts about a second
                // after the previous answer arrives. An interrupt from cancel(true) cuts the wait
                // short and is ignored.
                Thread.sleep(1000);  //1 second delay
            }catch(InterruptedException ex){

            }
            //read operation
            return NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_SERVER_INFO, mConnection, 0, 0, 0, "", "", ""), mConnection.getCommandSocketAddress());
        }

        @Override
        protected void onCancelled(){
            // Set to null after dismissing so a later callback does not dismiss it a second time.
            if( mProgress != null){
                mProgress.dismiss();
                mProgress = null;
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse response){
            // Only the first answer of a chain finds a spinner here; later tasks see null and skip
            // this.
            if( mProgress != null){
                mProgress.dismiss();
                mProgress = null;
            }
            // Views change and the next task is scheduled only for a RESPONSE_DATA result. Any
            // other result, or any exception (for example from a null response), leaves the views
            // as they were and ends the chain silently.
            try{
                    if(response.getResultCode() == NetworkResponse.RESPONSE_DATA)
                    {
                        Server server = response.getServerInfo();
                        mConnectionStatus.setText("Connected to " + mConnection.getAddress());
                        // A server at or above the recommended version shows its plain version and
                        // hides the warning icon. An older one shows the icon and an update hint
                        // after the version text.
                        if( Utils.isAtLeastVersion(server.getVersion(), App.RECOMMENDED_VERSION) ){
                            mVersion.setText(server.getVersion());

                            if(mVersionWarning.getVisibility() != ImageView.GONE) {
                                mVersionWarning.setVisibility(ImageView.GONE);
                            }
                        }
                        else {
                            if( mVersionWarning.getVisibility() != ImageView.VISIBLE) {
                                mVersionWarning.setVisibility(ImageView.VISIBLE);
                            }

                            String ver = server.getVersion();
                            String phrase = ver + " " + getResources().getString(R.string.server_info_update_version);
                            SpannableString ss = new SpannableString(phrase);
                            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLUE);
                            // The colour span starts just after the version text, so the space and
                            // the hint turn blue. For example, with version "3.1" the span runs
                            // from index 3 to the end of the string.
                            ss.setSpan(fcs, ver.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mVersion.setText(ss);

                        }
                        // A license count of -1 hides the whole extended block, so CPU, memory,
                        // license and serial values are shown only when a real count comes back.
                        if( server.getMaxLicenses() == -1) {
                            mExtInfo.setVisibility(LinearLayout.GONE);
                        }
                        else{
                            mExtInfo.setVisibility(LinearLayout.VISIBLE);
                            mServerCPU.setText(Long.toString(Math.round(server.getCpuUsage())) + "%");
                            // The long division runs before the cast to float, so any fraction is
                            // dropped. For example, 17,000,000,000 divided by 1,024,000,000 gives
                            // 16, which is shown as "16.0 GB".
                            float totalGB = (float)(server.getMemTotal()/1024000000L);
                            mMemTotal.setText(Float.toString( totalGB )+ " GB");
                            // The usage value is divided by 1024 and shown with two decimals. For
                            // example, 3072 is shown as "3.00 GB".
                            double used = server.getMemUsage()/1024.0;
                            mMemUsage.setText(String.format("%.2f",used) + " GB");
                            mMaxCameras.setText(Integer.toString( server.getMaxLicenses() ));
                            mAvailCameras.setText(Integer.toString( server.getAvailableLicenses() ));
                            mSerialNumber.setText(server.getSerialNumber());
                        }

                        // Schedules the next poll only while the screen has not been paused since
                        // the chain last started.
                        if( !mCancel ){
                            mTask = new ServerInfoTask(mServer.getConnection());
                            mTask.execute();
                        }

                    }

            }catch(Exception ex){

            }

        }
    }

}
