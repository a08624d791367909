/*
 * Shows a server's system log as 90 swipeable day pages, each an expandable list with one group
 * per hour of day. The pager adapter creates a page per day and starts a background task that
 * fetches that day's entries and returns a list adapter over them. A shared counter keeps one
 * progress dialog up until all started loads have posted. Cancelling the dialog or destroying the
 * activity cancels the pending tasks and resets the counter.
 */
package com.qualevan.vimobileplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.ServerLoader;
import com.qualevan.vimobileplus.data.SystemLogItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class ExpandableLogViewerActivity extends FragmentActivity {
    
	private String[] HOURS = null;
	/**
	 * Page index p shows the day p - (MAX_DAYS - 1) days from today, so index 89 is today.
	 */
	private static final int MAX_DAYS = 90;
	private LogViewPagerAdapter mAdapter;
	private ViewPager mPager;
	private ProgressDialog mProgress;
	/**
	 * Loads started but not yet posted; rising from zero opens the dialog, falling back to zero
	 * closes it.
	 */
	private AtomicInteger mLoadCounter = new AtomicInteger(0);
	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expandable_log);
		mContext = this;
		HOURS = Utils.getLocalizedHourArray(this);
		// Read as a server ID and passed to every page's load task.
		int selectedServer = getIntent().getIntExtra("ENTERPRISE_ID", 0);
		Utils.initActionBar(getActionBar(), getResources().getDrawable(R.drawable.header_background), getResources().getString(R.string.oem_app_name));
        
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mAdapter = new LogViewPagerAdapter(selectedServer, mContext);
		mPager = (ViewPager)findViewById(R.id.log_pager);
		mPager.setAdapter(mAdapter);
		// Two pages on each side of the shown one stay built, so opening on today loads today and
		// the two days before it.
		mPager.setOffscreenPageLimit(2);
		// Clamped by ViewPager to the last index, 89, which is today.
		mPager.setCurrentItem(MAX_DAYS);
	}
	
	@Override
	protected void onDestroy() {
		// Pending loads stop, and their dialog goes with the screen.
		mAdapter.cancelRunningTasks();
		if (mProgress != null)
			mProgress.dismiss();
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up closes the screen and consumes the event without reaching the superclass.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    private class LogViewPagerAdapter extends PagerAdapter {
    	private Context mContext;
        private int mServerID;
        private ArrayList<LoadExpandableSystemLogTask> mTasks = new ArrayList<LoadExpandableSystemLogTask>();
        
        LogViewPagerAdapter(int serverID, Context context) {
        	mServerID = serverID;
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
			cal.add(Calendar.DATE, position - (MAX_DAYS-1));
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM dd");
            sdf.setCalendar(cal);
        	return sdf.format(cal.getTime());
        }
        
        @Override
        public void destroyItem(View container, int position, Object object) {
        	((ViewPager) container).removeView((View) object);
        }

		@Override
		public Object instantiateItem(View container, int position) {
			LayoutInflater li = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = li.inflate(R.layout.expander, null, false);
	        ExpandableListView lv = (ExpandableListView)view.findViewById(R.id.elv1);
	        lv.setTag(Integer.valueOf(position));
			((ViewPager) container).addView(view, 0);
			// Only a load starting from a zero count creates and shows the dialog; the rest of the
			// batch shares it.
			if (mLoadCounter.getAndIncrement() <= 0) {
				mProgress = new ProgressDialog(mContext);
				mProgress.setMessage(getResources().getString(R.string.dlg_loading));
				mProgress.setCancelable(true);
				mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelRunningTasks();
					}
				});
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgress.show();
			}
			LoadExpandableSystemLogTask task = new LoadExpandableSystemLogTask(lv, position);
			mTasks.add(task);
			task.execute(Integer.valueOf(mServerID));
			
			return view;
		}
		
		/**
		 * Cancels every tracked task with interruption, swallowing a failure on any one so the
		 * rest are still cancelled, then starts an empty list; onDestroy also calls it.
		 */
		private synchronized void cancelRunningTasks() {
			int count = mTasks.size();
			for(int x = 0; x< count; x++) {
				try {
					LoadExpandableSystemLogTask task = mTasks.get(x);
					if (task != null) {
						task.cancel(true);
					}
				} catch(Exception e) {}
			}
			mTasks = new ArrayList<LoadExpandableSystemLogTask>();
			// Cancelled tasks never reach onPostExecute, so their loads are no longer counted.
			mLoadCounter.set(0);
		}

		/**
		 * Fetches one day of system log entries in the background and returns an adapter over
		 * them, or null if the list's tag no longer matches this position.
		 */
		private class LoadExpandableSystemLogTask extends AsyncTask<Integer, Void, android.widget.BaseExpandableListAdapter> {
			private final int mPosition;
			private ExpandableListView mListView;
			
			public LoadExpandableSystemLogTask(ExpandableListView listView, int position) {
				mListView = listView;
				mPosition = position;
			}
			
			@Override
			protected android.widget.BaseExpandableListAdapter doInBackground(Integer... params) {
				Calendar start = Calendar.getInstance();
				// Same day offset as getPageTitle: position 88 loads yesterday.
				start.add(Calendar.DATE, mPosition - (MAX_DAYS-1));
				ArrayList<SystemLogItem> logs = ServerLoader.getSystemLog(App.getDataManager().getServer(params[0]), start);
				
				// An adapter is built only while the list still carries this task's position.
				if (mPosition == ((Integer)mListView.getTag()).intValue()) {
					final ArrayList<SystemLogItem> logItems = logs;
					return new android.widget.BaseExpandableListAdapter() {
						
						@Override
						public int getGroupCount() {
							return 24;
						}
				
						@Override
						public int getChildrenCount(int groupPosition) {
							// Counted on each call by a full scan of the day's entries; entries at
							// 09:05 and 09:40 give 2 for group 9.
							Calendar cal = Calendar.getInstance();
							int cnt = 0;
							for(int x = 0; x< logItems.size(); x++) {
								cal.setTime(logItems.get(x).getDate());
								if (cal.get(Calendar.HOUR_OF_DAY) == groupPosition) {
									cnt++;
								}
							}
							return cnt;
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
							// Empty hours show the bare label; others append the count and its
							// plural wording.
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
							
							// Rows show the entry's own title and description without
							// reformatting.
							SystemLogItem log = getItemAtPosition(groupPosition, childPosition);
							if (log != null) {
								title.setText(log.getTitle());
								description.setText(log.getDescription());
							}
							return view;
						}
				
						@Override
						public boolean isChildSelectable(int groupPosition, int childPosition) {
							return true;
						}
						
						// Steps childPosition entries past the first entry in the hour, so one
						// hour's entries must be contiguous; hours [8, 9, 9] with hour 9, child 1
						// gives index 1 + 1 = 2. With no match the last entry scanned is returned,
						// or null for an empty day.
						private SystemLogItem getItemAtPosition(int hour, int childPosition) {
					    	SystemLogItem item = null;
					    	Calendar cal = Calendar.getInstance();
					    	for(int x = 0; x< logItems.size(); x++) {
					    		item = logItems.get(x);
					    		cal.setTime(item.getDate());
					    		if (cal.get(Calendar.HOUR_OF_DAY) == hour) {
					    			item = logItems.get(x+childPosition);
					    			break;
					    		}
					    	}
					    	return item;
					    }
					};
				} else {
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(android.widget.BaseExpandableListAdapter result) {
				// Decremented even when result is null, so the dialog still closes after stale
				// loads.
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
