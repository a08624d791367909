/*
 * Shows one of six directory lists (servers, cameras, maps, layouts, doors, tasks) in a ListView,
 * with the list chosen by an integer type passed in through the fragment arguments. newInstance
 * stores the type, onCreate reads it back into mPosition, and onCreateView uses it to pick both
 * the adapter, filled from App.getDataManager(), and the click handler. Clicks go up to the host
 * activity as the directory type plus the row position, so the host must implement
 * OnItemSelectedListener. updateListView rebuilds the adapter from the data manager's current
 * lists.
 */
package com.qualevan.vimobileplus;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.qualevan.vimobileplus.data.Door;

public class DirectoryFragment extends Fragment {
	private static final String ARG_POSITION = "position";
	private OnItemSelectedListener mListener;
    private ListView mListView;
    private int mPosition;
    
    /**
     * Directory types. Each value is both the argument given to newInstance and the first argument
     * passed to onItemSelected.
     */
    public static final int DIRECTORY_TYPE_SERVERS = 0;
    public static final int DIRECTORY_TYPE_CAMERAS = 1;
    public static final int DIRECTORY_TYPE_MAPS = 2;
    public static final int DIRECTORY_TYPE_LAYOUTS = 3;
    public static final int DIRECTORY_TYPE_DOORS = 4;
    public static final int DIRECTORY_TYPE_TASKS = 5;
    
    /**
     * The type travels in the arguments Bundle rather than through a constructor, and onCreate
     * reads it back from there.
     */
    public static DirectoryFragment newInstance(int position) 
    {
    	DirectoryFragment currentFragment = new DirectoryFragment();
    	Bundle args = new Bundle();
    	args.putInt(ARG_POSITION, position);
    	currentFragment.setArguments(args);
    	return currentFragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Requires the fragment to have been built by newInstance, because the arguments Bundle is
        // the only source of the directory type.
        mPosition = getArguments().getInt(ARG_POSITION);
        
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // Fails early with a readable message when the host cannot receive selections, since every
        // click handler below calls mListener.
        try {
            mListener = (OnItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.directory, container, false);
        // The inflated root is used directly as the list, so R.layout.directory must have a
        // ListView as its root view.
        mListView = (ListView)fragmentView;
       
        applyAdapter();
        applyListeners();

        return fragmentView;

    }
    
	/**
	 * Builds a new adapter on each call from the data manager's current list. A type outside 0 to
	 * 5 leaves the list without an adapter.
	 */
	private void applyAdapter(){
		switch (mPosition){
			case DIRECTORY_TYPE_SERVERS: mListView.setAdapter(new ServerDirectoryAdapter(this.getActivity(), App.getDataManager().getServers())); break;
    	    case DIRECTORY_TYPE_CAMERAS: mListView.setAdapter(new CameraDirectoryAdapter(this.getActivity(), App.getDataManager().getCameras())); break;
    	    case DIRECTORY_TYPE_MAPS: mListView.setAdapter(new MapDirectoryAdapter(this.getActivity(), App.getDataManager().getMaps())); break;
    	    case DIRECTORY_TYPE_LAYOUTS: mListView.setAdapter(new LayoutDirectoryAdapter(this.getActivity(), App.getDataManager().getLayouts())); break;
    	    case DIRECTORY_TYPE_DOORS: mListView.setAdapter(new DoorDirectoryAdapter(this.getActivity(), App.getDataManager().getDoors()));break;
			case DIRECTORY_TYPE_TASKS:mListView.setAdapter(new TaskDirectoryAdapter(this.getActivity(), App.getDataManager().getTasks())); break;
		}
	}
    
	private void applyListeners(){
		switch (mPosition){
		
			case DIRECTORY_TYPE_SERVERS:  
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
			        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						mListener.onItemSelected(DIRECTORY_TYPE_SERVERS, position);
					}
				});
				// Only the servers list gets the type tag and a registered context menu.
				mListView.setTag(DIRECTORY_TYPE_SERVERS);
				// register context menu for servers page
				registerForContextMenu(mListView);
				
			break;
			
			case DIRECTORY_TYPE_CAMERAS:
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						mListener.onItemSelected(DIRECTORY_TYPE_CAMERAS, position);
					}
				});
				break;
				
			case DIRECTORY_TYPE_MAPS:
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						mListener.onItemSelected(DIRECTORY_TYPE_MAPS, position);
					}
				});
				break;
				
			case DIRECTORY_TYPE_LAYOUTS:
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						mListener.onItemSelected(DIRECTORY_TYPE_LAYOUTS, position);
					}
				});
				break;
				
			case DIRECTORY_TYPE_DOORS:
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The id here is the adapter's item id, which
						// DoorDirectoryAdapter.getItemId sets to the door ID, so the door is found
						// by ID and not by row. A door with camera ID 0 or less shows a toast
						// instead of being selected, and an unknown door does nothing.
						Door door = App.getDataManager().getDoor((int) id);
						if(door != null){
							if (door.getCameraID()>0)
								mListener.onItemSelected(DIRECTORY_TYPE_DOORS, position);
							else
							Toast.makeText(
							DirectoryFragment.this.getActivity().getApplicationContext(),
							"No camera associated with this door",
							Toast.LENGTH_SHORT).show();		
						}
					}
				});
				break;
				
			case DIRECTORY_TYPE_TASKS:
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							mListener.onItemSelected(DIRECTORY_TYPE_TASKS, position);
					}
				});
		    break;
		    
		}
	}
	
    public int getDirectoryType(){
    	return mPosition;
    }
    
    /**
     * Call this after the data manager's lists change. The click listeners set in onCreateView
     * stay in place.
     */
    public void updateListView(){
    	applyAdapter();
    }
    
	/**
	 * The host activity implements this. The position is the row index within the adapter for that
	 * directory type.
	 */
	public interface OnItemSelectedListener {
        public void onItemSelected(int directoryType, int position);
    }

}
