/*
 * Sends a stream command on a background thread by writing each integer argument to the given
 * output stream as four bytes.
 */
package com.qualevan.vimobileplus.video;

import android.os.AsyncTask;
import android.util.Log;

import com.qualevan.vimobileplus.Utils;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class SendStreamCommandTask extends AsyncTask<Integer, Void, Boolean> {

    private OutputStream mOutputStream;

    public SendStreamCommandTask(OutputStream outputStream) {
        mOutputStream = outputStream;
    }

    @Override
    protected Boolean doInBackground(Integer... args) {
        if (mOutputStream == null) {
            return false;
        }
        boolean result = false;

        Log.d("Playback_Thread", "sendStreamCommand(" + args[0] + ")");
        try {
            ByteBuffer buf = ByteBuffer.allocate(args.length * 4);
            for (int i = 0; i < args.length; i++) {
                buf.putInt(Utils.bigToLittleEndian(args[i]));
            }
            mOutputStream.write(buf.array());
            mOutputStream.flush();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
    }
}
