/*
 * Holds a user name and password pair, set once at construction and returned by its two getters.
 */
package com.qualevan.vimobileplus;

public class UserCredentials {

    private final String mUser;
    private final String mPassword;

    public UserCredentials(String user, String password) {
        mUser = user;
        mPassword = password;
    }

    public String getUserName() {
        return mUser;
    }

    public String getPassword() {
        return mPassword;
    }
}
