package com.norletor.commonframework.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

/**
 * Static accessors for board settings kept in the AdvancedSettingsProvider content provider. Each
 * key is appended to BASE_URI as its own path segment, and reads take the "value" column of the
 * first returned row. The sensitive-bugreport flag and the old Mixpanel user id bypass the
 * provider and use Settings.Global instead.
 */
@SuppressWarnings({"PMD.ExcessivePublicCount", "PMD.GodClass"})
public final class AdvancedSettings {

    /**
     * Used to determine if the display should be cleared after rebooting.
     * The value can be {@link #CLEANUP_POLICY_MANUALLY}, {@link #CLEANUP_POLICY_DISABLED} or
     * another integer value.
     */
    public final static String FIELD_CLEAN_UP_POLICY = "board_reset_policy_key";

    /**
     * Used to determine if the browser should be reset.
     * The value is either "true" or "false".
     */
    public final static String FIELD_RESET_BROWSER = "browser_reset_key";

    /**
     * Used to determine if other applications should be reset.
     * The value is either "true" or "false".
     */
    public final static String FIELD_RESET_OTHER_APPS = "other_app_reset_key";

    /**
     * Used to determine if the IQ Pro launcher should be restored.
     * The value is either "true" or "false".
     */
    public final static String FIELD_RESTORE_LAUNCHER_IQ_PRO = "launcher_pro_restore_key";

    /**
     * Used to determine if usage data should be shared.
     * The value is either "true" or "false".
     */
    public final static String FIELD_SHARE_DATA_USAGE = "kapp_share_usage_data";

    /**
     * Used to determine the webservice subdomain.
     */
    public final static String FIELD_WEBSERVICE_SUBDOMAIN = "Set webservice subdomain";

    /**
     * Used to enable debug updater modes for short testing.
     * The value is either "true" or "false".
     */
    public final static String FIELD_SHORT_UPDATE_TESTING = "Short Update Testing Mode";

    /**
     * Used for predefined small update dialog delay option.
     */
    public final static String FIELD_SMALL_UPDATE_DIALOG_DELAY = "Small update dialog delay";

    /**
     * Used to select the update channel.
     */
    public final static String FIELD_SELECTED_UPDATE_CHANNEL = "Channel";

    /**
     * Used to enable alpha channel for updates.
     */
    public final static String FIELD_ENABLE_ALPHA_CHANNEL = "Enable alpha channel";

    /**
     * Used to set the country.
     */
    public final static String FIELD_COUNTRY = "Country";

    /**
     * Used to set a board name.
     */
    public final static String FIELD_BOARD_NAME = "Board name";

    /**
     * Used to set a mixpanel token.
     */
    public final static String FIELD_MIXPANEL_TOKEN = "Mixpanel repo";

    /**
     * Used to get the Mixpanel user id.
     */
    public final static String FIELD_MIXPANEL_USER_ID = "Mixpanel Userid";

    /**
     * Used to store old Mixpanel user id.
     */
    private final static String MIXPANEL_OLD_USER_ID = "Old " + FIELD_MIXPANEL_USER_ID;

    /**
     * Used for the Chromium fullscreen video setting.
     */
    public final static String FIELD_CHROMIUM_FULLSCREEN_VIDEO = "chromium_fullscreen_video";

    /**
     * Used to enable or disable shared whiteboard functionality.
     * The value is either "true" or "false".
     */
    public final static String FIELD_ENABLE_SHARED_WHITEBOARD = "Enable Shared Whiteboard";

    /**
     * Used to enable or disable magic pen mode state.
     * The value is either "true" or "false".
     */
    public final static String FIELD_MAGIC_PEN_ENABLED_KEY = "magic_pen_enabled";

    /**
     * Used to enable or disable spotlight mode state.
     * The value is either `true` or `false`.
     */
    public final static String FIELD_SPOTLIGHT_ENABLED_KEY = "spotlight_enabled";

    /**
     * Used to enable or disable manual applications installation.
     * The value is either "true" or "false".
     */
    public final static String FIELD_ALLOW_MANUAL_APPS_INSTALLATION = "Allow manual installation of apps";

