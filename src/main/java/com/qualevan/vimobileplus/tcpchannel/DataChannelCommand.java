/*
 * Builds the streaming request sent on the data channel for a set of cameras. The constructor
 * encrypts the credentials with a cipher seeded by the current second, takes the primary session
 * ID, and turns the camera IDs into a run of item elements plus a count. getSoapEnvelope places
 * these values into a fixed SOAP template. getByteBuffer frames the result as one client-type
 * byte, a four-byte little-endian total length, then the UTF-8 envelope.
 */
package com.qualevan.vimobileplus.tcpchannel;

import com.qualevan.vimobileplus.SimpleTrippleDesCrypto;
import com.qualevan.vimobileplus.data.ServerConnection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataChannelCommand {
	private static final String TAG = DataChannelCommand.class.getSimpleName();
	private final int _client_type;
	private final int _cmd;
	private final long _ctks;
	private final String _user, _pwd;    // DES encrypted
	private final int _session_id;
	/**
	 * Number of IDs, written as the array's declared size xsd:int[n] so that the size matches the
	 * number of items.
	 */
	private final int _camera_count;
	private final String _camera_items;

	public static final int CLIENT_TYPE_ACTIVEX  = 2;
	public static final int DATA_CMD_CODE_STREAM = 2;

	/**
	 * cameraList is dereferenced, so it must not be null; an empty array gives a count of 0 and no
	 * items. The credentials fall back to empty strings if encryption throws, since the exception
	 * is only printed.
	 */
	public DataChannelCommand(int client_type, int cmd, ServerConnection connection, int[] cameraList) {
		_client_type = client_type;
		_cmd = cmd;
		long ctks = System.currentTimeMillis() / 1000;
		String user = "", pwd = "";
		SimpleTrippleDesCrypto oCrypto;
		try {
			oCrypto = new SimpleTrippleDesCrypto(ctks);
			user = oCrypto.encrypt(connection.getUserName());
			pwd = oCrypto.encrypt(connection.getPassword());
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		_user = user;
		_pwd = pwd;
		_ctks = ctks;
		_session_id = connection.getSessionID();
		_camera_count = cameraList.length;
		StringBuilder sb = new StringBuilder();
		// IDs keep the caller's order and any duplicates; for {3, 8} this builds
		// <item>3</item><item>8</item> with a count of 2.
		for (int k=0; k<cameraList.length; k++) {
			sb.append("<item>");
			sb.append(String.valueOf(cameraList[k]));
			sb.append("</item>");
		}
		_camera_items = sb.toString();
	}

	/**
	 * The length field counts the five header bytes plus the envelope, e.g. 400 envelope bytes
	 * give 405. The method returns null when the envelope is null or encoding fails.
	 */
	public ByteBuffer getByteBuffer() {
		ByteBuffer buffer = null;
		try {
			String request = getSoapEnvelope();
			byte[] requestBytes = request.getBytes("UTF-8");
			buffer = ByteBuffer.allocate(requestBytes.length+5);
			buffer.put((byte)_client_type);
			buffer.putInt(getLittleEndian(requestBytes.length+5));
			buffer.put(requestBytes);
		} catch ( Exception e ) {

		}
		return buffer;
	}

	private static final String SOAP_ENVELOPE;
	static {
		StringBuilder sb = new StringBuilder();
		sb.append("<SOAP-ENV:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:clr=\"http://schemas.microsoft.com/soap/encoding/clr/1.0\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
		sb.append("<SOAP-ENV:Body>");
		sb.append("<a1:ClientRequestHeader id=\"ref-1\" xmlns:a1=\"http://schemas.microsoft.com/clr/nsassem/Videoinsight.LIB/Videoinsight.LIB%2C%20Version%3D4.0.0.0%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3Dnull\">");
		sb.append("<CommandCode xsi:type=\"a2:CommandCodes\" xmlns:a2=\"http://schemas.microsoft.com/clr/nsassem/Videoinsight.LIB.VITypes/Videoinsight.LIB%2C%20Version%3D4.0.0.0%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3Dnull\">");
		sb.append("%cc");
		sb.append("</CommandCode>");
		sb.append("<UID id=\"ref-3\">");
		sb.append("%uid");
		sb.append("</UID>");
		sb.append("<PWD>");
		sb.append("%pwd");
		sb.append("</PWD>");
		sb.append("<CookieID>");
		sb.append("%cookie_id");
		sb.append("</CookieID>");
		sb.append("<CTKs>");
		sb.append("%ctks");
		sb.append("</CTKs>");
		sb.append("<m_obj href=\"#ref-4\" />");
		sb.append("</a1:ClientRequestHeader>");
		sb.append("<a1:DataRequestHeader id=\"ref-4\" xmlns:a1=\"http://schemas.microsoft.com/clr/nsassem/Videoinsight.LIB/Videoinsight.LIB%2C%20Version%3D4.0.0.0%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3Dnull\">");
		sb.append("<CameraList href=\"#ref-5\" />");
		sb.append("<StreamingMode>Automatic</StreamingMode>");
		sb.append("</a1:DataRequestHeader>");
		// Here %i1 is the camera count and %s1 the item list. This Array's id ref-5 is the target
		// of the CameraList href above.
		sb.append("<SOAP-ENV:Array id=\"ref-5\" SOAP-ENV:arrayType=\"xsd:int[%i1]\">");
		sb.append("%s1");
		sb.append("</SOAP-ENV:Array>");
		sb.append("</SOAP-ENV:Body>");
		sb.append("</SOAP-ENV:Envelope>");

		SOAP_ENVELOPE = sb.toString();
	}

	public String getSoapEnvelope() {
		String str = null;
		try {
			str = SOAP_ENVELOPE.replace("%cc", Integer.toString(_cmd));
			str = str.replace("%uid",  _user);
			str = str.replace("%pwd",  _pwd);
			str = str.replace("%cookie_id", Integer.toString(_session_id));
			str = str.replace("%ctks", String.valueOf(_ctks));
			str = str.replace("%i1", Integer.toString(_camera_count));
			str = str.replace("%s1", _camera_items);

		} catch ( Exception e ) {

		}
		return str;
	}

	// Put the int into a byte array and convert to little endian
	private static int getLittleEndian(int a) {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.BIG_ENDIAN); // optional, the initial order of ByteBuffer is always BIG_ENDIAN.
		b.putInt(a);
		b.order(ByteOrder.LITTLE_ENDIAN);
		return b.getInt(0);
	}
}
