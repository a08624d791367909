package com.qualevan.vimobileplus.data;

/**
 * An object to represent a camera tour.
 */
public class CameraTour {
}
