/*
 * Holds a final integer ID and name for an item supplied by the server; toString returns the name,
 * so String.valueOf and plain list displays show it.
 */
package com.qualevan.vimobileplus.data;

/**
 * Base of every item the server hands out (servers, cameras, layouts, maps, doors, tasks and presets):
 * an ID and a name.
 */
public class EnterpriseObject {

    private final int mID;
    private final String mName;

    public EnterpriseObject(int id, String name) {
        this.mID = id;
        this.mName = name;
    }

    public int getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return getName();
    }
}
