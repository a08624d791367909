/*
 * Builds an about dialog from the activity_about layout that shows the app version and two image
 * buttons, each opening a fixed web page. onCreateDialog inflates the view and makes this fragment
 * the click listener for both images. onClick then picks the page by view id and hands it to
 * viewIntent.
 */
package com.qualevan.vimobileplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutDialogFragment extends DialogFragment implements OnClickListener
{
	private ImageView mivFacebook, mivTwitter;
	
	private static String FACEBOOK_URL = "https://www.social.example/company-page"; 
    private static String TWITTER_URL = "https://microblog.example/company_page";

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }
    
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = null;
        View view = null;
        Dialog dialog = null;
        
        builder = new AlertDialog.Builder(getActivity());
        // Inflating with a null root ignores the layout root's own layout params, because the
        // builder supplies the parent when setView attaches the view.
        view = getActivity().getLayoutInflater().inflate( R.layout.activity_about, null);
        mivFacebook = (ImageView) view.findViewById(R.id.iv_facebook);
        mivTwitter =  (ImageView) view.findViewById(R.id.iv_twitter);
        mivFacebook.setOnClickListener( this);
        mivTwitter.setOnClickListener( this);
        TextView tv = (TextView) view.findViewById(R.id.tv_about_version);
        Utils.setAppVersion(getActivity(), tv, getActivity().getResources().getString(R.string.app_version_name));
        builder.setView( view);
        dialog = builder.create();
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return dialog;
    }

	@Override
	public void onClick( View v)
	{
        // A click from any view other than the two images falls through the switch and does
        // nothing.
        switch( v.getId())
        {
			case R.id.iv_facebook:
				viewIntent( FACEBOOK_URL);
				break;
			case R.id.iv_twitter:
				viewIntent( TWITTER_URL);
				break;
        }
	}

    private void viewIntent(String url)
    {
    	// Lets the system pick an app that can view the parsed URI, usually a browser.
    	startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse( url)));
    }
}
