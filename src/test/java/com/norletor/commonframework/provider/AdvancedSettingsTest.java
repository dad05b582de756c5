/*
 * Checks the AdvancedSettings helpers against the settings content provider registered through
 * Robolectric, and against Settings.Global for the fields stored there. Setters return whether a
 * write was accepted. Getters take a default, which comes back when no provider is registered or
 * the stored text is missing or won't parse. store writes raw text through the content resolver,
 * so tests can plant values no setter would produce.
 */
package com.norletor.commonframework.provider;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smart.settings.advanced.AdvancedSettingsProvider;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private void registerProvider() {
        // Registers the provider under that authority so resolver calls reach it; a test that
        // skips this sees the no-provider behaviour.
        Robolectric.setupContentProvider(AdvancedSettingsProvider.class,
                "smart.settings.advanced.AdvancedSettingsProvider");
    }

    /** Stores text under key as another app on the board would. */
    private void store(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        // Writes one key and value to the field's own URI from buildFieldUri, with no selection.
        mContext.getContentResolver().update(AdvancedSettings.buildFieldUri(key), values, null, null);
    }

    @Test
    public void stringsBooleansAndIntsGoThroughTheProvider() {
        registerProvider();
        assertTrue(AdvancedSettings.setCountry(mContext, "CA"));
        assertTrue(AdvancedSettings.setShareDataUsageEnabled(mContext, true));
        assertTrue(AdvancedSettings.setCleanupPolicy(mContext, AdvancedSettings.CLEANUP_POLICY_DISABLED));
        assertTrue(AdvancedSettings.setResetBrowser(mContext, false));

        assertEquals("CA", AdvancedSettings.getCountry(mContext, "US"));
        assertTrue(AdvancedSettings.isShareDataUsageEnabled(mContext, false));
        // CLEANUP_POLICY_DISABLED reads back as -2, not as the default 0.
        assertEquals(-2, AdvancedSettings.getCleanupPolicy(mContext, 0));
        assertFalse(AdvancedSettings.isResetBrowser(mContext, true));

        AdvancedSettings.setCollectSensitiveBugreport(mContext, true);
        assertTrue(AdvancedSettings.isCollectSensitiveBugreport(mContext, false));
        // This flag lives in Settings.Global under its own name rather than in the provider, and
        // true is stored as 1.
        assertEquals(1, Settings.Global.getInt(mContext.getContentResolver(), "Collect sensitive bugreport", 0));
        Settings.Global.putString(mContext.getContentResolver(), "Old Mixpanel Userid", "u-1");
        // The old user id getter reads the Settings.Global string directly.
        assertEquals("u-1", AdvancedSettings.getOldMixpanelUserId(mContext));
    }

    @Test
    public void boardNameMustHave1To32Characters() {
        registerProvider();
        String name32 = "12345678901234567890123456789012";
        assertTrue(AdvancedSettings.setBoardName(mContext, name32));
        // 33 characters, empty text and null are refused, and the stored 32-character name is
        // kept, as the next read shows.
        assertFalse(AdvancedSettings.setBoardName(mContext, name32 + "3"));
        assertFalse(AdvancedSettings.setBoardName(mContext, ""));
        assertFalse(AdvancedSettings.setBoardName(mContext, null));
        assertEquals(name32, AdvancedSettings.getBoardName(mContext, "def"));
        assertTrue(AdvancedSettings.setBoardName(mContext, "A"));
        assertEquals("A", AdvancedSettings.getBoardName(mContext, "def"));
    }

    @Test
    public void countryFallsBackOnMissingOrEmpty() {
        registerProvider();
        assertEquals("US", AdvancedSettings.getCountry(mContext, "US"));
        store(AdvancedSettings.FIELD_COUNTRY, "");
        // An empty stored country counts as missing and yields the default.
        assertEquals("US", AdvancedSettings.getCountry(mContext, "US"));
        // A plain string read keeps the stored empty text.
        store(AdvancedSettings.FIELD_BOARD_NAME, "");
        assertEquals("", AdvancedSettings.getBoardName(mContext, "def"));
    }

    @Test
    public void readDefaults() {
        // No provider on the board: every read gives its default.
        assertEquals("def", AdvancedSettings.getBoardName(mContext, "def"));
        assertTrue(AdvancedSettings.isResetOtherApps(mContext, true));
        assertEquals(7, AdvancedSettings.getSelectedUpdateChannel(mContext, 7));
        assertFalse(AdvancedSettings.isCollectSensitiveBugreport(mContext, false));
        // The Settings.Global fields fall back too: the bugreport flag to its default and the old
        // user id to null.
        assertNull(AdvancedSettings.getOldMixpanelUserId(mContext));

        registerProvider();
        // With the provider but nothing stored, this getter, which takes no default, gives empty
        // text.
        assertEquals("", AdvancedSettings.getRetentionPolicyDays(mContext));
        assertTrue(AdvancedSettings.getSpotlightEnabled(mContext, true));
        // A stored value that doesn't parse: ints fall back to the default, booleans read false.
        store(AdvancedSettings.FIELD_SMALL_UPDATE_DIALOG_DELAY, "soon");
        assertEquals(30, AdvancedSettings.getSmallUpdateDialogDelay(mContext, 30));
        store(AdvancedSettings.FIELD_SPOTLIGHT_ENABLED_KEY, "TRUE");
        // Upper-case TRUE counts as not parsing and reads false, overriding the default true.
        assertFalse(AdvancedSettings.getSpotlightEnabled(mContext, true));
        Settings.Global.putInt(mContext.getContentResolver(), "Collect sensitive bugreport", 2);
        // Only 1 reads as set: a stored 2 reads false even when the default is true.
        assertFalse(AdvancedSettings.isCollectSensitiveBugreport(mContext, true));
    }
}
