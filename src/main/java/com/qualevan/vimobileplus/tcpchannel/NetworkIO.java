/*
 * Sends one command over a new TCP connection and collects the whole reply. It frames the
 * command's envelope, writes it, reads until the server closes the stream, and wraps either the
 * bytes or the exception in a NetworkResponse.
 */
package com.qualevan.vimobileplus.tcpchannel;

import com.qualevan.vimobileplus.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class NetworkIO {
	private static final String TAG = NetworkIO.class.getSimpleName();

	public static NetworkResponse send(CommandChannelCommand command,
									   InetSocketAddress inetAddress) {
		NetworkResponse nr = null;
		Socket sendSocket = new Socket();
		try {
			// Both the connect and each read give up after 5000 ms. A read timeout throws, so the
			// response then carries the exception and any data already read is dropped.
			sendSocket.connect(inetAddress, 5000);
			sendSocket.setSoTimeout(5000);

			DataOutputStream dataOutputStream = new DataOutputStream(sendSocket.getOutputStream());
			DataInputStream in = new DataInputStream(sendSocket.getInputStream());

			String request = command.getSoapEnvelope();
			if ( request != null ) {
				byte[] requestBytes = request.getBytes("UTF-8");
				ByteBuffer buf = ByteBuffer.allocate(requestBytes.length+5);
				// The client type is always 7, the value of CLIENT_TYPE_MOBILE_HIBANDWIDTH,
				// whatever type the command was built with.
				buf.put((byte) 7);
				buf.putInt(Utils.bigToLittleEndian(requestBytes.length+5));
				buf.put(requestBytes);
				dataOutputStream.write(buf.array());
			}

			final int BUF_SIZE = 4096;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[BUF_SIZE];
			int bytesRead = 0;

			// The reply's length is not read here; the loop ends only when the server closes its
			// side of the stream.
			while ((bytesRead = in.read(byteBuffer, 0, BUF_SIZE)) != -1) {
				baos.write(byteBuffer, 0, bytesRead);
			}
			baos.flush();
			nr = new NetworkResponse(baos.toByteArray(), null);

			dataOutputStream.close();
			in.close();
			if (sendSocket.isConnected()) {
				sendSocket.close();
			}
		} catch( Exception e ) {
			nr = new NetworkResponse(null, e);
			// The connection is closed before the failure is returned.
			try {
				sendSocket.close();
			} catch (IOException closeFailure) {
			}
		}

		return nr;
	}
}