    /**
     * Used to enable or disable library functionality.
     * The value is either "true" or "false".
     */
    public final static String FIELD_WHITEBOARD_LIBRARY_STATE = "Enable library";

    /**
     * Used to define retention policy.
     */
    public final static String LOBBY_SETTING_RETENTION_POLICY = "Retention policy";

    /**
     * Used to enable or disable collecting sensitive bugreports.
     * Stored as a global integer setting, 1 or 0.
     */
    public final static String FIELD_COLLECT_SENSITIVE_BUGREPORT = "Collect sensitive bugreport";

    /**
     * Used to show all installed applications in apps library.
     */
    public final static String FIELD_SHOW_ALL_APPS = "Show all installed apps in apps library";

    /**
     * Value CLEANUP_POLICY_MANUALLY is assigned to FIELD_CLEAN_UP_POLICY key,
     * if the user specifically wants to clear the screen after reboots.
     */
    public final static int CLEANUP_POLICY_MANUALLY = -1;

    /**
     * Value CLEANUP_POLICY_DISABLED is assigned to FIELD_CLEAN_UP_POLICY key,
     * if the user specifically does not wants to clear the screen after reboots.
     */
    public final static int CLEANUP_POLICY_DISABLED = -2;

    public final static int MIN_BOARD_NAME_LENGTH = 1;

    public final static int MAX_BOARD_NAME_LENGTH = 32;

    private final static String TAG = "AdvancedSettings";

    private final static boolean DEBUG = false;

    private static final Uri BASE_URI = Uri.parse(
            "content://smart.settings.advanced.AdvancedSettingsProvider");

    public static Uri buildFieldUri(String key) {
        return Uri.withAppendedPath(BASE_URI, key);
    }

    // Length is counted in UTF-16 units by String.length and must be 1 to 32 inclusive. Both null
    // and "" are rejected.
    public static boolean isValidBoardName(String boardName) {
        return boardName != null &&
                (boardName.length() >= MIN_BOARD_NAME_LENGTH) &&
                (boardName.length() <= MAX_BOARD_NAME_LENGTH);
    }

    public static String getBoardName(Context context, String def) {
        return readValue(context, FIELD_BOARD_NAME, def);
    }

    public static boolean setBoardName(Context context, String boardName) {
        boolean result = false;
        // An invalid name is not written, and false is returned without touching the provider.
        if (isValidBoardName(boardName)) {
            result = updateValue(context, FIELD_BOARD_NAME, boardName);
        }
        return result;
    }

    public static String getCountry(Context context, String def) {
        String country = readValue(context, FIELD_COUNTRY, def);
        // Maps both null and empty stored values back to def, which readValue alone does not do.
        return TextUtils.isEmpty(country) ? def : country;
    }

    public static boolean setCountry(Context context, String country) {
        return updateValue(context, FIELD_COUNTRY, country);
    }

    public static boolean isShareDataUsageEnabled(Context context, boolean def) {
        return readBoolValue(context, FIELD_SHARE_DATA_USAGE, def);
    }

    public static boolean setShareDataUsageEnabled(Context context, boolean isEnabled) {
        return updateValue(context, FIELD_SHARE_DATA_USAGE, isEnabled);
    }

    // CLEANUP_POLICY_MANUALLY (-1) and CLEANUP_POLICY_DISABLED (-2) come back as stored. Any other
    // integer also passes through unchanged, and a non-numeric stored value yields def.
    public static int getCleanupPolicy(Context context, int def) {
        return readIntValue(context, FIELD_CLEAN_UP_POLICY, def);
    }

    // No range check is done here; any int is written.
    public static boolean setCleanupPolicy(Context context, int cleanupPolicy) {
        return updateIntValue(context, FIELD_CLEAN_UP_POLICY, cleanupPolicy);
    }

    public static boolean isResetBrowser(Context context, boolean def) {
        return readBoolValue(context, FIELD_RESET_BROWSER, def);
    }

    public static boolean setResetBrowser(Context context, boolean resetBrowser) {
        return updateValue(context, FIELD_RESET_BROWSER, resetBrowser);
    }

