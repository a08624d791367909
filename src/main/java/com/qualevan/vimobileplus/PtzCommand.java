/*
 * Sends a single pan, tilt, zoom or preset-recall command for one camera to a server.
 * getCommandString turns the numeric function code given at construction into a command name. That
 * name is wrapped, together with the camera ID and speed, in a CommandChannelCommand. The command
 * is written as one framed SOAP message over a new socket to the server's command address. send
 * reads no reply and reports only whether connecting and writing finished without throwing.
 */
package com.qualevan.vimobileplus;

import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class PtzCommand
{
	private static final String TAG = "PtzCommand";

	// PTZ command codes
	private final static int FUNC_PTZ_TILT_UP_START = 2;
	private final static int FUNC_PTZ_PAN_LEFT_START = 4;
	private final static int FUNC_PTZ_PAN_RIGHT_START = 6;
	private final static int FUNC_PTZ_TILT_DOWN_START = 8;
	private final static int FUNC_PTZ_ZOOM_IN_START = 10;
	private final static int FUNC_PTZ_ZOOM_OUT_START = 11;
	/**
	 * Stop codes are separate values from the start codes, so starting a movement and halting it
	 * take two commands.
	 */
	private final static int FUNC_PTZ_ZOOM_IN_STOP = 220;
	private final static int FUNC_PTZ_ZOOM_OUT_STOP = 221;
	private final static int FUNC_PTZ_TILT_UP_STOP = 200;
	private final static int FUNC_PTZ_TILT_DOWN_STOP = 201;
	private final static int FUNC_PTZ_PAN_LEFT_STOP = 202;
	private final static int FUNC_PTZ_PAN_RIGHT_STOP = 203;
	private final static int FUNC_PTZ_RECALL = 40;

	private final ServerConnection mConnection;
	private final int mCameraID;
	private final int mPtzCommand;
	private final int mPtzSpeed;

	public PtzCommand(ServerConnection connection, int cameraID, int ptzCommand, int ptzSpeed)
	{
		mConnection = connection;
		mCameraID = cameraID;
		mPtzCommand = ptzCommand;
		mPtzSpeed = ptzSpeed;
	}

	/**
	 * Returns the name sent as the command's action argument. Any code without a case, 0 included,
	 * gives an empty string.
	 */
	public static String getCommandString(int ptzCommand)
	{
		String ptzCommandString;
		switch (ptzCommand)
		{
			case FUNC_PTZ_TILT_UP_START:
				ptzCommandString = "cmdTiltUp";
				break;
			case FUNC_PTZ_TILT_DOWN_START:
				ptzCommandString = "cmdTiltDown";
				break;
			case FUNC_PTZ_PAN_LEFT_START:
				ptzCommandString = "cmdPanLeft";
				break;
			case FUNC_PTZ_PAN_RIGHT_START:
				ptzCommandString = "cmdPanRight";
				break;
			case FUNC_PTZ_ZOOM_IN_START:
				ptzCommandString = "cmdZoomIn";
				break;
			case FUNC_PTZ_ZOOM_IN_STOP:
				ptzCommandString = "cmdZoomInStop";
				break;
			case FUNC_PTZ_ZOOM_OUT_START:
				ptzCommandString = "cmdZoomOut";
				break;
			case FUNC_PTZ_ZOOM_OUT_STOP:
				ptzCommandString = "cmdZoomOutStop";
				break;
			case FUNC_PTZ_TILT_UP_STOP:
				ptzCommandString = "cmdTiltUpStop";
				break;
			case FUNC_PTZ_TILT_DOWN_STOP:
				ptzCommandString = "cmdTiltDownStop";
				break;
			case FUNC_PTZ_PAN_LEFT_STOP:
				ptzCommandString = "cmdPanLeftStop";
				break;
			case FUNC_PTZ_PAN_RIGHT_STOP:
				ptzCommandString = "cmdPanRightStop";
				break;
			case FUNC_PTZ_RECALL:
				ptzCommandString = "RecallPreset";
				break;
			default:
				ptzCommandString = "";
				break;
		}
		return ptzCommandString;
	}

	public boolean send()
	{
		boolean success = false;
		// The socket is created outside the try so the catch can still close it.
		Socket clientSocket = new Socket();
		try
		{
			//Get PTZ Command strings here
			String ptzCommandString = PtzCommand.getCommandString(mPtzCommand);
			// The camera ID and speed go in as numeric arguments, next to the fixed "PTZAction"
			// label and the command name.
			CommandChannelCommand cmd = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_PTZ_OPERATION, mConnection, mCameraID, mPtzSpeed, 0, "PTZAction", ptzCommandString, "");

			// Send the PTZ command
			// The connect times out after 5000 ms.
			clientSocket.connect(mConnection.getCommandSocketAddress(), 5000);
			DataOutputStream socketWriter = new DataOutputStream(clientSocket.getOutputStream());
			DataInputStream socketReader = new DataInputStream(clientSocket.getInputStream());
			String cmdString = cmd.getSoapEnvelope();

			// A null envelope skips the write, yet the method still reports success.
			if (cmdString != null)
			{
				//Network command actually being sent here.
				byte[] commandArray = cmdString.getBytes("UTF-8");
				// Each frame is one leading byte, a 4-byte length and the payload. For example, a
				// 100-byte payload makes a 105-byte buffer with a length field of 105, so the
				// length counts the header too.
				ByteBuffer sendBuffer = ByteBuffer.allocate(5 + commandArray.length);

				sendBuffer.put((byte) 7);
				// ByteBuffer writes ints big-endian by default, so the length is first passed
				// through Utils.bigToLittleEndian.
				sendBuffer.putInt(Utils.bigToLittleEndian(5 + commandArray.length));
				sendBuffer.put(commandArray);
				socketWriter.write(sendBuffer.array());
			}
			socketWriter.close();
			socketReader.close();
			if (clientSocket.isConnected())
			{
				clientSocket.close();
			}
			// Success is set only after every write and close has completed without throwing.
			success = true;
		}
		catch (Exception ex)
		{
			// The connection is closed before giving up.
			try
			{
				// A failure to close here is ignored; the method returns false either way.
				clientSocket.close();
			}
			catch (IOException closeFailure)
			{
			}
		}
		return success;
	}
}
