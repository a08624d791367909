/*
 * Builds one request for the server's command channel. The constructor encrypts the connection's
 * user name and password with a cipher seeded by the current second, picks the primary or
 * secondary session ID, and stores up to three integer and three string parameters.
 * getSoapEnvelope fills those values into a fixed SOAP template by text replacement. getByteBuffer
 * then frames the UTF-8 envelope behind a one-byte client type and a four-byte little-endian total
 * length. Every field is final, so the envelope can be rebuilt any number of times with the same
 * timestamp and credentials.
 */
package com.qualevan.vimobileplus.tcpchannel;

import android.text.TextUtils;

import com.qualevan.vimobileplus.SimpleTrippleDesCrypto;
import com.qualevan.vimobileplus.data.ServerConnection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandChannelCommand {
	private static final String TAG = CommandChannelCommand.class.getSimpleName();

	private final int mClientType;
	private final int mCmd;
	/**
	 * Whole seconds since the Unix epoch at construction. The same value seeds the cipher and is
	 * sent as CTKs, so within one instance the two always match.
	 */
	private final long mCTKs;
	private final String mUserName;                              // DES encrypted
	private final String mPassword;                              // DES encrypted
	/**
	 * Sent as CookieID; it is either the connection's secondary or primary session ID, chosen once
	 * in the constructor.
	 */
	private final int mSessionID;
	private final int mIntParam1, mIntParam2, mIntParam3;
	private final String mStrParam1, mStrParam2, mStrParam3;

	/**
	 * Client-type value that getByteBuffer writes as the first byte of the frame; the cast to byte
	 * keeps only its low eight bits.
	 */
	public static final int CLIENT_TYPE_ACTIVEX                   = 2;
	public static final int CLIENT_TYPE_MOBILE_LOWBANDWIDTH       = 6;
	public static final int CLIENT_TYPE_MOBILE_HIBANDWIDTH        = 7;

	public static final int PTZ_CMD_LoadPresets      = 0;
	public static final int PTZ_CMD_UpperLeft        = 1;
	public static final int PTZ_CMD_TiltUp           = 2;
	public static final int PTZ_CMD_UpperRight       = 3;
	public static final int PTZ_CMD_PanLeft          = 4;
	public static final int PTZ_CMD_Stop             = 5;
	public static final int PTZ_CMD_PanRight         = 6;
	public static final int PTZ_CMD_LowerLeft        = 7;
	public static final int PTZ_CMD_TiltDown         = 8;
	public static final int PTZ_CMD_LowerRight       = 9;
	public static final int PTZ_CMD_ZoomIn           = 10;
	public static final int PTZ_CMD_ZoomOut          = 11;
	public static final int PTZ_CMD_FocusNear        = 20;
	public static final int PTZ_CMD_FocusFar         = 21;
	public static final int PTZ_CMD_ShutterOpen      = 30;
	public static final int PTZ_CMD_ShutterClose     = 31;
	public static final int PTZ_CMD_Preset           = 40;
	public static final int PTZ_CMD_Cycle_Stop       = 50;
	public static final int PTZ_CMD_Cycle_Slow       = 51;
	public static final int PTZ_CMD_Cycle_Med        = 52;
	public static final int PTZ_CMD_Cycle_Fast       = 53;
	public static final int PTZ_CMD_TiltUpStop       = 200;
	public static final int PTZ_CMD_TiltDownStop     = 201;
	public static final int PTZ_CMD_PanLeftStop      = 202;
	public static final int PTZ_CMD_PanRightStop     = 203;
	public static final int PTZ_CMD_LeftUpStop       = 205;
	public static final int PTZ_CMD_RightUpStop      = 206;
	public static final int PTZ_CMD_DownLeftStop     = 207;
	public static final int PTZ_CMD_DownRightStop    = 208;
	public static final int PTZ_CMD_ZoomInStop       = 220;
	public static final int PTZ_CMD_ZoomOutStop      = 221;

	/**
	 * getSoapEnvelope writes these codes into CommandCode as decimal text. Only CMD_CODE_SQL_QUERY
	 * and CMD_CODE_GetOneDayTimeLineInfo change how the constructor fills the fields.
	 */
	public static final int CMD_CODE_PTZ_OPERATION                         = 1;
	public static final int CMD_CODE_GET_DAYMINUTE_TICKER                  = 324;
	public static final int CMD_CODE_SERVER_CONNECTION_TEST                = 411;
	public static final int CMD_CODE_GET_VIDEO_LOG                         = 422;

	public static final int CMD_CODE_GET_CAMERA_NAME                       = 50000;
	public static final int CMD_CODE_GET_CAMERA_INFO                       = 50001;
	public static final int CMD_CODE_GET_SERVER_INFO                       = 50002;
	public static final int CMD_CODE_GET_CAMERA_LIST                       = 50003;
	public static final int CMD_CODE_GET_ALARM_LOG                         = 50004;
	public static final int CMD_CODE_GET_SYSTEM_LOG                        = 50005;
	public static final int CMD_CODE_GET_VIDEO_FILES_PROFILE               = 50006;
	public static final int CMD_CODE_GET_VIDEO_FRAMES                      = 50007;
	public static final int CMD_CODE_GET_VIDEO_FILE_FROM_TIME              = 50008;
	public static final int CMD_CODE_GET_PRESETS                           = 50009;
	public static final int CMD_CODE_GET_LAYOUTS                           = 50010;
	public static final int CMD_CODE_STREAM_IMAGES                         = 50011;
	public static final int CMD_CODE_STREAM_PLAYBACK                       = 50012;
	public static final int CMD_CODE_READ_SERVERS_TABLE                    = 50013;
	public static final int CMD_CODE_SQL_QUERY                             = 50014;
	public static final int CMD_CODE_STREAM_IMAGES_NEW                     = 50015;
  	public static final int CMD_CODE_GET_PLAYBACK_INFO_FROM_TIME           = 50016;
	public static final int CMD_CODE_STREAM_PLAYBACK_Android               = 50017;
	public static final int CMD_CODE_SingleStep_Android                    = 50018;
	public static final int CMD_CODE_GetOneDayTimeLineInfo                 = 50020;
	public static final int CMD_CODE_GET_THUMBNAIL                         = 370;
	public static final int CMD_CODE_GET_FRAME_INDEX_FROM_TIME             = 50037;
	public static final int CMD_CODE_VIDEO_EVENT_TIME_TO_FRAME_INDEX       = 375;
	public static final int CMD_CODE_GET_SERVER_MAPS                       = 50032;
	public static final int CMD_CODE_GET_SERVER_MAP_ITEMS                  = 50033;
	public static final int CMD_CODE_GET_DAILY_ALARM_LOG_BY_USER           = 50034;
	public static final int CMD_CODE_GET_DAILY_MOTION_LOG_BY_USER          = 50035;
	public static final int CMD_CODE_GET_DAILY_MOTION_LOG_BY_USER2         = 50040;
	public static final int CMD_CODE_SET_FACILITY_MAP                      = 508;
	public static final int CMD_CODE_GET_FACILITY_MAP                      = 506;
	public static final int CMD_CODE_GET_ALL_FACILITY_MAPS                 = 507;
	public static final int CMD_CODE_DELETE_FACILITY_MAP                   = 509;
	public static final int CMD_CODE_GET_ALL_SERVER_LAYOUTS               = 510;
	public static final int CMD_CODE_GET_SERVER_LAYOUT               	   = 511;
	public static final int CMD_CODE_DELETE_SERVER_LAYOUT                  = 512;
	public static final int CMD_CODE_TOOLBAR_BUTTON_PRESSED                = 700;
	public static final int CMD_CODE_GET_DOOR_STATE_BY_ID                  = 61020;
	public static final int CMD_CODE_SET_DOOR_STATE_BY_ID                  = 61010;
    public static final int CMD_CODE_GET_TASKS                             = 51100;
	public static final int CMD_CODE_GET_PERMITTED_DOOR_ITEMS              = 61030;

	public CommandChannelCommand(int clientType, int cmd, ServerConnection connection,
								 int intParam1, int intParam2, int intParam3, String strParam1, String strParam2, String strParam3) {
		mClientType = clientType;
		mCmd = cmd;
		// Integer division drops the milliseconds, e.g. 12999 ms becomes 12 s.
		long ctks = System.currentTimeMillis() / 1000;
		// These empty defaults stay in place when building the cipher or encrypting throws,
		// because the exception is only printed. If the user name encrypts but the password fails,
		// UID is filled and PWD stays empty.
		String user = "", pwd = "";
		SimpleTrippleDesCrypto oCrypto;
		try {
			oCrypto = new SimpleTrippleDesCrypto(ctks);
			user = oCrypto.encrypt(connection.getUserName());
			pwd = oCrypto.encrypt(connection.getPassword());
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		mUserName = user;
		mPassword = pwd;
		mCTKs = ctks;
		int sessionID;
		// useSecondarySession reads the field mCmd rather than its argument, so mCmd must already
		// be assigned above this call.
		if (useSecondarySession(cmd)) {
			sessionID = connection.getSecondarySessionID();
		} else {
			sessionID = connection.getSessionID();
		}
		mSessionID = sessionID;

		String secureStrParam1 = strParam1;
		// Only the SQL query text is HTML-escaped, so characters such as < and & in it are sent as
		// entities inside the XML element. The other string parameters go into the envelope
		// unchanged.
		if (cmd == CMD_CODE_SQL_QUERY) {
			secureStrParam1 = TextUtils.htmlEncode(strParam1);
		}

		mIntParam1 = intParam1;
		mIntParam2 = intParam2;
		mIntParam3 = intParam3;
		mStrParam1 = secureStrParam1;
		mStrParam2 = strParam2;
		mStrParam3 = strParam3;
	}

	/**
	 * Frame layout: one client-type byte, then a four-byte length that counts these five header
	 * bytes plus the UTF-8 envelope, then the envelope itself. The buffer's position is left at
	 * the end of the written data. The method returns null when the envelope is null or encoding
	 * fails, since the exception is swallowed.
	 */
	public ByteBuffer getByteBuffer() {
		ByteBuffer buf = null;
		try {
			String soapEnvelope = getSoapEnvelope();
			byte[] envelopeBytes = soapEnvelope.getBytes("UTF-8");
			// The UTF-8 byte count, not the character count, sizes the frame: a 295-byte envelope
			// gives a 300-byte buffer and a length field of 300.
			buf = ByteBuffer.allocate(envelopeBytes.length+5);

			buf.put((byte)mClientType);
			// ByteBuffer writes big-endian by default, so the pre-swapped value lands on the wire
			// in little-endian order. For example, 300 is 0x0000012C, swapped to 0x2C010000, and
			// written as the bytes 2C 01 00 00.
			buf.putInt(getLittleEndian(envelopeBytes.length+5));
			buf.put(envelopeBytes);
		} catch  ( Exception e ) {

		}
		return buf;
	}

	/**
	 * The result depends only on mCmd; the cmd argument is not consulted. Only
	 * CMD_CODE_GetOneDayTimeLineInfo gives true.
	 */
	public boolean useSecondarySession(int cmd) {
		if ( mCmd == CMD_CODE_GetOneDayTimeLineInfo ) {
			return true;
		}
		return false;
	}

	/**
	 * Template shared by all instances, built once when the class loads. Each %name marker is
	 * replaced by getSoapEnvelope, and all surrounding XML is sent exactly as written here.
	 */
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
		// This href points at the CommonCMDHeader element with id ref-4 below, linking the request
		// header to its parameter block in SOAP encoding.
		sb.append("<m_obj href=\"#ref-4\" />");
		sb.append("</a1:ClientRequestHeader>");
		sb.append("<a1:CommonCMDHeader id=\"ref-4\" xmlns:a1=\"http://schemas.microsoft.com/clr/nsassem/Videoinsight.LIB/Videoinsight.LIB%2C%20Version%3D4.0.0.0%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3Dnull\">");
		sb.append("<IntParameter1>");
		sb.append("%i1");
		sb.append("</IntParameter1>");
		sb.append("<IntParameter2>");
		sb.append("%i2");
		sb.append("</IntParameter2>");
		sb.append("<IntParameter3>");
		sb.append("%i3");
		sb.append("</IntParameter3>");
		sb.append("<StrParameter1 id=\"ref-5\">");
		sb.append("%s1");
		sb.append("</StrParameter1>");
		sb.append("<StrParameter2 id=\"ref-6\">");
		sb.append("%s2");
		sb.append("</StrParameter2>");
		sb.append("<StrParameter3 id=\"ref-7\">");
		sb.append("%s3");
		sb.append("</StrParameter3>");
		sb.append("</a1:CommonCMDHeader>");
		sb.append("</SOAP-ENV:Body>");
		sb.append("</SOAP-ENV:Envelope>");

		SOAP_ENVELOPE = sb.toString();
	}

	/**
	 * Each marker is swapped in turn with String.replace, which matches the marker literally (not
	 * as a regex) and replaces every occurrence of it.
	 */
	public String getSoapEnvelope() {
		String str = null;
		try {
			str = SOAP_ENVELOPE.replace("%cc", Integer.toString(mCmd));
			str = str.replace("%uid",  mUserName);
			str = str.replace("%pwd",  mPassword);
			// %cc, replaced above, does not match inside %cookie_id because their third characters
			// differ, so the two substitutions don't disturb each other.
			str = str.replace("%cookie_id", String.valueOf(mSessionID));
			str = str.replace("%ctks", String.valueOf(mCTKs));
			str = str.replace("%i1", Integer.toString(mIntParam1));
			str = str.replace("%i2", Integer.toString(mIntParam2));
			str = str.replace("%i3", Integer.toString(mIntParam3));
			str = str.replace("%s1", mStrParam1);
			str = str.replace("%s2", mStrParam2);
			str = str.replace("%s3", mStrParam3);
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