    public static boolean isResetOtherApps(Context context, boolean def) {
        return readBoolValue(context, FIELD_RESET_OTHER_APPS, def);
    }

    public static boolean setResetOtherApps(Context context, boolean resetOtherApps) {
        return updateValue(context, FIELD_RESET_OTHER_APPS, resetOtherApps);
    }

    public static boolean isRestoreLauncherIqPro(Context context, boolean def) {
        return readBoolValue(context, FIELD_RESTORE_LAUNCHER_IQ_PRO, def);
    }

    public static boolean setRestoreLauncherIqPro(Context context, boolean restoreIqLauncher) {
        return updateValue(context, FIELD_RESTORE_LAUNCHER_IQ_PRO, restoreIqLauncher);
    }

    public static String getWebserviceSubdomain(Context context, String def) {
        return readValue(context, FIELD_WEBSERVICE_SUBDOMAIN, def);
    }

    public static boolean isShortUpdateTestingEnabled(Context context, boolean def) {
        return readBoolValue(context, FIELD_SHORT_UPDATE_TESTING, def);
    }

    public static int getSmallUpdateDialogDelay(Context context, int def) {
        return readIntValue(context, FIELD_SMALL_UPDATE_DIALOG_DELAY, def);
    }

    public static int getSelectedUpdateChannel(Context context, int def) {
        return readIntValue(context, FIELD_SELECTED_UPDATE_CHANNEL, def);
    }

    public static boolean setSelectedUpdateChannel(Context context, int channel) {
        return updateIntValue(context, FIELD_SELECTED_UPDATE_CHANNEL, channel);
    }

    public static boolean isUpdateAlphaChannelEnabled(Context context, boolean def) {
        return readBoolValue(context, FIELD_ENABLE_ALPHA_CHANNEL, def);
    }

    public static String getMixpanelTooken(Context context, String def) {
        return readValue(context, FIELD_MIXPANEL_TOKEN, def);
    }

    public static String getMixpanelUserId(Context context, String def) {
        return readValue(context, FIELD_MIXPANEL_USER_ID, def);
    }

    // The key is "Old Mixpanel Userid". Returns null when the global setting is not present, since
    // no default is given.
    public static String getOldMixpanelUserId(Context context) {
        // Global value only!
        return Settings.Global.getString(context.getContentResolver(), MIXPANEL_OLD_USER_ID);
    }

    public static boolean isAllAppsInLibraryShown(Context context, boolean def) {
        return readBoolValue(context, FIELD_SHOW_ALL_APPS, def);
    }

    public static boolean setShowAllAppsInLibrary(Context context, boolean showAll) {
        return updateValue(context, FIELD_SHOW_ALL_APPS, showAll);
    }

    public static boolean isManualAppsInstallationAllowed(Context context, boolean def) {
        return readBoolValue(context, FIELD_ALLOW_MANUAL_APPS_INSTALLATION, def);
    }

    public static boolean allowManualAppsInstallation(Context context, boolean allowed) {
        return updateValue(context, FIELD_ALLOW_MANUAL_APPS_INSTALLATION, allowed);
    }

    public static boolean isWhiteboardLibraryEnabled(Context context, boolean def) {
        return readBoolValue(context, FIELD_WHITEBOARD_LIBRARY_STATE, def);
    }

    // Returns "" when the key has no row. The value is returned as text and is not parsed as a
    // number.
    public static String getRetentionPolicyDays(Context context) {
        return readValue(context, LOBBY_SETTING_RETENTION_POLICY, "");
    }

    public static boolean setWhiteboardLibraryEnabled(Context context, boolean enabled) {
        return updateValue(context, FIELD_WHITEBOARD_LIBRARY_STATE, enabled);
    }

    public static boolean getMagicPenEnabled(Context context, boolean def) {
        return readBoolValue(context, FIELD_MAGIC_PEN_ENABLED_KEY, def);
    }

    public static boolean setMagicPenEnabled(Context context, boolean enabled) {
        return updateValue(context, FIELD_MAGIC_PEN_ENABLED_KEY, enabled);
    }

