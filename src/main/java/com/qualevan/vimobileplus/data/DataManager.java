/*
 * Keeps the app's in-memory catalogue of servers, cameras, layouts, facility maps, map items,
 * doors and task conditions, each in a list handed in by the constructor. Every add method scans
 * its list for an equal ID and appends only when none is found, returning whether it added. The
 * adds, removeServer and sortLists are synchronized, while the lookups and getters are not.
 * Servers own the other objects through a server ID, except map items, which hang off a map ID, so
 * removeServer cascades through every list. Lookups are linear scans that return the first match
 * or null.
 */
package com.qualevan.vimobileplus.data;

import android.util.Log;

import com.qualevan.vimobileplus.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class DataManager {

    /**
     * Each list is the caller's own object, stored as given, and the getters below hand the same
     * lists back, so a change made through either side is seen by both.
     */
    private final ArrayList<Server> mServers;
    private final ArrayList<Camera> mCameras;
    private final ArrayList<Layout> mLayouts;
    private final ArrayList<FacilityMap> mMaps;
    private final ArrayList<FacilityMapItem> mMapItems;
    private final ArrayList<Door> mDoors;
    private final ArrayList<TaskCondition> mTasks;

    public DataManager(ArrayList<Server> theServers, ArrayList<Camera> cameras, ArrayList<Layout> layouts, ArrayList<FacilityMap> maps, ArrayList<FacilityMapItem> mapItems, ArrayList<Door> doors, ArrayList<TaskCondition> tasks) {
        this.mServers = theServers;
        this.mCameras = cameras;
        this.mLayouts = layouts;
        this.mMaps = maps;
        this.mMapItems = mapItems;
        this.mDoors = doors;
        this.mTasks = tasks;
    }

    /**
     * Returns true and appends only when no door with the same ID is present. The loop keeps
     * scanning after a hit, so it is linear in the door count either way; the other add methods
     * follow the same rule.
     */
    public synchronized boolean addDoor(Door door) {
        boolean found = false;
        for (Door d : mDoors) {
            if (d.getID() == door.getID())
                found = true;
        }
        if (!found)
            mDoors.add(door);
        return !found;
    }

    public Door getDoor(int doorID) {
        for (Door d : mDoors) {
            if (d.getID() == doorID)
                return d;
        }
        return null;
    }

    /**
     * Names are compared with equals, so matching is case-sensitive, and a null doorName matches
     * nothing.
     */
    public Door getDoorByName(String doorName) {
        for (Door d : mDoors) {
            if (d.getName().equals(doorName))
                return d;
        }
        return null;
    }

    public ArrayList<Door> getDoors() {
        return mDoors;
    }

    public ArrayList<Server> getServers() {
        return mServers;
    }

    /**
     * Finds the stored server whose connection matches the given one, reading the list from
     * App.getDataManager().getServers(). The internal address wins: when it is non-empty, only
     * that address (ignoring case) and the command port are compared, and the WAN fields are
     * ignored. Otherwise the WAN address and WAN command port are used. If both addresses are null
     * or empty, nothing matches and null is returned. For example, a server with the same address
     * but command port 8081 is skipped when the query asks for 8080.
     */
    public Server getServerByConnectionInfo(ConnectionInfo connectionInfo) {
        Server server = null;
        for (Server s : App.getDataManager().getServers()) {
            if (s == null)
                continue;
            ConnectionInfo info = s.getConnectionInfo();
            String internalAddress = connectionInfo.getAddress();
            String externalAddress = connectionInfo.getWanAddress();
            if (internalAddress != null && !internalAddress.isEmpty()) {
                if (!info.getAddress().equalsIgnoreCase(internalAddress))
                    continue;
                int commandPort = connectionInfo.getCommandPort();
                if (info.getCommandPort() != commandPort)
                    continue;
            } else if (externalAddress != null && !externalAddress.isEmpty()) {
                if (!info.getWanAddress().equalsIgnoreCase(externalAddress))
                    continue;
                int wanCommandPort = connectionInfo.getWanCommandPort();
                if (info.getWanCommandPort() != wanCommandPort)
                    continue;
            } else
                continue;
            server = s;
            break;
        }

        return server;
    }

    /**
     * Same duplicate rule as the other adds, but it scans from the end, skips null slots and stops
     * at the first matching ID.
     */
    public synchronized boolean addServer(Server theServer) {
        boolean found = false;
        for (int i = mServers.size() - 1; i >= 0; i--) {
            Server s = mServers.get(i);
            if (s == null)
                continue;
            if (s.getID() == theServer.getID()) {
                found = true;
                break;
            }
        }
        if (!found)
            mServers.add(theServer);
        return !found;
    }

    /**
     * Removes the server and everything tied to its ID: cameras, layouts, maps with their items,
     * doors and tasks. Loops run backwards so removing by index never skips an element. Always returns
     * true, even when nothing matched.
     */
    public synchronized boolean removeServer(Server theServer) {
        // Iterator.remove deletes every server with this ID, not just the first, without breaking
        // the iteration; null entries are left in place.
        Iterator<Server> iterator = mServers.iterator();
        while (iterator.hasNext()) {
            Server s = iterator.next();
            if (s != null && s.getID() == theServer.getID()) {
                iterator.remove();
            }
        }
        for (int i = mCameras.size() - 1; i >= 0; i--) {
            if (mCameras.get(i).getServerID() == theServer.getID())
                mCameras.remove(i);
        }
        for (int i = mLayouts.size() - 1; i >= 0; i--) {
            if (mLayouts.get(i).getServerID() == theServer.getID())
                mLayouts.remove(i);
        }
        for (int i = mMaps.size() - 1; i >= 0; i--) {
            if (mMaps.get(i).getServerID() == theServer.getID()) {
                // Items are matched against mMaps.get(i) before that map is removed, because
                // removing it first would shift index i onto a different map.
                for (int j = mMapItems.size() - 1; j >= 0; j--) {
                    if (mMapItems.get(j).getMapID() == mMaps.get(i).getID())
                        mMapItems.remove(j);
                }
                mMaps.remove(i);
            }
        }
        for (int i = mDoors.size() - 1; i >= 0; i--) {
            if (mDoors.get(i).getServerID() == theServer.getID())
                mDoors.remove(i);
        }
        for (int i = mTasks.size() - 1; i >= 0; i--) {
            if (mTasks.get(i).getServerID() == theServer.getID())
                mTasks.remove(i);
        }

        return true;
    }

    public Server getServer(int serverID) {
        for (Server s : mServers) {
            if (s != null && s.getID() == serverID)
                return s;
        }
        return null;
    }

    public ArrayList<Layout> getLayouts() {
        return mLayouts;
    }

    public synchronized boolean addLayout(Layout layout) {
        boolean found = false;
        for (Layout l : mLayouts) {
            if (l.getID() == layout.getID())
                found = true;
        }
        if (!found)
            mLayouts.add(layout);
        return !found;
    }

    public Layout getLayout(int theID) {
        for (Layout l : mLayouts) {
            if (l.getID() == theID)
                return l;
        }
        return null;
    }

    public ArrayList<FacilityMap> getMaps() {
        return mMaps;
    }

    public synchronized boolean addFacilityMap(FacilityMap map) {
        boolean found = false;
        for (FacilityMap m : mMaps) {
            if (m.getID() == map.getID())
                found = true;
        }
        if (!found)
            mMaps.add(map);
        return !found;
    }

    public FacilityMap getMap(int mapID) {
        for (FacilityMap fm : mMaps) {
            if (fm.getID() == mapID)
                return fm;
        }
        return null;
    }

    public synchronized boolean addFacilityMapItems(FacilityMapItem mapItem) {
        boolean found = false;
        for (FacilityMapItem fmi : mMapItems) {
            if (fmi.getID() == mapItem.getID())
                found = true;
        }
        if (!found)
            mMapItems.add(mapItem);
        return !found;
    }

    /**
     * Builds a fresh list on each call, so callers can change it without touching the stored
     * items; an unknown map ID gives an empty list.
     */
    public ArrayList<FacilityMapItem> getMapItems(int mapID) {
        ArrayList<FacilityMapItem> items = new ArrayList<>();
        for (FacilityMapItem fmi : mMapItems) {
            if (fmi.getMapID() == mapID)
                items.add(fmi);
        }
        return items;
    }

    public synchronized boolean addCamera(Camera theCamera) {
        boolean found = false;
        for (Camera c : mCameras) {
            if (c.getID() == theCamera.getID())
                found = true;
        }
        if (!found)
            mCameras.add(theCamera);
        return !found; // retVal based on whether or not we added
    }

    public ArrayList<Camera> getCameras() {
        return mCameras;
    }

    public Camera getCamera(int cameraID) {
        for (Camera c : mCameras) {
            if (c.getID() == cameraID)
                return c;
        }
        return null;
    }

    // convenience method to get an item's position based off its ID
    public int getPositionByID(int id) {
        // Searches cameras, then servers, then layouts, then maps, and returns the index within
        // the first list that holds the ID. An ID shared by a camera and a layout therefore yields
        // the camera's index, and the caller cannot tell which list was hit. With cameras whose
        // IDs are 4 and 9, an ID of 9 returns 1; no match anywhere returns -1.
        int i = -1;
        for (Camera c : mCameras) {
            i++;
            if (c.getID() == id)
                return i;
        }
        i = -1;
        for (Server s : mServers) {
            i++;
            if (s.getID() == id)
                return i;
        }
        i = -1;
        for (Layout l : mLayouts) {
            i++;
            if (l.getID() == id)
                return i;
        }
        i = -1;
        for (FacilityMap m : mMaps) {
            i++;
            if (m.getID() == id)
                return i;
        }

        return -1;
    }

    public ArrayList<Camera> getCamerasByServer(int serverId) {
        ArrayList<Camera> serverCameras = new ArrayList<>();
        for (Camera c : mCameras) {
            if (c.getServerID() == serverId)
                serverCameras.add(c);
        }
        return serverCameras;
    }

    /**
     * Logs both the per-server and the total camera count at debug level, then returns the
     * per-server count.
     */
    public int getCameraCountByServer(int serverId) {
        ArrayList<Camera> cameras = getCamerasByServer(serverId);
        Log.d("Camera Count", "Server (" + String.valueOf(serverId) + ") count : " + String.valueOf(cameras.size()));
        Log.d("Camera Count", "Total Cameras : " + String.valueOf(mCameras.size()));

        return cameras.size();
    }

    /**
     * Turns the layout's comma-separated camera list into camera objects, keeping their order and
     * any repeats; IDs with no known camera are dropped. The layout must exist, since getLayout
     * returns null for an unknown ID and the result is used at once.
     */
    public ArrayList<Camera> getCamerasByLayout(int layoutID) {
        Layout layout = getLayout(layoutID);
        ArrayList<Camera> cameras = new ArrayList<>();

        String[] csl = layout.getCameraCSL().split(",");

        for (int i = 0; i < csl.length; i++) {
            // Entries that mention url: or file:, in any letter case, are skipped by both branches
            // below.
            boolean isUrl = csl[i].toLowerCase().contains("url:");
            boolean isVideoFile = csl[i].toLowerCase().contains("file:");
            // A brace marks a group of cells. Trimming, dropping the first and last characters and
            // splitting on * gives parts; the first part is skipped and each later one reads as
            // type-ID. For example, {0*1-5*2-7} yields cameras 5 and 7.
            if (!isUrl && !isVideoFile && csl[i].contains("{")) {
                String temp = csl[i].trim();
                temp = temp.substring(1);
                temp = temp.substring(0, temp.length() - 1).trim();
                String[] multiDragCells = temp.split("\\*");
                for (int j = 1; j < multiDragCells.length; j++) {
                    String[] multidragItems = multiDragCells[j].split("-");
                    Integer.parseInt(multidragItems[0].trim());
                    int camID = Integer.parseInt(multidragItems[1].trim());
                    Camera c = getCamera(camID);
                    if (c != null)
                        cameras.add(c);
                }
            } else if (!isUrl && !isVideoFile) {
                // A plain entry reads as type-ID, so 1-5 gives camera 5. It counts only when both
                // numbers are above zero, so 0-5 adds nothing. An entry without a dash, or with
                // non-numeric parts, throws.
                String[] temp = csl[i].split("-");
                int type = Integer.parseInt(temp[0].trim());
                int cameraID = Integer.parseInt(temp[1].trim());
                if (type > 0 && cameraID > 0) {
                    Camera c = getCamera(cameraID);
                    if (c != null)
                        cameras.add(c);
                }
            }
        }
        return cameras;
    }

    public ArrayList<TaskCondition> getTasks() {
        return mTasks;
    }

    /**
     * Tasks are keyed by condition ID, both here and in getTask.
     */
    public synchronized boolean addTask(TaskCondition task) {
        boolean found = false;
        for (TaskCondition t : mTasks) {
            if (t.getConditionID() == task.getConditionID())
                found = true;
        }
        if (!found)
            mTasks.add(task);
        return !found; // retVal based on whether or not we added
    }

    public TaskCondition getTask(int taskID) {
        for (TaskCondition t : mTasks) {
            if (t.getConditionID() == taskID)
                return t;
        }
        return null;
    }

    /**
     * Each list is reordered in place by the SortEnterpriseObject comparator; doors and map items
     * keep their insertion order.
     */
    public synchronized void sortLists() {
        Collections.sort(mServers, new SortEnterpriseObject());
        Collections.sort(mCameras, new SortEnterpriseObject());
        Collections.sort(mLayouts, new SortEnterpriseObject());
        Collections.sort(mMaps, new SortEnterpriseObject());
        Collections.sort(mTasks, new SortEnterpriseObject());
    }

}
