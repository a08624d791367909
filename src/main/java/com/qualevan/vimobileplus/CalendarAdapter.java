/*
 * Supplies one cell per whole day from a start date toward an end date, each showing its day of
 * the month. getView and getItem rebuild the day's Calendar from the start date and the position
 * through getCalendarItem. The nested PreviewTask loads a thumbnail for an index. It first checks
 * the in-memory BitmapMemCache, then shows any copy saved on disk as progress, then requests the
 * image over a TCP socket and stores a decoded result in both caches. A result is drawn only while
 * the preview's tag still equals the task's position. PreviewTask calls App.getMemCache without a
 * null check, so App.initMemCache must have run first.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CalendarAdapter extends BaseAdapter {

    /**
     * The holder stores the label view in the row's tag so that recycled rows skip findViewById;
     * position records the item that the row last showed.
     */
    static class ViewHolder {
        public int position;
        public TextView text;
    }

    private Context mContext;
    private final Date mStartDate;
    private final Date mEndDate;

    public CalendarAdapter(Context c, Date startDate, Date endDate) {
        mContext = c;
        mStartDate = startDate;
        mEndDate = endDate;
    }

    @Override
    public int getCount() {
        // The count is the millisecond difference truncated to whole days, so the end date is
        // excluded. A start of 1 January 00:00 and an end of 8 January 00:00 give 7 cells, and a
        // span of 7.5 days also gives 7.
        return (int)getDateDiff(mStartDate, mEndDate, TimeUnit.DAYS);
    }

    @Override
    public Object getItem(int position) {
        return getCalendarItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        try {
            if (convertView == null) {

                // Current view is null, create a new one
                convertView = inflater.inflate(R.layout.calendar_item, null);

                ViewHolder holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.item_label);

                convertView.setTag(holder);
            }

            // A recycled view already carries its holder from the branch above.
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            Calendar c = getCalendarItem(position);
            viewHolder.text.setText(String.valueOf(c.get(Calendar.DATE)));

            // Alternate the background shade by month
            String color = c.get(Calendar.MONTH) % 2 == 0 ? "#80323232" : "#80000000";
            // Calendar.MONTH counts from 0, so January (0) gets "#80323232" and February (1) gets
            // "#80000000".
            viewHolder.text.setBackgroundColor(Color.parseColor(color));

            viewHolder.position = position;

        } catch (Exception e) {

        }

        return convertView;
    }

    private long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillis = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillis, TimeUnit.MILLISECONDS);
    }

    private Calendar getCalendarItem(int position) {
        Calendar c = Calendar.getInstance();
        // Only year, month and day are copied, so the time of day stays at the current time.
        // Adding days rolls over months, for example 31 January plus 1 is 1 February.
        // Date.getYear() counts years since 1900.
        c.set(mStartDate.getYear() + 1900, mStartDate.getMonth(), mStartDate.getDate());
        // Position 0 is the start date itself.
        c.add(Calendar.DATE, position);

        return c;
    }

    /**
     * Takes three Integer parameters in this order: camera index, width and height. It publishes
     * the disk-cached bitmap as progress and returns the fetched bitmap, or null.
     */
    private class PreviewTask extends AsyncTask<Integer, Bitmap, Bitmap> {
        private static final String TAG = "PreviewTask";
        /**
         * Used as the prefix of both the memory key and the disk file name. For index 3, both are
         * "THUMBNAIL_CACHE_3", because Cache also joins its parts with "_".
         */
        public static final String THUMBNAIL_CACHE = "THUMBNAIL_CACHE";
        private final ServerConnection mConnection;
        private CameraPreview mCameraPreview;
        private int mPosition;

        public PreviewTask(ServerConnection connection, CameraPreview cameraPreview, int position) {
            mConnection = connection;
            mCameraPreview = cameraPreview;
            mPosition = position;
        }

        @Override
        protected void onPreExecute() { }


        @Override
        protected Bitmap doInBackground(Integer... params) {
            Bitmap received = null;
            // Fewer than three parameters throw here, outside the try block.
            int index = params[0];
            int width = params[1];
            int height = params[2];
            Socket socket = new Socket();
            try {
                String imageName = THUMBNAIL_CACHE + "_" + Integer.toString(index);
                Bitmap bitmap = App.getMemCache().get(imageName);
                // On a memory hit, the bitmap returns at once, with no progress and no network
                // request.
                if (bitmap != null) return bitmap;

                Bitmap old = Cache.getBitmap(mContext, THUMBNAIL_CACHE, Integer.toString(index));
                // The disk copy is published even when it is null, and onProgressUpdate treats
                // null as "nothing yet" and shows the progress bar.
                publishProgress(old);

                CommandChannelCommand command = new CommandChannelCommand(
                        CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH,
                        CommandChannelCommand.CMD_CODE_GET_THUMBNAIL,
                        mConnection,
                        index,
                        width, height, "", "", "");

                // The 5000 ms timeout applies only to connecting; reads on this socket have no
                // timeout set.
                int timeout = 5000;
                socket.connect(mConnection.getCommandSocketAddress(), timeout);
                OutputStream outSocket = socket.getOutputStream();
                DataOutputStream output = new DataOutputStream(outSocket);
                InputStream inSocket = socket.getInputStream();
                DataInputStream input = new DataInputStream(inSocket);

                String str = command.getSoapEnvelope();
                if (str != null) {
                    // Packet: 1-byte type, 4-byte little-endian length, then the envelope
                    byte[] bytes = str.getBytes("UTF-8");
                    ByteBuffer buffer = ByteBuffer.allocate(1 + 4 + bytes.length);
                    buffer.put((byte) 7);
                    // The length field counts the 5 header bytes plus the envelope's UTF-8 bytes.
                    // For example, a 100-byte envelope gives 105.
                    buffer.putInt(Utils.bigToLittleEndian(bytes.length + 5));
                    buffer.put(bytes);
                    output.write(buffer.array());
                }

                if (socket.isConnected()) {
                    int size = 4096;
                    byte buffer[] = new byte[size];
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // The response starts with two 4-byte fields that are read and not used; the
                    // bytes after them are the image.
                    input.read(buffer, 0, 4); //drop
                    input.read(buffer, 0, 4);

                    int data_len = 0;
                    // Reading continues until read returns -1 or 0, normally when the server
                    // closes the stream, and all chunks are collected into os.
                    while (true) {
                        int read = 0;

                        if ((read = input.read(buffer, 0, size)) > 0) {
                            os.write(buffer, 0, read);
                            data_len += read;
                        }
                        if (read <= 0) {
                            break;
                        }
                    }
                    os.flush();
                    byte[] receivedImage = os.toByteArray();
                    received = BitmapFactory.decodeByteArray(receivedImage, 0, data_len);
                    // Only a bitmap that decodes is cached, so a failed decode leaves any earlier
                    // disk copy in place.
                    if (received != null) {
                        App.getMemCache().save(imageName, received);
                        Cache.putBitmap(mContext, THUMBNAIL_CACHE, Integer.toString(index), received);
                    }
                    os.close();

                }

                output.close();
                input.close();

                if (socket.isConnected())
                    socket.close();

                // The result is null when the response could not be decoded.
                return received;


            } catch (Exception e) {
                // The connection is closed before giving up.
                try {
                    socket.close();
                } catch (IOException closeFailure) {
                }
                return null;
            }

        }


        @Override
        protected void onProgressUpdate(Bitmap... result) {
            if (result == null) return;

            // The view's tag holds its current position as text. If the view has been recycled for
            // another position, this task's updates are dropped.
            Integer viewIndex = Integer.valueOf(mCameraPreview.getTag().toString());
            if (viewIndex != mPosition) return;

            if (result[0] == null) {
                mCameraPreview.getProgressBar().setVisibility(View.VISIBLE);
                mCameraPreview.setVisibility(View.INVISIBLE);
            } else {
                mCameraPreview.setImageBitmap(result[0]);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bmImage) {
            if (bmImage != null) {
                Integer viewIndex = Integer.valueOf(mCameraPreview.getTag().toString());
                if (viewIndex == mPosition) {
                    mCameraPreview.setImageBitmap(bmImage);

                    // The fade-in runs only when the view was hidden, for example after a null
                    // progress update made it invisible.
                    if (mCameraPreview.getVisibility() != View.VISIBLE) {
                        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
                        mCameraPreview.startAnimation(animation);
                        mCameraPreview.setVisibility(View.VISIBLE);
                    }

                    // The spinner is hidden once a bitmap has been drawn for the matching
                    // position.
                    mCameraPreview.getProgressBar().setVisibility(View.INVISIBLE);
                }
            }

        }
    }
}
