package com.qualevan.vimobileplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.qualevan.vimobileplus.data.ConnectionInfo;

/**
 * Dialog that collects LAN and WAN address, command and data ports, user name and password. The
 * fields are prefilled from the ARGS_* arguments, and the result goes to the host activity through
 * ConnectDialogListener.
 */
public class ConnectDialogFragment extends DialogFragment {

	/**
	 * Argument keys. Values are read with getString, so ports must be stored as strings too. A
	 * missing key leaves the field empty.
	 */
	public final static String ARGS_TITLE = "Title";
	public final static String ARGS_IP = "IP";
	public final static String ARGS_CMD_PORT = "CommandPort";
	public final static String ARGS_DATA_PORT = "DataPort";
	public final static String ARGS_WAN_IP = "WanIP";
	public final static String ARGS_WAN_CMD_PORT = "WanCmdPort";
	public final static String ARGS_WAN_DATA_PORT = "WanDataPort";
	public final static String ARGS_USERNAME = "User";
	public final static String ARGS_PASSWORD = "Password";
	/** The stored ID of the connection being edited, read with getInt and handed back (0 for a new one). */
	public final static String ARGS_ID = "ID";

	/** The activity that creates an instance of this dialog fragment must implement
	 * this interface in order to receive event callbacks. Each method passes
	 * the DialogFragment in case the host needs to query it. */
	public interface ConnectDialogListener {
		public void onDialogConnectClick(DialogFragment dialog, ConnectionInfo connectionInfo);
		public void onDialogCancelClick(DialogFragment dialog);
	}

	// Use this instance of the interface to deliver action events
	ConnectDialogListener mListener;	

	private EditText mIP;
	private EditText mCmdPort;
	private EditText mDataPort;
	private EditText mPublicIP;
	private EditText mPublicCmdPort;
	private EditText mPublicDataPort;
	private EditText mUser;
	private EditText mPassword;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Keep the ConnectDialogListener so we can send events to the host 
			mListener = (ConnectDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Wrapping the activity in Theme_Holo gives both the builder and the inflated layout that
		// theme, whatever theme the host activity uses.
		final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo);
		final LayoutInflater inflater = ((LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
		Bundle args = getArguments();
		String title = getParam(ConnectDialogFragment.ARGS_TITLE, args);
		builder.setTitle((title.length() > 0)? title : "Server Connection");
		// Pass null as the parent view because its going in the dialog layout
		View v = inflater.inflate(R.layout.dialog_connection_info, null);

		mIP = (EditText) v.findViewById(R.id.lan_ip);
		mDataPort = (EditText) v.findViewById(R.id.lan_data_port);
		mCmdPort = (EditText) v.findViewById(R.id.lan_cmd_port);
		mUser = (EditText) v.findViewById(R.id.user);
		mPassword = (EditText) v.findViewById(R.id.password);
		
		mPublicIP = (EditText) v.findViewById(R.id.wan_ip);
		mPublicDataPort = (EditText) v.findViewById(R.id.wan_data_port);
		mPublicCmdPort = (EditText) v.findViewById(R.id.wan_cmd_port);

		builder.setView(v)
		// Add action buttons
		.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				final AlertDialog d = (AlertDialog) dialog;
				
				// The values are read from the dialog's own views at click time, so they reflect
				// what the user typed.
				EditText ip = (EditText) d.findViewById(R.id.lan_ip);
				EditText dataPort = (EditText) d.findViewById(R.id.lan_data_port);
				EditText cmdPort = (EditText) d.findViewById(R.id.lan_cmd_port);
				EditText user = (EditText) d.findViewById(R.id.user);
				EditText password = (EditText) d.findViewById(R.id.password);
				
				EditText ipPublic = (EditText) d.findViewById(R.id.wan_ip);
				EditText dataPortPublic = (EditText) d.findViewById(R.id.wan_data_port);
				EditText cmdPortPublic = (EditText) d.findViewById(R.id.wan_cmd_port);

				Bundle args = getArguments();
				String title = getParam(ConnectDialogFragment.ARGS_TITLE, args);
				int data_port;
				int cmd_port;
				int data_public;
				int cmd_public;
				// An empty port field falls back to 4010 for data and 4011 for command, for both
				// LAN and WAN. Non-empty text goes through Integer.parseInt, which throws
				// NumberFormatException on text that is not a decimal int, which is reported instead of
				// a connection.
				try {
					if (dataPort.getText().toString().length() > 0) {
						data_port = Integer.parseInt(dataPort.getText().toString());
					} else {
						data_port = 4010;
					}
					if (cmdPort.getText().toString().length() > 0) {
						cmd_port = Integer.parseInt(cmdPort.getText().toString());
					} else {
						cmd_port = 4011;
					}
					if (dataPortPublic.getText().toString().length() > 0) {
						data_public = Integer.parseInt(dataPortPublic.getText().toString());
					} else {
						data_public = 4010;
					}
					if (cmdPortPublic.getText().toString().length() > 0) {
						cmd_public = Integer.parseInt(cmdPortPublic.getText().toString());
					} else {
						cmd_public = 4011;
					}
				} catch (NumberFormatException e) {
					Utils.MessageBox(getActivity(), "Invalid Port", "A port must be a whole number.", null);
					return;
				}
				// Send the positive button event back to the host activity
				mListener.onDialogConnectClick(ConnectDialogFragment.this, 
					new ConnectionInfo((args != null) ? args.getInt(ARGS_ID) : 0, title, ip.getText().toString(), data_port, cmd_port, ipPublic.getText().toString(), data_public, cmd_public, user.getText().toString(), password.getText().toString()));
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ConnectDialogFragment.this.getDialog().cancel();
				mListener.onDialogCancelClick(ConnectDialogFragment.this);
			}
		});

		// Get the arguments
		mIP.setText(getParam(ConnectDialogFragment.ARGS_IP, args));
		mDataPort.setText(getParam(ConnectDialogFragment.ARGS_DATA_PORT, args));
		mCmdPort.setText(getParam(ConnectDialogFragment.ARGS_CMD_PORT, args));
		
		mPublicIP.setText(getParam(ConnectDialogFragment.ARGS_WAN_IP, args));
		mPublicDataPort.setText(getParam(ConnectDialogFragment.ARGS_WAN_DATA_PORT, args));
		mPublicCmdPort.setText(getParam(ConnectDialogFragment.ARGS_WAN_CMD_PORT, args));		

		mUser.setText(getParam(ConnectDialogFragment.ARGS_USERNAME, args));
		mPassword.setText(getParam(ConnectDialogFragment.ARGS_PASSWORD, args));
		
		// The window flags are set on the created dialog before it is shown. ADJUST_PAN keeps the
		// focused field visible when the keyboard opens.
		AlertDialog dialog = builder.create();
		final Window window = dialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		return dialog;
	}

	/**
	 * Returns "" when there is no argument bundle or the key is absent, so callers can call
	 * length() and setText without a null check.
	 */
	private String getParam(String key, Bundle args) {
		if (args == null)
			return "";
		return ((args.getString(key) != null)? args.getString(key) : "");
	}
}
