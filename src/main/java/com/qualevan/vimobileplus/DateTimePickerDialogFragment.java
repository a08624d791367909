package com.qualevan.vimobileplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog with a date button and a time button, each opening a platform picker. Go sends a Calendar
 * built from mYear, mMonth, mDay, mHour and mMinute.
 */
public class DateTimePickerDialogFragment extends DialogFragment implements 
	DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	public final static String ARGS_TITLE = "Title";

	private String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
				
	/** The activity that creates an instance of this dialog fragment must implement
	 * this interface in order to receive event callbacks. Each method passes
	 * the DialogFragment in case the host needs to query it. */
	public interface DateTimePickerDialogListener {
		public void onDialogDateTimeSelected(DialogFragment dialog, Calendar cal);
		public void onDialogCancelClick(DialogFragment dialog);
	}

	// Use this instance of the interface to deliver action events
	DateTimePickerDialogListener mListener;
	
	/**
	 * These fields hold the "Date" argument, or the time the fragment was created, until a picker
	 * changes them.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	private int mMonth = mCalendar.get(Calendar.MONTH);
	private int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
	private int mYear = mCalendar.get(Calendar.YEAR);
	private int mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
	private int mMinute = mCalendar.get(Calendar.MINUTE);
	private Button mDateButton;	// Date button
	private Button mTimeButton; // Time button
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Keep the DateTimePickerDialogListener so we can send events to the host 
			mListener = (DateTimePickerDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement DateTimePickerDialogListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final boolean is24h = DateFormat.is24HourFormat(getActivity().getApplicationContext());
		// Get the layout inflater
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		Bundle args = getArguments();
		String title = getParam(DateTimePickerDialogFragment.ARGS_TITLE, args);
		builder.setTitle((title.length() > 0)? title : "Set Playback Date/Time");
		// "Date" is epoch milliseconds stored as a long. Missing, null or 0 means the current
		// time.
		long date = 0;
		if (args != null && args.containsKey("Date") && 
				args.get("Date") != null) {
			date = args.getLong("Date");
		}
		Calendar cal = Calendar.getInstance();
		if (date > 0) {
			cal.setTimeInMillis(date);
			mYear = cal.get(Calendar.YEAR);
			mMonth = cal.get(Calendar.MONTH);
			mDay = cal.get(Calendar.DAY_OF_MONTH);
			mHour = cal.get(Calendar.HOUR_OF_DAY);
			mMinute = cal.get(Calendar.MINUTE);
		}
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		// Pass null as the parent view because its going in the dialog layout
		View v = inflater.inflate(R.layout.dialog_date_time_picker, null);
		
		mDateButton = (Button) v.findViewById(R.id.date_btn);
		mTimeButton = (Button) v.findViewById(R.id.time_btn);
		
		View.OnClickListener dateListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pickers open at the date and time the buttons show.
				DatePickerDialog dialog = new DatePickerDialog(getActivity(), DateTimePickerDialogFragment.this,
						mYear, mMonth, mDay);
				// Hides the calendar view, leaving only the date spinners.
				dialog.getDatePicker().setCalendarViewShown(false);
				dialog.show();
			}
		};
		
		View.OnClickListener timeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerDialog dialog = new TimePickerDialog(getActivity(), DateTimePickerDialogFragment.this,
						mHour, mMinute, is24h);
				dialog.show();			
			}
		};
		
		mDateButton.setOnClickListener(dateListener);
		mTimeButton.setOnClickListener(timeListener);
		mDateButton.setText(DateFormat.getMediumDateFormat(getActivity().getApplicationContext()).format(cal.getTime()));
		Date current_time = cal.getTime();
		// Builds a Date from the hour and minute only. For 9 and 5 the text is "9:5", which parses
		// to 09:05. If parsing throws, the label uses cal's full time instead.
		try {
			current_time = new SimpleDateFormat("H:mm").parse(String.valueOf(hour) + ":" + String.valueOf(minute));
		} catch (Exception e) {
			// hmm.. date conversion fails...
		}
		mTimeButton.setText(Utils.getLocalizedTime(getActivity().getApplicationContext(), current_time));

		// Set up the buttons
		builder.setView(v)
		.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Calendar cal = Calendar.getInstance();
				// set() leaves seconds and milliseconds at their values for the current moment.
				cal.set(mYear, mMonth, mDay, mHour, mMinute);
				mListener.onDialogDateTimeSelected(DateTimePickerDialogFragment.this, cal);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DateTimePickerDialogFragment.this.getDialog().cancel();
			}
		});
		return builder.create();
	}
	
	private String getParam(String key, Bundle args) {
		if (args == null)
			return "";
		return ((args.getString(key) != null)? args.getString(key) : "");
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
		Calendar cal = Calendar.getInstance();
		// Month is zero-based here as well. Only the date part of cal is shown, so the time of day
		// it keeps does not matter.
		cal.set(mYear, mMonth, mDay);
		try {
			mDateButton.setText(Utils.getLocalizedDate(getActivity().getApplicationContext(), cal.getTime()));
		} catch (Exception ex) {	
			// hmm, should display.. wrong date...
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		mHour = hour;
		mMinute = minute;
		try {
			// Same hour:minute parse as in onCreateDialog. If parsing fails, the time button keeps
			// its old text.
			Date current_time = new SimpleDateFormat("H:mm").parse(String.valueOf(hour) + ":" + String.valueOf(minute));
			mTimeButton.setText(Utils.getLocalizedTime(getActivity().getApplicationContext(), current_time));
		} catch (ParseException e) {
			// hmm.. date conversion fails...
		}
	}
}
