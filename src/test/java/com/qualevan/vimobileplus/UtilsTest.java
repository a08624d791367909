/*
 * Tests of Utils.isAtLeastVersion on dotted versions: a shorter version with equal leading parts
 * is lower, a trailing letter still passes, and null fails.
 */
package com.qualevan.vimobileplus;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The version rule that decides playback, the timeline, the logs and the update warning. */
public class UtilsTest {

    @Test
    public void versionsCompareNumberByNumber() {
        assertTrue(Utils.isAtLeastVersion("5.5.20.4", "5.5.14.1"));
        assertTrue(Utils.isAtLeastVersion("5.5.14.1", "5.5.14.1"));
        // The parts compare as numbers, not as text: 3 is below 14, although 3 sorts after 14 as a
        // string.
        assertFalse(Utils.isAtLeastVersion("5.5.3", "5.5.14"));
        assertFalse(Utils.isAtLeastVersion("5.5.14.0", "5.5.14.1"));
        assertTrue(Utils.isAtLeastVersion("6", "5.5.20.4"));
        assertFalse(Utils.isAtLeastVersion("5.5", "5.5.0.22"));
        assertTrue(Utils.isAtLeastVersion("5.5.20.4b", "5.5.20.4"));
    }

    @Test
    public void unknownVersionCountsAsOld() {
        assertFalse(Utils.isAtLeastVersion(null, "5.5.14.1"));
    }
}
