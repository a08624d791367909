/*
 * Wraps the platform date picker dialog so that the listener runs only from the OK button. The
 * super constructor is given a null listener, and initializePicker then adds Cancel and OK
 * buttons. The OK handler reads the picker's current year, month and day. Both constructors take
 * their starting date from the given Calendar.
 */
package com.qualevan.vimobileplus;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

public class FixedDatePickerDialog extends DatePickerDialog {
	
    public FixedDatePickerDialog(Calendar cal, Context context, 
    		OnDateSetListener callback) {
        super(context, null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
            cal.get(Calendar.DAY_OF_MONTH));
        initializePicker(callback);
    }

    public FixedDatePickerDialog(Calendar cal, Context context, int theme, 
    		OnDateSetListener callback) {
        super(context, theme, null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
            cal.get(Calendar.DAY_OF_MONTH));
        initializePicker(callback);
    }
    
    // The date is only reported when the OK button is pressed.
    private void initializePicker(final OnDateSetListener callback)
    {
    	// If setting up the buttons throws, the exception is swallowed and the dialog stays as the
    	// super constructor built it.
    	try
    	{
    		final DatePicker picker = getDatePicker();
    		
        	setCancelable(true);
        	   
    	    // With a null listener, Cancel only dismisses the dialog, so the callback never sees a
    	    // date.
    	    setButton(BUTTON_NEGATIVE, getContext().getText( android.R.string.cancel), (DialogInterface.OnClickListener) null);
    	    setButton(BUTTON_POSITIVE, getContext().getText( android.R.string.ok  ), new DialogInterface.OnClickListener() 
    	    {
    	    	public void onClick(DialogInterface dialog, int which) 
    	    	{
    	    	    // Clearing focus first lets a value still being typed into a picker field be
    	    	    // taken in before the fields are read.
    	    	    picker.clearFocus();
    	    	    // The month is zero-based, as with Calendar.MONTH used in the constructors.
    	    	    callback.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
    	    	}
    	    });
    	}
    	catch (Exception e)
    	{}
    }

}