    public static boolean getSpotlightEnabled(Context context, boolean def) {
        return readBoolValue(context, FIELD_SPOTLIGHT_ENABLED_KEY, def);
    }

    public static boolean setSpotlightEnabled(Context context, boolean enabled) {
        return updateValue(context, FIELD_SPOTLIGHT_ENABLED_KEY, enabled);
    }

    public static boolean isSharedWhiteboardEnabled(Context context, boolean def) {
        return readBoolValue(context, FIELD_ENABLE_SHARED_WHITEBOARD, def);
    }

    public static boolean setSharedWhiteboardEnabled(Context context, boolean enabled) {
        return updateValue(context, FIELD_ENABLE_SHARED_WHITEBOARD, enabled);
    }

    // Only a stored 1 counts as enabled, so 2 reads as false. def is turned into 1 or 0 and is
    // used when the setting is absent.
    public static boolean isCollectSensitiveBugreport(Context context, boolean def) {
        // Global value only!
        return Settings.Global.getInt(context.getContentResolver(),
                FIELD_COLLECT_SENSITIVE_BUGREPORT, def ? 1 : 0) == 1;
    }

    // Stores 1 for true and 0 for false, matching what isCollectSensitiveBugreport treats as
    // enabled.
    public static boolean setCollectSensitiveBugreport(Context context, boolean collect) {
        // Global value only!
        return Settings.Global.putInt(context.getContentResolver(),
                FIELD_COLLECT_SENSITIVE_BUGREPORT, collect ? 1 : 0);
    }

    private static String readValue(Context context, String key, String def) {
        Cursor cursor = null;
        String ret = def;

        // Only IllegalArgumentException is caught. Any other exception from the provider reaches
        // the caller.
        try {
            cursor = context.getContentResolver()
                    .query(buildFieldUri(key), null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex("value");

                if (idx >= 0) {
                    // A row whose value is null returns null, not def.
                    ret = cursor.getString(idx);
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed read value key: " + key, e);
        } finally {
            // Closing in finally releases the cursor on every path, including when the query or
            // read throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    private static boolean readBoolValue(Context context, String key, boolean def) {
        Cursor cursor = null;
        boolean ret = def;

        try {
            cursor = context.getContentResolver()
                    .query(buildFieldUri(key), null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex("value");

                if (idx >= 0) {
                    // Only the exact text "true" reads as true. Any other stored text, such as
                    // "TRUE", "1" or null, gives false rather than def. def is kept only when
                    // there is no row, no "value" column, or the query throws
                    // IllegalArgumentException.
                    ret = "true".equals(cursor.getString(idx));
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed read value key: " + key, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    private static int readIntValue(Context context, String key, int def) {
        Cursor cursor = null;
        int ret = def;

        try {
            cursor = context.getContentResolver()
                    .query(buildFieldUri(key), null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex("value");

                if (idx >= 0) {
                    // NumberFormatException extends IllegalArgumentException, so a stored "abc",
                    // an empty string or a null value falls into the catch below and def is
                    // returned.
                    ret = Integer.parseInt(cursor.getString(idx));
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed read value key: " + key, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    private static boolean updateValue(Context context, String key, Object value) {
        try {
            ContentValues values = new ContentValues();

            // Values are stored as text: booleans become "true" or "false", which is what
            // readBoolValue matches, and a null value becomes the text "null".
            values.put(key, String.valueOf(value));
            // Returns true whenever no IllegalArgumentException is thrown. The number of rows the
            // provider reports as updated is not checked.
            context.getContentResolver().update(buildFieldUri(key), values, null, null);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed update value key: " + key, e);
            return false;
        }

        return true;
    }

    private static boolean updateIntValue(Context context, String key, int value) {
        try {
            ContentValues values = new ContentValues();

            // Stored as an Integer in ContentValues. readIntValue reads it back as a string and
            // parses it.
            values.put(key, value);
            context.getContentResolver().update(buildFieldUri(key), values, null, null);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed update value key: " + key, e);
            return false;
        }

        return true;
    }

}
