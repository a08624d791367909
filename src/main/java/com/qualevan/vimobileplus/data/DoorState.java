/*
 * Holds a door's open, lock and alarm states as raw integers, where 1 means the condition holds.
 * The boolean checks return true only for 1, so DOOR_STATE_UNKNOWN (-1) and 0 both read as false,
 * while the raw getters tell them apart. The one-argument constructor puts the same value in all
 * three states.
 */
package com.qualevan.vimobileplus.data;

public class DoorState {

    public static final int DOOR_STATE_UNKNOWN = -1;

    private final int mOpenState;
    private final int mLockState;
    private final int mAlarmState;

    public DoorState(int open, int lock, int alarm) {
        mOpenState = open;
        mLockState = lock;
        mAlarmState = alarm;
    }

    public DoorState(int state_unknown) {
        mOpenState = state_unknown;
        mLockState = state_unknown;
        mAlarmState = state_unknown;
    }

    public boolean isOpen() {
        return mOpenState == 1;
    }

    public boolean isLocked() {
        return mLockState == 1;
    }

    public boolean isAlarmed() {
        return mAlarmState == 1;
    }

    public int getOpenState() {
        return mOpenState;
    }

    public int getLockState() {
        return mLockState;
    }

    public int getAlarmState() {
        return mAlarmState;
    }
}
