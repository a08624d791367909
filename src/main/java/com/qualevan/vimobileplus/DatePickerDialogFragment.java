package com.qualevan.vimobileplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar grid dialog over a fixed date range. The month label follows the row in the middle of
 * the visible area while scrolling.
 */
public class DatePickerDialogFragment extends DialogFragment implements AbsListView.OnScrollListener {

	public final static String ARGS_TITLE = "Title";
	
	/** The activity that creates an instance of this dialog fragment must implement
	 * this interface in order to receive event callbacks. Each method passes
	 * the DialogFragment in case the host needs to query it. */
	public interface DatePickerDialogListener {
		public void onDialogDateSelected(DialogFragment dialog, Date date);
		public void onDialogCancelClick(DialogFragment dialog);
	}

	// Use this instance of the interface to deliver action events
	DatePickerDialogListener mListener;
	
	/**
	 * Indexed by Calendar.MONTH, where 0 is JAN.
	 */
	private String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
	private TextView mMonthTextView;
	private CalendarAdapter mCalendarAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Keep the DatePickerDialogListener so we can send events to the host 
			mListener = (DatePickerDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement DatePickerDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_date_picker, null);
		Bundle args = getArguments();
		String title = getParam(DatePickerDialogFragment.ARGS_TITLE, args);
		builder.setTitle((title.length() > 0)? title : "Select Date");

		GridView grid = (GridView) v.findViewById(R.id.calendar_gridview);
		grid.setOnScrollListener(this);
		mMonthTextView = (TextView) v.findViewById(R.id.calendar_month_textview);
		// Six rows at the theme's preferred list item height, enough for six weeks.
		int height = (int) (getItemHeight() * 6);
		grid.getLayoutParams().height = height;

		// Range runs from the Sunday on or before 180 days ago to the Saturday on or after 15 days ahead
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, -180);
		// Steps back at most six days. If 180 days ago is a Wednesday, start moves back three days
		// to the Sunday, so the range always covers whole Sunday-to-Saturday weeks.
		while (start.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
			start.add(Calendar.DAY_OF_MONTH, -1);
		end.add(Calendar.DAY_OF_MONTH, 15);
		while (end.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)
			end.add(Calendar.DAY_OF_MONTH, 1);
    mCalendarAdapter = new CalendarAdapter(getActivity(), start.getTime(), end.getTime());
    grid.setAdapter(mCalendarAdapter);
    

		// Set up the buttons
		builder.setView(v)
		.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DatePickerDialogFragment.this.getDialog().cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return dialog;
	}

	/**
	 * Resolves the theme's listPreferredItemHeight and converts it to pixels with the display
	 * metrics. Needs the fragment to be attached to an activity.
	 */
	public float getItemHeight() {
		TypedValue value = new TypedValue();
		DisplayMetrics dm = new DisplayMetrics();
		Context ctx = getActivity();
		ctx.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return TypedValue.complexToDimension(value.data, dm);
	}
	
	private String getParam(String key, Bundle args) {
		if (args == null)
			return "";
		return ((args.getString(key) != null)? args.getString(key) : "");
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The list can report no visible items before it is laid out. Returning here avoids
		// looking up an adapter item then.
		if (visibleItemCount == 0)
			return;
		// Show the month of the item in the middle of the visible range
		int position = firstVisibleItem + (visibleItemCount / 2);
		// Adapter items are cast to Calendar, so CalendarAdapter must return Calendar instances
		// from getItem.
		Calendar cal = (Calendar) mCalendarAdapter.getItem(position);
			mMonthTextView.setText(MONTHS[cal.get(Calendar.MONTH)]);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// NOP
		
	}
}
