/*
 * Loads a camera channel's thumbnail in the background into an ImageView. It first publishes any
 * cached copy, from memory or else from disk, so the view shows something at once. It then opens a
 * TCP connection to the server's command port, sends a framed command envelope, skips the response
 * header and decodes the rest of the stream as a bitmap. A decoded image is saved to both caches.
 * Both callbacks set the image only while the view's tag still equals this task's position.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class ThumbnailTask extends AsyncTask<Integer, Bitmap, Bitmap> {
	private final static String TAG = "ThumbnailTask";
	/**
	 * Also used as the name of the disk cache area for thumbnails.
	 */
	public final static String THUMBNAIL_CACHE = "THUMBNAIL_CACHE";
	
	private Context mContext;
	private final ServerConnection mConnection;
	private ImageView mImageView;
	private int mPosition;
	
	public ThumbnailTask(Context context, ServerConnection connection, ImageView imageView, int position ) {
		mContext = context;
		mConnection = connection;
		mImageView = imageView;
		mPosition = position;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Bitmap doInBackground(Integer... params) {
		Bitmap img = null;
		
		// params must hold channel, width and height in that order; these reads sit outside the
		// try, so a shorter array throws.
		final int channel = params[0];
		final int width = params[1];
		final int height = params[2];
		Socket cmd_socket = new Socket();
		
		try {
			
			// Memory cache key for this channel, for example "THUMBNAIL_CACHE_3" for channel 3.
			String key = "THUMBNAIL_CACHE_" + Integer.toString(channel);
			img = App.getMemCache().get(key);
			if (img == null) {
				// Falls back to the disk cache under the bare channel number.
				img = Cache.getBitmap(mContext, THUMBNAIL_CACHE,  Integer.toString(channel));
			}
			// show the cached thumbnail while the fresh one is fetched
			if (img != null) this.publishProgress(img);
			
			SocketAddress address = new InetSocketAddress(mConnection.getAddress(), mConnection.getCommandPort() );
			CommandChannelCommand cmd = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_THUMBNAIL, mConnection, channel, width, height, "","","");
			// Connect waits up to 5 seconds; any failure closes the socket, returns null and leaves
			// any cached image already shown.
			cmd_socket.connect(address, 5000);
			DataOutputStream out = new DataOutputStream( cmd_socket.getOutputStream() );
			DataInputStream in = new DataInputStream( cmd_socket.getInputStream() );
			
			String envelope = cmd.getSoapEnvelope();
			if( envelope != null ) {
				byte[] envelopeBytes = envelope.getBytes("UTF-8");
				// The frame is a 1-byte type, a 4-byte length and the UTF-8 envelope.
				ByteBuffer buf = ByteBuffer.allocate(5+envelopeBytes.length);
				buf.put( (byte) 7 );
				// The length counts the 5 header bytes plus the payload, so a 100-byte envelope is
				// sent with length 105.
				buf.putInt( Utils.bigToLittleEndian(envelopeBytes.length + 5) ); //length
				buf.put( envelopeBytes );
				out.write(buf.array());
			}
			
            byte[] temp = new byte[4096];
            int actual;
            if( cmd_socket.isConnected() ) {
            	
	            // skip the two 4-byte header fields of the response
	            byte[] lenbuf = new byte[4];
	            actual = in.read(lenbuf,0,4);
	            
	            actual = in.read(lenbuf,0,4);
	            
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int total = 0;
	            // Reads until read returns -1 at end of stream, so the image ends when the server
	            // closes the connection.
	            do {
	            	actual = in.read(temp,0,4096);
	            	if( actual > 0 ) {
	            		bos.write(temp,0,actual);
	            		total += actual;
	            	}
	            } while( actual > 0 );
	            bos.flush();
	            // Yields null for bytes that are not an image; the caches are then left unchanged
	            // and null is returned.
	            img = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, total);
	            if (img != null) {
	            	App.getMemCache().save(key, img);
	            	Cache.putBitmap(mContext, THUMBNAIL_CACHE, Integer.toString(channel), img);
	            }
	            bos.close();
            } else {
            	img = null;
            }
			out.close();
			in.close();
			if( cmd_socket.isConnected() ) cmd_socket.close();
		
		
		} catch (Exception e) {
			try { cmd_socket.close(); } catch (Exception ce) { }
			return null;
		}
		
		return img;
	}

	@Override
	protected void onProgressUpdate(Bitmap... values) {
		if (values == null) return;
		// The view's tag must hold a number; a view rebound to another position keeps its current
		// image.
		if( Integer.valueOf(mImageView.getTag().toString()) == mPosition ) {
			mImageView.setImageBitmap(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		
		if ((result != null) && (Integer.valueOf(mImageView.getTag().toString()) == mPosition)) {
			mImageView.setImageBitmap( result);
			// Center-crop is applied only to a freshly fetched image, not to the cached preview.
			mImageView.setScaleType( ImageView.ScaleType.CENTER_CROP );
		}
	}
}
