/*
 * Shows a day-by-day alarm or motion log for one camera as a ViewPager of 90 pages, where the last
 * page is today and each earlier page is one day older. Each page holds an expandable list of 24
 * groups, one per hour. A LoadExpandableAlarmLogTask fills it by fetching that day's log in the
 * background and counting the entries per hour. A shared counter of running loads drives a single
 * progress dialog: the first load shows it, each finished load lowers the count, and cancelling
 * the dialog cancels every load. Tapping an entry returns its date as SELECTED_DATE with
 * RESULT_OK, while the home button returns RESULT_CANCELED.
 */
package com.qualevan.vimobileplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.AlarmLogItem;
import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.Server;
import com.qualevan.vimobileplus.data.ServerLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class ExpandableAlarmLogViewerActivity extends FragmentActivity {
 	
	/**
	 * Number of day pages. Page p shows the day p-MAX_DAYS+1 days from today, so page 89 is today
	 * and page 0 is 89 days earlier.
	 */
	private static final int MAX_DAYS = 90;
    private LogViewPagerAdapter mAdapter;
    private ViewPager mPager;
    private Camera mCamera;
    private Context mContext;
    private ProgressDialog mProgress;
    /**
     * Counts page loads that have started but not finished. The pager adapter, the load tasks and
     * the cancel handler all share it.
     */
    private AtomicInteger mLoadCounter = new AtomicInteger(0);
    private String[] HOURS;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expandable_log);
		
    	mContext = this;
    	// Display labels for the 24 hour groups, indexed by hour of day.
    	HOURS = Utils.getLocalizedHourArray(this);
    	
    	// The ENTERPRISE_ID extra is the ID handed to every load task, which looks it up as a
    	// camera ID.
    	int enterpriseID = getIntent().getIntExtra("ENTERPRISE_ID", 0);
    	
    	Utils.initActionBar(getActionBar(), getResources().getDrawable(R.drawable.header_background), 
    			getResources().getString(R.string.oem_app_name));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
		mAdapter = new LogViewPagerAdapter(enterpriseID, mContext);
		mPager = (ViewPager) this.findViewById(R.id.log_pager);
		mPager.setAdapter(mAdapter);
		mPager.setOffscreenPageLimit(0);
		// set default page to today
		mPager.setCurrentItem(MAX_DAYS);
	}

	// Handle click on home button
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The home button cancels the result and closes the activity. The item is still passed on
    	// to the superclass.
    	switch (item.getItemId()) {
    	case android.R.id.home:
    		Intent intent = new Intent();
    		setResult(RESULT_CANCELED, intent);
    		finish();
    		break;
    	}
    	return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Looks the camera up once from the ENTERPRISE_ID extra and keeps it. Returns null when the
	 * extra is missing or not positive.
	 */
	private Camera getCamera() {
		
		if (mCamera == null) {
			
			int cameraID = getIntent().getIntExtra("ENTERPRISE_ID", 0);
			
			if (cameraID > 0) {
				mCamera = App.getDataManager().getCamera(cameraID);
			}
			
		}
		
		return mCamera;
		
	}
	
	private int getLogType() {
		// Defaults to 1 when the caller gives no LOG_TYPE. A value of 1 or less selects the motion
		// log, and a higher value selects the video log of that type.
		return getIntent().getIntExtra("LOG_TYPE", 1); 
	}
	
	// Finds the first item of the given hour and returns the item itemPosition entries after it
	private AlarmLogItem getItemAtPosition(ArrayList<AlarmLogItem> items, int hour, int itemPosition) {

		// The scan assumes each hour's items are adjacent and in order, so the child index is
		// added to the index of that hour's first item. If hour 14 is first found at index 5,
		// child 2 is items[7].
		AlarmLogItem returnItem = null;
		
		Calendar itemDate = Calendar.getInstance();

		for (int x=0; x<items.size(); x++) {
			
			returnItem = items.get(x);
			
			itemDate.setTime(returnItem.getDate());
			
			if (itemDate.get(Calendar.HOUR_OF_DAY) == hour) {
				returnItem = items.get(x+itemPosition); // returns item at adjusted array position
				break;
			}
			
		}
		
		// If no item falls in that hour, this is the last item scanned. An empty list gives null.
		return returnItem;
		
	}
	
	private class LogViewPagerAdapter extends PagerAdapter {
        
        /**
         * Holds the ID from the ENTERPRISE_ID extra. Each load task receives it as the camera ID
         * to look up.
         */
        private int mCameraID;
        /**
         * Every load task started by instantiateItem, kept so that the cancel handler can stop
         * them.
         */
        private ArrayList<LoadExpandableAlarmLogTask> mTasks = new ArrayList<LoadExpandableAlarmLogTask>();
        private Context mContext;
        
        LogViewPagerAdapter(int cameraID, Context context) {
        	mCameraID = cameraID;
        	mContext = context;
        }

        @Override
        public int getCount() {
        	return MAX_DAYS;  // one page per day
        }

		@Override
        public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
        }

    	@Override
        public Object instantiateItem(View collection, int position) {
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.expander, null, false);
        	ExpandableListView listView = (ExpandableListView)view.findViewById(R.id.elv1);
        	// The tag records which page this list belongs to. The load task compares it with its
        	// own position before building an adapter.
        	listView.setTag(position);

            ((ViewPager) collection).addView(view, 0);
            
        	// show progress spinner if not already running a data load task
            if (mLoadCounter.getAndIncrement() <= 0) {
				// Only a load that finds the counter at 0 creates the dialog, so pages loading
				// together share one spinner. With two pages created, the first raises the count
				// from 0 to 1 and shows the dialog, and the second raises it from 1 to 2 and does
				// not.
				mProgress = new ProgressDialog(mContext);
				mProgress.setMessage(getResources().getString(R.string.dlg_loading));
				mProgress.setCancelable(true);
				// Cancelling the dialog stops every load still running, not only the one that
				// opened it.
				mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelRunningTasks();
					}
				});
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgress.show();
            }

        	LoadExpandableAlarmLogTask task = new LoadExpandableAlarmLogTask(listView, position);
        	mTasks.add(task);
        	// AsyncTask.execute runs tasks one after another on a single background thread, so the
        	// day pages load in turn.
        	task.execute(mCameraID);

            return view;
        }
    	
    	// Cancel all running loading tasks when the progress dialog is cancelled
        private synchronized void cancelRunningTasks() {
            
            // cancel(true) may interrupt a load that is still running. A task that has already
            // finished is left as it is.
            int count = mTasks.size();

            for (int i = 0; i < count; i++) {
            
            	try {
	                LoadExpandableAlarmLogTask task = mTasks.get(i);
	                if (task != null) {
	                    task.cancel(true);
	                }
            	} catch (Exception ex) {
            		// task must have finished
            	}
                
            }
            
            // A fresh list drops the cancelled tasks, so tasks started after this are tracked from
            // scratch.
            mTasks = new ArrayList<LoadExpandableAlarmLogTask>();
            // Cancelled tasks never reach onPostExecute, so their loads are no longer counted.
            mLoadCounter.set(0);
        }
        
        @Override
        public void destroyItem(View collection, int position, Object view) {
                ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	
        	Calendar date = Calendar.getInstance();
        	// Uses the same day offset as the load task, so the title matches the data shown on
        	// that page.
        	date.add(Calendar.DAY_OF_MONTH, position-MAX_DAYS+1);

            // set date format
        	SimpleDateFormat format = new SimpleDateFormat("EEEE, MMM dd");
            format.setCalendar(date);
            
            // The title is the weekday, month and day of the page's date, in the device's default
            // locale.
            return format.format(date.getTime());

        }

    	private class LoadExpandableAlarmLogTask extends AsyncTask<Integer, Void, BaseExpandableListAdapter> {
    		
    		private ExpandableListView mListView;
    		
            /**
             * Entry counts per hour of day. doInBackground fills it and the adapter's
             * getChildrenCount reads it.
             */
            private int[] mMotionEventsPerHour = new int[24];
            private final int mPosition;
    		
    		public LoadExpandableAlarmLogTask(ExpandableListView listView, int position) {
    			super();
    			mListView = listView;
    			mPosition = position;
    		}
    		
    		@Override
    		protected BaseExpandableListAdapter doInBackground(Integer... params) {

    			Calendar date = Calendar.getInstance();
    			// Moves the current date to this page's day before that day's log is fetched.
    			date.add(Calendar.DAY_OF_MONTH, mPosition-MAX_DAYS+1);
    			
    			// params[0] is the ID the pager adapter passed to execute.
    			Camera camera = App.getDataManager().getCamera(params[0]);
    			Server server = App.getDataManager().getServer(camera.getServerID());

    			ArrayList<AlarmLogItem> logs = null;

    			int logType = getLogType();
    			
    			if (logType <= 1) {
    				logs = ServerLoader.getMotionLog(server, camera, date, mContext);
    			} else {
    				logs = ServerLoader.getVideoLog(server, camera, date, mContext, logType);
    			}
    			
    			mMotionEventsPerHour = getItemsPerHour(logs);
    			
    			// A final copy, so the adapter and the click listener below can use the list.
    			final ArrayList<AlarmLogItem> logItems = logs;

                BaseExpandableListAdapter eAdapter = null;

                // The adapter is built only when the list's tag equals this task's page position.
                // Otherwise null is returned and onPostExecute leaves the list unchanged.
                if (mPosition == (Integer)mListView.getTag()) {
                    // build the expandable adapter for the alarm log items
                    eAdapter = new BaseExpandableListAdapter() {

                        @Override
                        public int getChildrenCount(int groupPosition) {
                            // Each hour group has one child for each log entry in that hour.
                            return mMotionEventsPerHour[groupPosition];
                        }

                        @Override
                        public Object getChild(int groupPosition, int childPosition) {
                            return null;
                        }

                        @Override
                        public long getChildId(int groupPosition, int childPosition) {
                            return 0;
                        }

                        @Override
                        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                View convertView, ViewGroup parent) {
                            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = inflater.inflate(R.layout.twolinelistitem, null, false);

                            TextView topText = (TextView) view
                                    .findViewById(R.id.simple_expandable_list_item_2_text1);
                            TextView bottomText = (TextView) view
                                    .findViewById(R.id.simple_expandable_list_item_2_text2);

                            // Maps the hour and child index back to an entry in the day's full
                            // list. A null result leaves the row's text empty.
                            AlarmLogItem item = getItemAtPosition(logItems, groupPosition, childPosition);

                            if (item != null) {
                                topText.setText(item.getCustomTitle());
                                bottomText.setText(item.getDescription());
                            }

                            return view;

                        }

                        @Override
                        public int getGroupCount() {
                            // One group per hour of the day, 0 to 23, matching HOURS and the
                            // counts array.
                            return 24;
                        }

                        @Override
                        public Object getGroup(int groupPosition) {
                            return null;
                        }

                        @Override
                        public long getGroupId(int groupPosition) {
                            return 0;
                        }

                        @Override
                        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                ViewGroup parent) {
                            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = inflater.inflate(R.layout.twolinelistitem, parent, false);

                            TextView hourText = (TextView) view
                                    .findViewById(R.id.simple_expandable_list_item_2_text1);

                            // An hour with 3 entries shows its label followed by 3 and the
                            // numberOfEntries quantity string for 3. An hour with no entries shows
                            // the label alone.
                            int entryCount = getChildrenCount(groupPosition);
                            String entryString = mContext.getResources().getQuantityString(R.plurals.numberOfEntries, entryCount, entryCount);

                            if (entryCount == 0) {
                                hourText.setText(HOURS[groupPosition]);
                            } else {
                                hourText.setText(HOURS[groupPosition]+" ("+String.valueOf(entryCount)+" "+entryString+")");
                            }

                            return view;
                        }

                        @Override
                        public boolean hasStableIds() {
                            return false;
                        }

                        @Override
                        public boolean isChildSelectable(int groupPosition, int childPosition) {
                            return true;
                        }

                    };

                }


                // Finds the tapped entry the same way getChildView does. A result is returned only
                // when the entry's camera ID is positive, resolves to a camera, and that camera's
                // server meets App.MIN_VERSION.
                mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v,
                            int groupPosition, int childPosition, long id) {

                        AlarmLogItem item = getItemAtPosition(logItems, groupPosition, childPosition);

                        int cameraID = item.getCameraID();
                        if( cameraID > 0 )
                        {
                        	Camera camera = App.getDataManager().getCamera(cameraID);
                        	
                        	if( camera != null ){
                        		
                        		Server server = App.getDataManager().getServer(camera.getServerID());
                        		// recorded playback needs a minimum server version
                        		if(server != null && Utils.isAtLeastVersion(server.getVersion(), App.MIN_VERSION)){
                    				if (item != null) {
                    					Intent intent = new Intent();
                    					// The entry's time is returned in milliseconds.
                    					intent.putExtra("SELECTED_DATE", item.getDate().getTime());
                    				    setResult(RESULT_OK, intent);
                    				    finish();
                    				} else {
                    					Utils.MessageBox(mContext, "No Details", "There are no more details for this alarm.", null);
                    				}
                        		}else{
                        			Utils.MessageBox(mContext, "Server Update Required", "This app requires Video Insight server version 5.5.14.1 or higher in order to view recorded video.", null);
                        		}
                        	}
                        }
                        // Returning false leaves the click unconsumed by this listener.
                        return false;
                    }
                });

                return eAdapter;

            }

    		/**
    		 * Each index from 0 to 23 is an entry's hour of day in the device's default time zone.
    		 */
    		private int[] getItemsPerHour(ArrayList<AlarmLogItem> items) {
    			
    			int[] counts = new int[24];
    			
    			Calendar itemDate = Calendar.getInstance();
    			
    			for (int x = 0; x < items.size(); x++) {
    				
    				AlarmLogItem item = items.get(x);
    				itemDate.setTime(item.getDate());
    				int hour = itemDate.get(Calendar.HOUR_OF_DAY);
    				counts[hour]++;
    				
    			}
    			
    			return counts;
    			
    		}
    		
            @Override
            protected void onPostExecute(BaseExpandableListAdapter result) {
            	
            	int count = 0;
            	
                // Each finished load lowers the shared count, and the dialog closes only when no
                // load is left.
                count = mLoadCounter.decrementAndGet();
                
				if (mProgress != null && count <= 0) {
					mProgress.dismiss();
				}
				
                // A null adapter, from a failed tag check, leaves the list as it was.
                if (result != null) {
                    mListView.setAdapter(result);
                }
                
            }
    		
    	}
    	
    }

}
