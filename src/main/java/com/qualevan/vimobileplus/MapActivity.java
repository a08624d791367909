/*
 * Shows one facility map image with clickable markers for cameras, linked maps and doors placed on
 * it. onResume reads the map id from the intent and looks the map up in the data manager. It then
 * starts LoadMapTask, which returns a cached bitmap or fetches the image as Base64 over the
 * server's command channel, then scales and caches it. On the UI thread, onPostExecute shows the
 * bitmap, paints the zoom container with the image's top-left pixel colour and calls
 * createMapItems. That method clears old markers and draws one icon, plus an optional label, per
 * map item. Label visibility is a stored setting toggled from the menu; mLabels holds the drawn
 * labels so the toggle can reach them.
 */
package com.qualevan.vimobileplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.Door;
import com.qualevan.vimobileplus.data.FacilityMap;
import com.qualevan.vimobileplus.data.FacilityMapItem;
import com.qualevan.vimobileplus.data.Server;
import com.qualevan.vimobileplus.data.ServerConnection;
import com.qualevan.vimobileplus.tcpchannel.CommandChannelCommand;
import com.qualevan.vimobileplus.tcpchannel.NetworkIO;
import com.qualevan.vimobileplus.tcpchannel.NetworkResponse;
import com.qualevan.vimobileplus.tcpchannel.XMLParser;

import java.util.ArrayList;
import java.util.Random;

public class MapActivity extends Activity
{
    private static final String TAG = "MapActivity";
    /**
     * Cache group and key under which the show-labels choice is stored between runs.
     */
    private static final String MAP_SETTINGS = "MAP_SETTINGS";
    private static final String SHOW_LABELS = "SHOW_LABELS";

    /**
     * Set in onResume from the intent; createMapItems reads it to fetch this map's items.
     */
    private int mMapID;

    /**
     * The activity itself; the inner task and click listeners use it as their Context.
     */
    private Context mContext;

    private RelativeLayout mMapLayout;

    private ImageView mImageView;
    private ProgressDialog mProgress;
    private FacilityMap mMap;
    private LoadMapTask mLoadMapTask;

    /**
     * Every label TextView currently on the map, so the menu toggle can show or hide them;
     * createMapItems clears it whenever it removes the views.
     */
    private ArrayList<TextView> mLabels = new ArrayList<TextView>();
    private boolean mShowLabels = true;

