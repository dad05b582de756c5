/*
 * Checks that SysProperties strings and booleans come back as set, and which values fall back to
 * or ignore the caller's default.
 */
package com.norletor.commonframework;

import static org.junit.Assert.*;

import android.os.SysProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SysPropertiesTest {

    @Test
    public void getAndSetSystemProperties() {
        assertTrue(SysProperties.setString("persist.board.room", "101"));
        assertEquals("101", SysProperties.getString("persist.board.room", "none"));
        assertTrue(SysProperties.setBoolean("persist.board.kiosk", true));
        assertTrue(SysProperties.getBoolean("persist.board.kiosk", false));
    }

    @Test
    public void defaultsWhenMissingUnparsedOrRefused() {
        assertEquals("none", SysProperties.getString("persist.board.missing", "none"));
        assertTrue(SysProperties.getBoolean("persist.board.missing", true));
        assertFalse(SysProperties.getBoolean("persist.board.missing", false));
        SysProperties.setString("persist.board.flag", "1");
        // "1" is not read as true, and the default is not used either: the result is false even
        // though the default is true.
        assertFalse(SysProperties.getBoolean("persist.board.flag", true));

        // The platform refuses values longer than 91 characters: false, and nothing is stored.
        assertFalse(SysProperties.setString("persist.board.long", "x".repeat(92)));
        // A rejected set leaves the key missing, so the read returns the default.
        assertEquals("none", SysProperties.getString("persist.board.long", "none"));
    }
}
