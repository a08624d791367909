/*
 * Shows a server's alarm log as one swipeable page per day, covering MAX_DAYS days that end with
 * today on the last page. onCreate reads the server ID from the intent and opens the pager at its
 * end. Each page the pager builds starts a LoadAlarmLogTask, which fetches that day's log in the
 * background and puts an AlarmLogAdapter on the page's list. mLoadCounter counts pending loads, so
 * one loading dialog stays up from the first queued load until the counter falls back to zero.
 */
package com.qualevan.vimobileplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.qualevan.vimobileplus.data.AlarmLogItem;
import com.qualevan.vimobileplus.data.ServerLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Displays a pageable list of alarm logs with time stamps
 */
public class AlarmLogViewerActivity extends FragmentActivity
{
    private Context mContext;
    private ProgressDialog mProgress;
    /**
     * Number of day loads that are queued but not yet finished; it is shared by every page.
     */
    private AtomicInteger mLoadCounter = new AtomicInteger( 0);

    public static final int MAX_DAYS = 90;

    @Override
    protected void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.activity_log);
        mContext = this;
        // The server ID defaults to 0 when the intent has no ENTERPRISE_ID extra.
        int serverID=getIntent().getIntExtra( "ENTERPRISE_ID", 0);
        Utils.initActionBar(getActionBar(), this.getResources().getDrawable(R.drawable.header_background), getResources().getString(R.string.oem_app_name));

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        final LogPagerAdapter pagerAdapter = new LogPagerAdapter( serverID, mContext);
        viewPager.setAdapter( pagerAdapter);
        // Keeps two pages alive on each side of the current one, so up to five pages and their
        // loads can exist at once.
        viewPager.setOffscreenPageLimit(2);
        // Position MAX_DAYS is one past the last page, 89, so the pager clamps to it, which is
        // today.
        viewPager.setCurrentItem(MAX_DAYS);
    }

    @Override
    protected void onDestroy()
    {
        // The loading dialog goes with the screen; loads still pending find it dismissed.
        if( mProgress != null)
            mProgress.dismiss();
        super.onDestroy();
    }

    class LogPagerAdapter extends PagerAdapter
    {
        private int mServerID;
        private Context mContext;

        LogPagerAdapter( int serverID, Context context)
        {
            mServerID = serverID;
            mContext = context;
        }

        @Override
        public Object instantiateItem(View collection, int position)
        {
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View holderView = inflater.inflate(R.layout.fragment_log, null);

            ListView lView = (ListView) holderView.findViewById(R.id.listViewLog);
            lView.setTag( position);

            ((ViewPager) collection).addView(holderView, 0);

            // Start load
            int numQueued = mLoadCounter.getAndIncrement();
            if( numQueued <= 0)
            {
                mProgress = new ProgressDialog(mContext);
                mProgress.setMessage(getResources().getString( R.string.dlg_loading));
                mProgress.setCancelable(false);
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgress.show();
            }
            final LoadAlarmLogTask task = new LoadAlarmLogTask( lView, position);
            task.execute( mServerID);
            return holderView;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            Calendar cal = Calendar.getInstance();
            // Page position p maps to p minus 89 days from now; for example, page 89 is today and
            // page 88 is yesterday.
            cal.add(Calendar.DATE, position - (MAX_DAYS - 1));
            // Gives the full weekday name, short month name and two-digit day of month in the
            // default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM dd");
            sdf.setCalendar(cal);
            return sdf.format(cal.getTime());
        }
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Each page object is the inflated view itself, as returned by instantiateItem.
            return view == ((View) object);
        }

        /**
         * A load still running for a removed page still counts down mLoadCounter and sets its
         * adapter on the detached list.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount()
        {
            // Page positions run from 0 to MAX_DAYS - 1.
            return (MAX_DAYS);
        }

        private class LoadAlarmLogTask extends AsyncTask<Integer, Void, AlarmLogAdapter>
        {
            private ListView mListView;
            private final int mPosition;

            public LoadAlarmLogTask( ListView lView, int position)
            {
                mListView = lView;
                mPosition = position;
            }

            @Override
            protected AlarmLogAdapter doInBackground( Integer... params)
            {
                final Calendar day = Calendar.getInstance();
                // Uses the same day offset as getPageTitle, so a page's data matches its title.
                day.add(Calendar.DATE, mPosition - (MAX_DAYS - 1));
                // params[0] is the server ID passed to execute, which is looked up in the shared
                // DataManager.
                final ArrayList<AlarmLogItem> alarms = ServerLoader.getAlarmLog( App.getDataManager().getServer(params[0]), day);

                // Don't waste time fully creating the adapter if it is not going to get used.
                final int currentTag = (Integer) mListView.getTag();
                AlarmLogAdapter adapter = null;
                if( mPosition == currentTag)
                    adapter = new AlarmLogAdapter( mContext, alarms);
                return( adapter);
            }

            @Override
            protected void onPostExecute( AlarmLogAdapter adapter)
            {
                // Every completion counts down, and the dialog closes once no loads remain; with
                // three pending it closes on the third.
                int count = mLoadCounter.decrementAndGet();
                if( mProgress != null && count <= 0)
                    mProgress.dismiss();
                // A null adapter, when the tag no longer matches, leaves the list without an
                // adapter.
                if( adapter != null)
                    mListView.setAdapter( adapter);
            }
        }
    }
}