    /**
     * Zoom container around the map; its background is set to the map image's corner colour once
     * loading ends.
     */
    private ZoomableRelativeLayout mLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.activity_map, null);
        setContentView(v);

        mContext = this;
        // Labels are shown unless the user has turned them off before.
        mShowLabels = Cache.getBoolean(this, MAP_SETTINGS, SHOW_LABELS, true);
        mLayout = (ZoomableRelativeLayout)v.findViewById(R.id.zoom);
        mMapLayout = (RelativeLayout) v.findViewById(R.id.map);
        mImageView = (ImageView) v.findViewById(R.id.iv_map);

        Drawable headerBackground = getResources().getDrawable(R.drawable.header_background);
        String appName = getResources().getString(R.string.oem_app_name);
        Utils.initActionBar(getActionBar(), headerBackground, appName);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The assignment inside the test keeps the id in mMapID; -1 means the intent carried no
        // "ENTERPRISE_ID" extra and nothing is loaded.
        if ((mMapID = getIntent().getIntExtra("ENTERPRISE_ID", -1)) != -1)
        {
            mMap = App.getDataManager().getMap(mMapID);
            if (mMap != null)
            {
                // Runs on every resume, so coming back from a linked map or a camera reloads the
                // image; createMapItems removes the previous markers before drawing new ones.
                loadFacilityMap(mMap);
            }

            if (mMap != null)
            {
                getActionBar().setTitle(mMap.getName());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save basic instance state
        outState.putInt("ENTERPRISE_ID", mMapID);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            case R.id.toggle_labels:
                // The new value is stored right away, and labels drawn later read mShowLabels, so
                // they match the current toggle.
                mShowLabels = !mShowLabels;
                Cache.putBoolean(mContext, MAP_SETTINGS, SHOW_LABELS, mShowLabels);
                int cnt = mLabels.size();

                for (int i = 0; i < cnt; i++)
                {
                    TextView tw = mLabels.get(i);
                    if (tw != null)
                    {
                        // INVISIBLE rather than GONE keeps each hidden label's size in the layout.
                        tw.setVisibility(mShowLabels ? TextView.VISIBLE : TextView.INVISIBLE);
                    }
                }
                // The toggle then falls through to the superclass call, whose result is returned.
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadFacilityMap(FacilityMap map)
    {
        // Download and set the map image...
        Server server = App.getDataManager().getServer(map.getServerID());

        // Without a known server, no dialog is shown, no task runs and the map stays empty.
        if (server == null)
        {
            return;
        }

        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getResources().getString(R.string.dlg_loading));
        // Cancelling the dialog only closes it: no listener cancels the task, which still delivers
        // its bitmap.
        mProgress.setCancelable(true);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.show();

        // The map id goes to the task as an argument; the task also keeps its own copy as the
        // cache key.
        int iMapID = map.getID();

        mLoadMapTask = new LoadMapTask(server.getConnection(), mImageView);

        // Pass the following parameters to the task: map id, frame index, width.
        int iFrameID = 0;
        int iWidth = 0;

        // The three values arrive in doInBackground as args[0..2] in this order; the thread pool
        // lets this load run alongside other AsyncTasks instead of waiting behind them in the
        // serial default executor.
        mLoadMapTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, iMapID, iFrameID, iWidth);
    }

    /**
     * Loads the map bitmap off the UI thread, then shows it and draws the markers on the UI
     * thread.
     */
    private class LoadMapTask extends AsyncTask<Integer, Void, Bitmap>
    {
        private static final String TAG = "LoadMapTask";
        /**
         * Cache bucket for map bitmaps, keyed by the map id as a decimal string, for example map
         * 12 under "12".
         */
        private static final String MAP_CACHE = "MAP_CACHE";

        private final ServerConnection mConnection;
        private ImageView mImageView;
        private int mMapID;

        public LoadMapTask(ServerConnection connection, ImageView view)
        {
            this.mConnection = connection;
            mImageView = view;
        }

        protected Bitmap doInBackground(Integer... args)
        {
            mMapID = args[0];
            int iFrameID = args[1];
            int iWidth = args[2];

            Bitmap bmp = null;

            try
            {
                // Read bitmap from cache...
                Bitmap cached = Cache.getBitmap(mContext.getApplicationContext(), MAP_CACHE, Integer.toString(mMapID));
                // A cache hit skips both the network round trip and scaling; the cached bitmap is
                // already the scaled image.
                if (cached != null)
                {
                    // Return bitmap from cache...
                    return cached;
                }

                // Gathers map image...
                StringBuilder sb = new StringBuilder();
                // The query asks for the map's image data by id; the id is an int, so the text is
                // only digits.
                sb.append("SELECT FaciMapID, MapData FROM FM_FacilityMap WHERE FaciMapID = " + String.valueOf(mMapID) + " ;");
                String command = sb.toString();

                CommandChannelCommand cmd = new CommandChannelCommand(
                        CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH,
                        CommandChannelCommand.CMD_CODE_SQL_QUERY,
                        mConnection,
                        0,
                        0,
                        0,
                        command,
                        "",
                        "");

                NetworkResponse result = NetworkIO.send(cmd, mConnection.getCommandSocketAddress());
                // Only a RESPONSE_DATA reply is parsed; any other code leaves bmp null, so the
                // blank image is shown instead.
                if (result.getResultCode() == NetworkResponse.RESPONSE_DATA)
                {
                    // The parser returns the image as Base64 text, which scaleMapImage decodes.
                    String mapImage = XMLParser.parseMapImage(result);

                    // Scale map image down (reduce size)
                    bmp = scaleMapImage(mapImage, mMapID);
                }

                // Falls back to the built-in "blank" image...
                if (bmp != null)
                {
                    // Cache downloaded image...
                    Cache.putBitmap(mContext.getApplicationContext(), MAP_CACHE, Integer.toString(mMapID), bmp);
                    // Only a downloaded image is cached; the blank fallback is not, so the next
                    // load asks the server again.
                    cached = bmp;
                }
                else
                {
                    cached = BitmapFactory.decodeResource(MapActivity.this.getResources(), R.drawable.blank);
                }

                return cached;
            }
            catch (Exception e)
            {
            }

            // Reached only after an exception: this is the scaled image if the failure came after
            // scaling (for example while caching), otherwise null.
            return bmp;
        }

        @Override
        protected void onCancelled()
        {
            // Closes the loading dialog when the task is cancelled, since onPostExecute then does
            // not run.
            mProgress.dismiss();
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            try
            {
                mProgress.dismiss();

                // A null result leaves the image view and markers as they were.
                if (result != null)
                {
                    mImageView.setImageBitmap(result);
                    // Change panel color to match the main color of the map image
                    mLayout.setBackgroundColor(getBackgroundColor(result));

                    // Must follow setImageBitmap, because createMapItems reads the map size from
                    // mImageView's drawable.
                    createMapItems();
                }
            }
            catch (Exception ex)
            {
            }
        }

        /**
         * Rebuilds the top-left pixel from its red, green and blue parts with alpha forced to 255,
         * so a transparent corner such as 0x00FFFFFF becomes opaque 0xFFFFFFFF.
         */
        private int getBackgroundColor(Bitmap bmp)
        {
            int c = bmp.getPixel(0,0);  // Use top-left corner color...

            int red = Color.red(c);
            int blue = Color.blue(c);
            int green = Color.green(c);

            return Color.rgb(red, green, blue);
        }
    }

    private Bitmap scaleMapImage(String imgDataBase64, int iMapID)
    {
        byte[] binaryData = Base64.decode(imgDataBase64, Base64.DEFAULT);

        // The target size comes from the map record's stored image width and height, not from the
        // decoded bitmap.
        FacilityMap map = App.getDataManager().getMap(iMapID);

        // Upper bound of 2048 by 2048 passed to the scaling helper along with the map's own size.
        Dimension maxDims = new Dimension(2048, 2048);
        Dimension dims = new Dimension(map.getImageWidth(), map.getImageHeight());

        dims = Dimension.getScaledDimension(dims, maxDims);

        Bitmap scaledBmp = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        try
        {
            // decodeByteArray returns null for bytes it cannot decode; the scaling call then
            // throws, and the catch leaves scaledBmp null.
            Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, options);

            // filter false means no bilinear filtering is applied while resizing.
            scaledBmp = Bitmap.createScaledBitmap(bmp, dims.width, dims.height, false);
        }
        catch (Exception ex)
        {
        }

        return scaledBmp;
    }

    /**
     * Works out the size the map is drawn at on screen, from the bitmap and the display size in
     * pixels. When either side is larger than the screen, both are divided by the larger ratio.
     * For example, a 2048x1024 map on a 1080x1920 screen gives a scale of 2048/1080 ≈ 1.896, so it
     * is drawn at 1080x540.
     */
    public class FacilityMapSpecs
    {
        private static final String TAG = "FacilityMapSpecs";

        private final double mContainerWidth, mContainerHeight;
        private final int mMapWidth, mMapHeight;
        private double mScale = 1;
        private final Bitmap mCameraIcon;
        private final Bitmap mMapIcon;
        private final BitmapFactory.Options mCameraIconDimensions;
        private final BitmapFactory.Options mMapIconDimensions;
        private final float mDensity;

        public FacilityMapSpecs(Context context, Bitmap bmp)
        {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            mContainerWidth = metrics.widthPixels;
            mContainerHeight = metrics.heightPixels;

            mDensity = context.getResources().getDisplayMetrics().density;

            mCameraIconDimensions = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeResource returns no bitmap and only fills
            // outWidth and outHeight. The icon sizes are therefore read from these Options
            // objects, not from mCameraIcon or mMapIcon.
            mCameraIconDimensions.inJustDecodeBounds = true;

            mCameraIcon = BitmapFactory.decodeResource(MapActivity.this.getResources(), R.drawable.camera, mCameraIconDimensions);

            mMapIconDimensions = new BitmapFactory.Options();
            mMapIconDimensions.inJustDecodeBounds = true;

            mMapIcon = BitmapFactory.decodeResource(MapActivity.this.getResources(), R.drawable.ic_map_marker, mMapIconDimensions);

            if (bmp != null)
            {
                mMapWidth = bmp.getWidth();
                mMapHeight = bmp.getHeight();
            }
            else
            {
                // Without a bitmap both sizes are 0, so mScale stays 1 and every marker lands at
                // the -16 offset.
                mMapWidth = 0;
                mMapHeight = 0;
            }

            // The scale only shrinks: a map that fits the screen keeps scale 1 and is never
            // enlarged.
            if (mMapWidth > mContainerWidth || mMapHeight > mContainerHeight)
            {
                mScale = Math.max((double) mMapWidth / mContainerWidth, (double) mMapHeight / mContainerHeight);
            }
        }

        public BitmapFactory.Options getCameraIconDimensions()
        {
            return mCameraIconDimensions;
        }

        public BitmapFactory.Options getFacilityIconDimensions()
        {
            return mMapIconDimensions;
        }

        public int getMapWidth()
        {
            // Cast to int truncates, so 2048/1.896 comes out as 1080, not a rounded value.
            return (int) (mMapWidth / mScale);
        }

        public int getMapHeight()
        {
            return (int) (mMapHeight / mScale);
        }
    }

    /**
     * Holds only the camera id and looks the camera up at click time, so a camera no longer known
     * to the data manager makes the click do nothing.
     */
    public class CameraItemOnClickListener implements View.OnClickListener
    {
        private int mCameraID;

        public CameraItemOnClickListener(int cameraID)
        {
            this.mCameraID = cameraID;
        }

        @Override
        public void onClick(View v)
        {
            Camera camera = App.getDataManager().getCamera(mCameraID);
            if (camera != null)
            {
                Server server = App.getDataManager().getServer(camera.getServerID());

                Intent intent = new Intent(mContext, FullscreenCameraActivity.class);
                intent.putExtra("ENTERPRISE_ID", mCameraID);
                startActivity(intent);
            }
        }
    }

    /**
     * Opens another MapActivity for the linked map, passing its id under the key onResume reads.
     */
    public class FacilityMapItemOnClickListener implements View.OnClickListener
    {
        private int mFacilityMapID;

        public FacilityMapItemOnClickListener(int facilityMapID)
        {
            this.mFacilityMapID = facilityMapID;
        }

        @Override
        public void onClick(View v)
        {
            FacilityMap map = App.getDataManager().getMap(mFacilityMapID);
            if (map != null)
            {
                Intent intent = new Intent(mContext, MapActivity.class);
                intent.putExtra("ENTERPRISE_ID", mFacilityMapID);
                startActivity(intent);
            }
        }
    }

    /**
     * Opens the fullscreen camera for the door's camera, adding the door id under "DOOR_ID" next
     * to the camera id.
     */
    public class DoorItemOnClickListener implements View.OnClickListener
    {
        private int mDoorID;

        public DoorItemOnClickListener(int doorID)
        {
            this.mDoorID = doorID;
        }

        @Override
        public void onClick(View v)
        {
            Door door = App.getDataManager().getDoor(mDoorID);
            Camera camera = App.getDataManager().getCamera(door.getCameraID());
            if (camera != null)
            {
                Server server = App.getDataManager().getServer(camera.getServerID());

                Intent intent = new Intent(mContext, FullscreenCameraActivity.class);
                intent.putExtra("ENTERPRISE_ID", camera.getID());
                intent.putExtra("DOOR_ID", door.getID());
                startActivity(intent);
            }
        }
    }

    private void drawMapItem(FacilityMapSpecs specs, ImageView iv, FacilityMapItem mi)
    {
        String label = "";
        FacilityMap fm = null;

        int iFacilityMapID = 0;
        // Every marker gets the rounded background, even when no linked map is found and no image
        // or click handler is set.
        iv.setBackground(this.getResources().getDrawable(R.drawable.rounded_view));

        // For this item type the link id is a map id; an unknown id leaves the marker without an
        // image, a click handler or a label.
        fm = App.getDataManager().getMap(mi.getLinkID());

        if (fm != null)
        {
            iFacilityMapID = fm.getID();
            // Clicking on a facility map icon, opens the facility map view...
            iv.setOnClickListener(new FacilityMapItemOnClickListener(fm.getID()));
            label = fm.getName();
            iv.setImageResource(R.drawable.mapmarker);
        }

        // Positions are in thousandths of the displayed map size, moved 16 px up and left; for
        // example, an xPos of 500 on a 1080 px wide map gives 0.5 × 1080 − 16 = 524 px.
        double offset = 16;

        double left = mi.getXPos();
        left /= 1000;
        left *= specs.getMapWidth();
        left -= offset;

        double top = mi.getYPos();
        top /= 1000;
        top *= specs.getMapHeight();
        top -= offset;

        // Marker size in raw pixels, so it does not scale with screen density.
        int iSize = 48;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iSize, iSize);
        // The margins place the icon from the map container's top-left corner, which the two
        // ALIGN_PARENT rules anchor it to.
        lp.setMargins((int) left, (int) top, 0, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // Add marker icon
        mMapLayout.addView(iv, lp);

        // Add label just next to the marker icon
        if (label.length() > 0)
        {
            TextView tw = new TextView(this);
            // nextInt(MAX_VALUE)+1 gives an id from 1 to Integer.MAX_VALUE, never 0 or negative,
            // so it stays a valid view id.
            tw.setId(new Random().nextInt(Integer.MAX_VALUE) + 1);
            tw.setText(label);
            tw.setTextColor(this.getResources().getColor(android.R.color.black));

            tw.setPadding(10, 2, 10, 2);
            tw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.f);

            tw.setBackground(this.getResources().getDrawable(R.drawable.rounded_view));

            RelativeLayout.LayoutParams textViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, iSize);
            // Both views sit in mMapLayout, so these rules place the label to the right of the
            // icon, top-aligned with it.
            textViewLayout.addRule(RelativeLayout.ALIGN_TOP, iv.getId());
            textViewLayout.addRule(RelativeLayout.RIGHT_OF, iv.getId());
            textViewLayout.setMargins(0, 0, 0, 0);

            tw.setLayoutParams(textViewLayout);
            // iFacilityMapID is the linked map's id here, since the label is only non-empty when
            // that map was found.
            tw.setOnClickListener(new FacilityMapItemOnClickListener(iFacilityMapID));

            if (!mShowLabels)
            {
                tw.setVisibility(TextView.INVISIBLE);
            }

            // Kept in mLabels so the menu toggle can later change its visibility.
            mLabels.add(tw);
            mMapLayout.addView(tw, textViewLayout);
        }
    }

    private void drawDoorItem(FacilityMapSpecs specs, ImageView iv, FacilityMapItem mi)
    {
        String label = "";
        Camera camera = null;
        Door door = null;

        iv.setBackground(this.getResources().getDrawable(R.drawable.rounded_view));

        // For doors the id comes from the item's data text, not its link id; text that is not a
        // number leaves -1 for the lookup.
        int doorID = -1;
        try
        {
            doorID = Integer.parseInt(mi.getData());
        }
        catch (NumberFormatException nfe)
        {
        }

        // An unknown door leaves the icon blank, without a click handler or label.
        door = App.getDataManager().getDoor(doorID);
        if (door != null)
        {
            label = door.getName();

            camera = App.getDataManager().getCamera(door.getCameraID());

            // Clicking on a door icon, opens a fullscreen camera window at the correct door...
            iv.setOnClickListener(new DoorItemOnClickListener(door.getID()));
            iv.setImageResource(R.drawable.locked_closed);
        }

        // Same placement as the other marker types: thousandths of the displayed map size, minus
        // 16 px.
        double offset = 16;

        double left = mi.getXPos();
        left /= 1000;
        left *= specs.getMapWidth();
        left -= offset;

        double top = mi.getYPos();
        top /= 1000;
        top *= specs.getMapHeight();
        top -= offset;

        int iSize = 48;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iSize, iSize);
        lp.setMargins((int) left, (int) top, 0, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // Add marker icon
        mMapLayout.addView(iv, lp);

        // Add label just next to the marker icon
        if (label.length() > 0)
        {
            TextView tw = new TextView(this);
            // Random id from 1 to Integer.MAX_VALUE, like the other labels.
            tw.setId(new Random().nextInt(Integer.MAX_VALUE) + 1);
            tw.setText(label);
            tw.setTextColor(this.getResources().getColor(android.R.color.black));

            tw.setPadding(10, 2, 10, 2);
            tw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.f);

            tw.setBackground(this.getResources().getDrawable(R.drawable.rounded_view));

            RelativeLayout.LayoutParams textViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, iSize);
            // Anchored to the icon's id so the label sits right of it, top-aligned.
            textViewLayout.addRule(RelativeLayout.ALIGN_TOP, iv.getId());
            textViewLayout.addRule(RelativeLayout.RIGHT_OF, iv.getId());
            tw.setLayoutParams(textViewLayout);

            if (door != null)
            {
                tw.setOnClickListener(new DoorItemOnClickListener(door.getID()));
            }

            if (!mShowLabels)
            {
                tw.setVisibility(TextView.INVISIBLE);
            }

            // Tracked for the menu toggle, like the other labels.
            mLabels.add(tw);
            mMapLayout.addView(tw, textViewLayout);
        }
    }

    /*
     * Draws a camera icon (PTZ or fixed) with an optional name label at the
     * item's position on the map.
     */
    private void drawCameraItem(FacilityMapSpecs specs, ImageView iv, FacilityMapItem mi)
    {
        // cameraID stays 0 when the link id matches no camera; the label, and so its listener, is
        // only created when a camera was found.
        int cameraID = 0;
        String label = "";
        Camera camera = null;

        iv.setBackground(this.getResources().getDrawable(R.drawable.rounded_view));
        // The item's direction turns the icon, in degrees, around the view's centre.
        iv.setRotation(mi.getDirection());
        // The padding of 10 px shrinks the icon inside its 48 px box.
        iv.setPadding(10, 10, 10, 10);

        camera = App.getDataManager().getCamera(mi.getLinkID());

        if (camera != null)
        {
            cameraID = camera.getID();
            // Clicking on a camera icon, opens a fullscreen camera window...
            iv.setOnClickListener(new CameraItemOnClickListener(camera.getID()));

            label = camera.getName();

            // The PTZ icon appears only when the camera supports PTZ and the user is permitted to
            // use it; otherwise the fixed-camera icon is shown.
            if (camera.isPtz() && camera.isPtzPermitted())
            {
                iv.setImageResource(R.drawable.camera_ptz);
            }
            else
            {
                iv.setImageResource(R.drawable.camera);
            }
        }

        // Same placement as map and door markers: thousandths of the displayed map size, minus 16
        // px.
        double offset = 16;

        double left = mi.getXPos();
        left /= 1000;
        left *= specs.getMapWidth();
        left -= offset;

        double top = mi.getYPos();
        top /= 1000;
        top *= specs.getMapHeight();
        top -= offset;

        int iSize = 48;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iSize, iSize);
        lp.setMargins((int) left, (int) top, 0, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // Add marker icon
        mMapLayout.addView(iv, lp);

        // Add label just next to the marker icon
        if (label.length() > 0)
        {
            TextView tw = new TextView(this);
            // Random id from 1 to Integer.MAX_VALUE, like the other labels.
            tw.setId(new Random().nextInt(Integer.MAX_VALUE) + 1);
            tw.setText(label);
            tw.setTextColor(this.getResources().getColor(android.R.color.black));

            tw.setPadding(10, 2, 10, 2);
            tw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.f);

            tw.setBackground(this.getResources().getDrawable(R.drawable.rounded_view));

            RelativeLayout.LayoutParams textViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, iSize);
            textViewLayout.addRule(RelativeLayout.ALIGN_TOP, iv.getId());
            textViewLayout.addRule(RelativeLayout.RIGHT_OF, iv.getId());
            textViewLayout.setMargins(0, 0, 0, 0);

            tw.setLayoutParams(textViewLayout);
            // The label opens the same camera as its icon.
            tw.setOnClickListener(new CameraItemOnClickListener(cameraID));

            if (!mShowLabels)
            {
                tw.setVisibility(TextView.INVISIBLE);
            }

            // Tracked so the menu toggle can hide or show it.
            mLabels.add(tw);
            mMapLayout.addView(tw, textViewLayout);
        }
    }

    private void createMapItems()
    {
        // Items are fetched for mMapID, the id set in onResume.
        ArrayList<FacilityMapItem> items = App.getDataManager().getMapItems(mMapID);

        // The map is loaded again on each resume: drop the markers and labels of the last load.
        for (int i = mMapLayout.getChildCount() - 1; i >= 0; i--)
        {
            // Walks backwards so removing a child does not shift the indexes still to be visited;
            // only the map image itself is kept.
            if (mMapLayout.getChildAt(i) != mImageView)
                mMapLayout.removeViewAt(i);
        }
        // Cleared together with the removed views, so the toggle never touches labels that are no
        // longer on screen.
        mLabels.clear();

        for (FacilityMapItem mi : items)
        {
            ImageView iv = new ImageView(this);
            // Random view id, referenced by the label's layout rules
            iv.setId(new Random().nextInt(Integer.MAX_VALUE) + 1);

            // The cast relies on setImageBitmap having given the view a BitmapDrawable, which
            // onPostExecute does before calling this method.
            BitmapDrawable bmpDrawable = (BitmapDrawable) mImageView.getDrawable();
            Bitmap bmp = bmpDrawable.getBitmap();

            FacilityMapSpecs specs = new FacilityMapSpecs(mContext, bmp);

            // Items of any other link type are skipped, and their ImageView is never added.
            switch (mi.getLinkType())
            {
                case FacilityMapItem.LinkType.CAMERA:
                    drawCameraItem(specs, iv, mi);
                    break;

                case FacilityMapItem.LinkType.FACILITY_MAP:
                    drawMapItem(specs, iv, mi);
                    break;

                case FacilityMapItem.LinkType.DOOR_ALARM:
                    drawDoorItem(specs, iv, mi);
                    break;

                default:
                    break;
            }
        }
    }

    /*
     * Centers the map image on the container.
     */
    private void centerAndScaleMap()
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bitmap bitmap = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();

        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        // A negative offset of half the free space centres the map: a 1080 px screen and an 880 px
        // bitmap give (1080−880)/−2 = −100, and scrollTo(−100) moves the content 100 px right.
        float fXOffset = (metrics.widthPixels - width) / -2;
        // The action bar height is taken off the screen height first, so vertical centring uses
        // only the area below the bar.
        float fYOffset = ((metrics.heightPixels - Utils.getActionBarHeight(mContext)) - height) / -2;

        mMapLayout.scrollTo((int)fXOffset, (int)fYOffset);
    }
}
