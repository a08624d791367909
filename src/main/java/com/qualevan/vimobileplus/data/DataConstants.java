/*
 * Defines the name of the app's local database.
 */
package com.qualevan.vimobileplus.data;

public class DataConstants {
    public static final String DATABASE_NAME = "vimobile";
}
