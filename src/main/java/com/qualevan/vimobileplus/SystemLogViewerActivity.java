/*
 * Shows one server's system log as a swipeable set of daily pages, one page per day, with the
 * newest day last. The pager opens on the last page. Each time the pager builds a page it inflates
 * a list and starts a background task that fetches that day's log and fills the list. A shared
 * counter tracks loads still in flight, so a single progress dialog appears when the first load
 * starts and is dismissed only when the count falls back to zero.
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

import com.qualevan.vimobileplus.data.ServerLoader;
import com.qualevan.vimobileplus.data.SystemLogItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class SystemLogViewerActivity extends FragmentActivity {
    public static final int MAX_DAYS = 90;
    private Context mContext;
    private ProgressDialog mProgress;
    /**
     * Number of page loads started by instantiateItem whose task has not yet reached
     * onPostExecute.
     */
    private AtomicInteger mLoadCounter = new AtomicInteger(0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        mContext = this;
        // A missing extra gives server ID 0.
        int serverID = getIntent().getIntExtra("ENTERPRISE_ID", 0);
        Utils.initActionBar(getActionBar(), getResources().getDrawable(R.drawable.header_background), getResources().getString(R.string.oem_app_name));
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        LogPagerAdapter adapter = new LogPagerAdapter(serverID, mContext);
        pager.setAdapter(adapter);
        // With two pages kept on each side, opening on the last page builds pages 87, 88 and 89,
        // so three loads start at once.
        pager.setOffscreenPageLimit(2);
        // ViewPager clamps this to getCount() - 1, so the pager opens on position 89, which
        // getPageTitle maps to today.
        pager.setCurrentItem(MAX_DAYS);
    }

    class LogPagerAdapter extends PagerAdapter {
        private int mServerID;
        private Context mContext;

        LogPagerAdapter(int serverID, Context context) {
            mServerID = serverID;
            mContext = context;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.fragment_log, null);
            ListView lvSystemLog = (ListView) layout.findViewById(R.id.listViewLog);
            // The position is stored on the list so the load task can compare it when it finishes.
            lvSystemLog.setTag(position);
            ((ViewPager) container).addView(layout, 0);
            // getAndIncrement returns the old value, so a new dialog is created only when no load
            // was pending; later loads share it.
            if( mLoadCounter.getAndIncrement() <= 0 ) {
                mProgress = new ProgressDialog( mContext );
                mProgress.setMessage( getResources().getString(R.string.dlg_loading) );
                mProgress.setCancelable(false);
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgress.show();
            }
            new LoadSystemLogTask(lvSystemLog, position).execute(mServerID);
            return layout;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Calendar cal = Calendar.getInstance();
            // Position 89 gives an offset of 0, which is today; position 0 gives -89, which is 89
            // days ago.
            cal.add(Calendar.DATE, position - (MAX_DAYS - 1));
            SimpleDateFormat format = new SimpleDateFormat("EEEE, MMM dd");
            format.setCalendar(cal);
            return format.format(cal.getTime());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page is identified by the root view that instantiateItem returned as its key
            // object.
            return view == ((View) object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            return MAX_DAYS;
        }

        private class LoadSystemLogTask extends AsyncTask<Integer, Void, SystemLogAdapter> {
            private ListView mListView;
            private final int mPosition;

            public LoadSystemLogTask(ListView listView, int position) {
                mListView = listView;
                mPosition = position;
            }

            @Override
            protected SystemLogAdapter doInBackground(Integer... params) {
                Calendar cal = Calendar.getInstance();
                // Uses the same day offset as getPageTitle, so the fetched log matches the page
                // title.
                cal.add(Calendar.DATE, mPosition - (MAX_DAYS - 1));
                ArrayList<SystemLogItem> log = ServerLoader.getSystemLog(App.getDataManager().getServer(params[0]), cal);
                // An adapter is built only when the list's tag still equals this task's position;
                // otherwise null is returned and onPostExecute leaves the list untouched.
                if (mPosition == (Integer) mListView.getTag()) {
                    return new SystemLogAdapter(mContext, log);
                }
                return null;
            }

            @Override
            protected void onPostExecute(SystemLogAdapter result) {
                // The counter is decremented even for a null result, so each increment in
                // instantiateItem is balanced.
                int count = mLoadCounter.decrementAndGet();
                if( mProgress != null ) {
                    if( count <= 0 ) mProgress.dismiss();
                }
                if( result != null ) {
                    mListView.setAdapter(result);
                }
            }
        }
    }
}
