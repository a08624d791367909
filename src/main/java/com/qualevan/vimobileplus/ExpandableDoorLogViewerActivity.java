/*
 * Shows a camera's motion, video or alarm log as 90 swipeable day pages, each an expandable list
 * grouped into 24 hours. The pager adapter builds one page per day and starts a background task
 * for it. That task fetches the day's entries, counts them per hour and hands back a list adapter.
 * A shared counter keeps one progress dialog up until every started load has posted. Tapping an
 * entry returns its timestamp to the caller as a result and closes the screen, while the LOG_TYPE
 * extra picks both the fetch call and how child rows are titled.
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

public class ExpandableDoorLogViewerActivity extends FragmentActivity {
    
	/**
	 * Localized labels indexed by hour of day, filled in onCreate before any page can render;
	 * group views index it with 0 to 23.
	 */
	private String[] HOURS = null;
	/**
	 * Number of day pages; page index p shows the day p - (MAX_DAYS - 1) days from today, so index
	 * 89 is today and index 0 is 89 days back.
	 */
	private static final int MAX_DAYS = 90;
	private LogViewPagerAdapter mAdapter;
	private ViewPager mPager;
	private ProgressDialog mProgress;
	/**
	 * Loads started but not yet posted; the first page of a batch to see it at zero opens the
	 * progress dialog, and the post that brings it back to zero closes it.
	 */
	private AtomicInteger mLoadCounter = new AtomicInteger(0);
	private Camera mCamera;
	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expandable_log);
		mContext = this;
		HOURS = Utils.getLocalizedHourArray(this);
		// Whatever the extra's name, the value is handed to the adapter and its tasks as a camera
		// ID.
		int selectedCamera = getIntent().getIntExtra("ENTERPRISE_ID", 0);
		Utils.initActionBar(getActionBar(), getResources().getDrawable(R.drawable.header_background), getResources().getString(R.string.oem_app_name));
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mAdapter = new LogViewPagerAdapter(selectedCamera, mContext);
		mPager = (ViewPager)findViewById(R.id.log_pager);
		mPager.setAdapter(mAdapter);
		// ViewPager raises limits below 1 to 1, so the neighbouring page on each side of the shown
		// one is still built and loaded.
		mPager.setOffscreenPageLimit(0);
		// MAX_DAYS is one past the last index; ViewPager clamps it to 89, so the screen opens on
		// today.
		mPager.setCurrentItem(MAX_DAYS);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation reports RESULT_CANCELED, while picking an entry reports RESULT_OK with a
        // date; the event still goes on to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
        	Intent intent = new Intent();
    		this.setResult(RESULT_CANCELED, intent);
            finish();
        }        
        return super.onOptionsItemSelected(item);
    }
	
    /**
     * Looks the camera up once and caches it; with a missing or non-positive ID it stays null and
     * the lookup runs again on each call.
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
    
    /**
     * Defaults to 1, the motion log; values above 1 select the video log, and 4 also switches
     * child rows to alarm titles.
     */
    private int getLogType() {
		return getIntent().getIntExtra("LOG_TYPE", 1);
    }
    
    /**
     * Finds the first entry whose hour matches and steps childPosition entries past it, so entries
     * of one hour must sit next to each other in list order. Example: hours [8, 8, 9, 9, 9], hour
     * 9, child 2 gives index 2 + 2 = 4. If no entry falls in the hour, the last entry scanned
     * comes back, or null for an empty list.
     */
    private AlarmLogItem getItemAtPosition(ArrayList<AlarmLogItem> logs, int hour, int childPosition) {
    	AlarmLogItem item = null;
    	Calendar cal = Calendar.getInstance();
    	for(int x = 0; x< logs.size(); x++) {
    		item = logs.get(x);
    		cal.setTime(item.getDate());
    		if (cal.get(Calendar.HOUR_OF_DAY) == hour) {
    			item = logs.get(x+childPosition);
    			break;
    		}
    	}
    	return item;
    }

    /**
     * Needs exactly three '|' fields, the second and third split on '~': field 1 item 1 (if longer
     * than one character) plus " : ", field 2 item 1 (if non-empty and without a dot) plus " - ",
     * then field 2 item 2. Example: "a|b~Lobby|c~Door 2~Opened" gives "Lobby : Door 2 - Opened".
     * Any other field count gives an empty string; an exception returns what was built before it.
     */
    private String getAlarmTitle(String zoneIDs) {
    	String retVal = "";
    	try {
	    	String[] fields = zoneIDs.split("\\|");
	    	if (fields.length == 3) {
	    		String[] parts = fields[1].split("~");
	    		retVal += parts[1].length() > 1 ? parts[1] + " : " : "";
	    		parts = fields[2].split("~");
	    		retVal += parts[1].length() > 0 && !parts[1].contains(".") ? parts[1] + " - "  : "";
	    		retVal += parts[2];
	    	}
    	} catch(Exception e) {}
    	return retVal;
    }
    
    /**
     * Parses the zone string with the same rules as getAlarmTitle; log types other than 4 use this
     * one.
     */
    private String getHistoryTitle(String zoneIDs) {
    	String retVal = "";
    	try {
	    	String[] fields = zoneIDs.split("\\|");
	    	if (fields.length == 3) {
	    		String[] parts = fields[1].split("~");
	    		retVal += parts[1].length() > 1 ? parts[1] + " : " : "";
	    		parts = fields[2].split("~");
	    		retVal += parts[1].length() > 0 && !parts[1].contains(".") ? parts[1] + " - "  : "";
	    		retVal += parts[2];
	    	}
    	} catch(Exception e) {}
    	return retVal;
    }
    
    /**
     * Keeps the first four space-separated tokens and rewrites the fourth as its first three ':'
     * parts with AM or PM appended, choosing AM when "AM" occurs past index 0. Example: "Tue Mar
     * 04 10:15:30:500 AM" gives "Tue Mar 04 10:15:30AM". With fewer than four tokens the join
     * throws and an empty string is returned.
     */
    private String getAlarmTime(String time) {
    	String retVal = "";
    	try {
	    	String[] tokens = time.split(" ");
	    	if (tokens.length >= 4) {
	    		String[] timeParts = tokens[3].split(":");
	    		if (timeParts.length >= 3) {
	    			tokens[3] = timeParts[0] +":"+timeParts[1]+":"+timeParts[2]+ (time.indexOf("AM") > 0 ? "AM" : "PM");
	    		}
	    	}
	    	retVal = tokens[0] +" "+ tokens[1] +" "+ tokens[2] +" "+ tokens[3];
    	} catch(Exception e) {}
    	return retVal;
    }
    
    /**
     * One page per day; each instantiated page gets its own list and its own load task, tracked in
     * mTasks so cancelling the dialog can stop them all.
     */
    private class LogViewPagerAdapter extends PagerAdapter {
    	private Context mContext;
        private int mCameraID;
        private ArrayList<LoadExpandableAlarmLogTask> mTasks = new ArrayList<LoadExpandableAlarmLogTask>();
        
        LogViewPagerAdapter(int cameraID, Context context) {
        	mCameraID = cameraID;
        	mContext = context;
        }
        
        @Override
        public int getCount() {
            return MAX_DAYS;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View)object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	Calendar cal = Calendar.getInstance();
			// Same day offset as the load task, so the title matches the data: position 88 shows
			// yesterday.
			cal.add(Calendar.DATE, position - (MAX_DAYS-1));
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM dd");
            sdf.setCalendar(cal);
        	return sdf.format(cal.getTime());
        }
        
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView((View) object);
        }

		@Override
		public Object instantiateItem(View container, int position) {
			LayoutInflater li = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = li.inflate(R.layout.expander, null, false);
	        ExpandableListView lv = (ExpandableListView)view.findViewById(R.id.elv1);
	        // The tag records the page position; the task compares it with its own before building
	        // an adapter for this list.
	        lv.setTag(Integer.valueOf(position));
			((ViewPager) container).addView(view, 0);
			// getAndIncrement returns the old count, so only a load starting from zero creates and
			// shows the dialog; later pages in the batch share it.
			if (mLoadCounter.getAndIncrement() <= 0) {
				mProgress = new ProgressDialog(mContext);
				mProgress.setMessage(getResources().getString(R.string.dlg_loading));
				mProgress.setCancelable(true);
				// Cancelling the dialog stops every pending page load, not only this page's.
				mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelRunningTasks();
					}
				});
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgress.show();
			}
			LoadExpandableAlarmLogTask task = new LoadExpandableAlarmLogTask(lv, position);
			mTasks.add(task);
			// The camera ID is the task's only parameter; the day comes from the position given to
			// the constructor.
			task.execute(Integer.valueOf(mCameraID));
			
	        return view;
		}
		
		/**
		 * Cancels every tracked task with interruption, swallowing a failure on any one so the
		 * rest are still cancelled, then starts an empty list.
		 */
		private synchronized void cancelRunningTasks() {
			int count = mTasks.size();
			for(int x = 0; x< count; x++) {
				try {
					LoadExpandableAlarmLogTask task = mTasks.get(x);
					if (task != null) {
						task.cancel(true);
					}
				} catch(Exception e) {}
			}
			mTasks = new ArrayList<LoadExpandableAlarmLogTask>();
			// Cancelled tasks never reach onPostExecute, so their loads are no longer counted.
			mLoadCounter.set(0);
		}

		/**
		 * Fetches one day's log off the main thread and returns a 24-group adapter for it, or null
		 * when the list's tag no longer matches; onPostExecute then updates the shared counter and
		 * dialog.
		 */
		private class LoadExpandableAlarmLogTask extends AsyncTask<Integer, Void, android.widget.BaseExpandableListAdapter> {
			private final int mPosition;
			private ExpandableListView mListView;
			/**
			 * Entries per hour for this day, written in doInBackground before the adapter that
			 * reads it is created.
			 */
			private int[] mMotionEventsPerHour = new int[24];
			
			public LoadExpandableAlarmLogTask(ExpandableListView listView, int position) {
				mListView = listView;
				mPosition = position;
			}
			
			/**
			 * Histogram by hour of day in the device calendar; entries at 08:10, 08:50 and 13:00
			 * give hours[8] = 2 and hours[13] = 1.
			 */
			private int[] getItemsPerHour(ArrayList<AlarmLogItem> logs) {
				int[] hours = new int[24];
				Calendar cal = Calendar.getInstance();
				for(int x = 0; x< logs.size(); x++) {
					cal.setTime(logs.get(x).getDate());
					hours[cal.get(Calendar.HOUR_OF_DAY)]++;
				}
				return hours;
			}
			
			@Override
			protected android.widget.BaseExpandableListAdapter doInBackground(Integer... params) {
				ArrayList<AlarmLogItem> logs = null;
				Calendar start = Calendar.getInstance();
				// Start of the requested day: position 89 is today, position 0 is 89 days back.
				start.add(Calendar.DATE, mPosition - (MAX_DAYS-1));
				Camera camera = App.getDataManager().getCamera(params[0]);
				Server server = App.getDataManager().getServer(camera.getServerID());
				int logType = getLogType();
				// Log types 1 and below read the motion log; every other type is passed on to the
				// video log call.
				if (logType <= 1) {
					logs = ServerLoader.getMotionLog(server, camera, start, mContext);
				} else {
					logs = ServerLoader.getVideoLog(server, camera, start, mContext, logType);
				}
				mMotionEventsPerHour = getItemsPerHour(logs);
				
				// Final copy so the adapter and the click listener can both read the fetched list.
				final ArrayList<AlarmLogItem> logItems = logs;
				BaseExpandableListAdapter adapter;
				// Builds an adapter only while the list's tag still equals this task's position;
				// otherwise null is returned and the list keeps its current content.
				if (mPosition == ((Integer)mListView.getTag()).intValue()) {
					adapter = new android.widget.BaseExpandableListAdapter() {
						
						@Override
						public int getGroupCount() {
							// One group per hour of day, including hours with no entries.
							return 24;
						}
				
						@Override
						public int getChildrenCount(int groupPosition) {
							return mMotionEventsPerHour[groupPosition];
						}
				
						@Override
						public Object getGroup(int groupPosition) {
							return null;
						}
				
						@Override
						public Object getChild(int groupPosition, int childPosition) {
							return null;
						}
				
						@Override
						public long getGroupId(int groupPosition) {
							return 0;
						}
				
						@Override
						public long getChildId(int groupPosition, int childPosition) {
							return 0;
						}
				
						@Override
						public boolean hasStableIds() {
							return false;
						}
				
						@Override
						public View getGroupView(int groupPosition, boolean isExpanded,
								View convertView, ViewGroup parent) {
							LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View view = li.inflate(R.layout.twolinelistitem, parent, false);
							TextView title = (TextView) view.findViewById(R.id.simple_expandable_list_item_2_text1);
							
							// Empty hours show just the label; otherwise the count follows, e.g. 3
							// entries appends " (3 " plus the plural text for 3 and ")".
							int cnt = getChildrenCount(groupPosition);
							String descriptionText = mContext.getResources().getQuantityString(R.plurals.numberOfEntries, cnt, cnt);
							if (cnt == 0) {
								title.setText(HOURS[groupPosition]);
							} else {
								title.setText(HOURS[groupPosition] + " (" + String.valueOf(cnt) + " " + descriptionText + ")");
							}
							return view;
						}
				
						@Override
						public View getChildView(int groupPosition, int childPosition,
								boolean isLastChild, View convertView, ViewGroup parent) {
							LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View view = li.inflate(R.layout.twolinelistitem, null, false);
							TextView title = (TextView) view.findViewById(R.id.simple_expandable_list_item_2_text1);
							TextView description = (TextView) view.findViewById(R.id.simple_expandable_list_item_2_text2);
							AlarmLogItem log = getItemAtPosition(logItems, groupPosition, childPosition);
							if (log != null) {
								// Log type 4 titles rows with getAlarmTitle, other types with
								// getHistoryTitle; both show the same formatted time.
								if (getLogType() == 4) {
									String alarmTitle = getAlarmTitle(log.getZoneIDs());
									String time = getAlarmTime(log.getTitle());
									title.setText(alarmTitle);
									description.setText(time);
								} else {
									String historyTitle = getHistoryTitle(log.getZoneIDs());
									String time = getAlarmTime(log.getTitle());
									title.setText(historyTitle);
									description.setText(time);
								}
							}
							return view;
						}
				
						@Override
						public boolean isChildSelectable(int groupPosition, int childPosition) {
							return true;
						}
					};
				} else {
					adapter = null;
				}
				// The listener resolves the tapped row the same way as getChildView, so both
				// depend on the same list order.
				mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
						AlarmLogItem item = getItemAtPosition(logItems, groupPosition, childPosition);
				    	int cameraID = item.getCameraID();
				    	if (cameraID > 0) {
				    		Camera camera = App.getDataManager().getCamera(cameraID);
				    		if (camera != null) {
				        		Server server = App.getDataManager().getServer(camera.getServerID());
				        		// Only servers at or above App.MIN_VERSION can open recorded
				        		// video; otherwise a message box explains and the screen stays
				        		// open.
				        		if (server != null && Utils.isAtLeastVersion(server.getVersion(), App.MIN_VERSION)) {
				        			if (item != null) {
				        				Intent intent = new Intent();
				        				Bundle extras = new Bundle();
				        				// The entry's timestamp in epoch milliseconds is the only
				        				// value the caller receives.
				        				extras.putLong("SELECTED_DATE", item.getDate().getTime());
				        				intent.putExtras(extras);
				        				ExpandableDoorLogViewerActivity.this.setResult(RESULT_OK, intent);
				        				ExpandableDoorLogViewerActivity.this.finish();
				    			    } else {
				    					Utils.MessageBox(mContext, "No Details", "There are no more details for this alarm.", null);
				    			    }			        		
				        		} else {		        			
				        			Utils.MessageBox(mContext, "Server Update Required", "This app requires Video Insight server version 5.5.14.1 or higher in order to view recorded video.", null);
				        		}				        		
				        	}
				    	}
						// Returning false leaves the click unconsumed for the list view.
						return false;
					}
				});
				return adapter;
			}
			
			@Override
			protected void onPostExecute(android.widget.BaseExpandableListAdapter result) {
				// Counted even when the adapter is null, so a stale page still lets the dialog
				// close.
				int loadCount = mLoadCounter.decrementAndGet();
				if (mProgress != null && loadCount <= 0) {
					mProgress.dismiss();
				}
				if (result != null) {
					mListView.setAdapter(result);
				}
			}
		}
    }

}
