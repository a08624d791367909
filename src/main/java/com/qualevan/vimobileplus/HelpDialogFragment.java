/*
 * Builds the help dialog by inflating the help layout and showing the app version through
 * Utils.setAppVersion. When the website resource is non-empty, it also wires the support button to
 * open the support URL with an ACTION_VIEW intent. The dialog's window keeps the soft keyboard
 * hidden when it appears.
 */
package com.qualevan.vimobileplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;

public class HelpDialogFragment extends DialogFragment 
{
	/**
	 * Returns the string stored under paramName, or "" when the bundle is null or holds no value
	 * for that key.
	 */
	private String getParam(String paramName, Bundle savedInstanceState) 
	{
        String result = "";
        
        if (savedInstanceState == null) 
        	return result;
        
        if (savedInstanceState.getString((paramName)) != null )
            result = savedInstanceState.getString((paramName));
        
        return result;
    }

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    //create the about view
	    LayoutInflater  inflater = getActivity().getLayoutInflater();
	    // Inflated with no parent, because the builder's setView attaches it to the dialog.
	    View view = inflater.inflate(R.layout.activity_help, null);
	    TextView tv = (TextView) view.findViewById(R.id.tv_help_version);
	    Utils.setAppVersion(getActivity(), tv, getResources().getString(R.string.app_build_version));
	    
        String webSite = getResources().getString(R.string.oem_website);
        // The button gets its click listener only when the website string is set. The click itself
        // reads the separate support URL resource.
        if (webSite != null && webSite.length() > 0)
        {
            ImageButton ibWebSite = (ImageButton)view.findViewById(R.id.about_video_support);
            ibWebSite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = getResources().getString(R.string.oem_support_url);
                    // Add a scheme if the URL has none.
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }
	    
	    builder.setView(view);
	    AlertDialog dialog = builder.create();
	    // Keeps the keyboard from popping up when the dialog opens.
	    dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    return dialog;
	}
}
