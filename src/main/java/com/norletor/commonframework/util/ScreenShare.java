/*
 * Launches the screen-casting app chosen for the device and announces the switch to other
 * components. openScreenShare resolves a package through getSelectedAppPackage, which reads a
 * global setting and otherwise falls back to whichever of two known casting packages is installed.
 * It then starts that package's launcher activity and broadcasts the package name. Before
 * launching the mirror package on platform-995 models, it first makes sure that package holds the
 * install-request op via setCanSmartMirrorInstall. The class keeps no state; every method is
 * static and works only through the Context it is given.
 */
package com.norletor.commonframework.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SMARTContext;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SMARTBuild;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.SMARTUserHandle;

import java.util.List;

public class ScreenShare {
    private static final String TAG = "ScreenShare";
    private static final String SELECTED_PACKAGE = "SelectedPackage";
    private static final String PACKAGE_SMART_SCREENSHARE = "com.norletor.smartscreencast";
    private static final String PACKAGE_SMART_MIRROR = "com.norletor.smartmirror";
    private static final String INTENT_APP_SWITCH =
            "com.android.systemui.channels.SWITCHAPP";
    private static final String OPSTR_REQUEST_INSTALL_PACKAGES = "android:request_install_packages";
    /**
     * Numeric form of the same op, needed because the reflected setMode takes an int op code
     * rather than the string name.
     */
    private static final int OP_REQUEST_INSTALL_PACKAGES = 66;

    /**
     * Substitutes defaultValue when the stored value is null or empty, so callers never get null
     * as long as the default they pass is non-null.
     */
    private static String getStringFromSettings(Context context, String key, String defaultValue) {
        String value = Settings.Global.getString(context.getContentResolver(), key);
        if (TextUtils.isEmpty(value)) {
            value = defaultValue;
        }
        Log.d(TAG, "getSettings: " + key + " ->" + value);
        return value;
    }

    /**
     * A package counts as installed only if it has a launch intent and that intent resolves to at
     * least one activity under MATCH_DEFAULT_ONLY, so a present package with no launchable
     * activity reports false.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            return false;
        }
        List<ResolveInfo> activityList = pm.queryIntentActivities(launchIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return activityList.size() > 0;
    }

    /**
     * An explicit SelectedPackage setting always wins. Otherwise the mirror package is chosen only
     * when it is installed on the model compared below, then the screencast package if it is
     * installed. If nothing qualifies, the empty default comes back, which openScreenShare treats
     * as nothing to launch.
     */
    private static String getSelectedAppPackage(Context context) {
        String packageName = getStringFromSettings(context, SELECTED_PACKAGE, "");
        if (TextUtils.isEmpty(packageName)) {
            if (isPackageInstalled(context, PACKAGE_SMART_MIRROR)
                    && SMARTBuild.MODEL == ModelType.iQM995) {
                packageName = PACKAGE_SMART_MIRROR;
            } else if (isPackageInstalled(context, PACKAGE_SMART_SCREENSHARE)) {
                packageName = PACKAGE_SMART_SCREENSHARE;
            }
        }
        return packageName;
    }

    /**
     * The package name travels in an extra whose key is the action string itself, so receivers
     * must read it under that key; it goes only to the current user.
     */
    private static void notifyAppSwitchEvent(Context context, String packageName) {
        Intent intent = new Intent(INTENT_APP_SWITCH);
        intent.putExtra(INTENT_APP_SWITCH, packageName);
        context.sendBroadcastAsUser(intent, SMARTUserHandle.CURRENT);
    }

    /**
     * asUser chooses between starting the activity for the current user through SMARTContext and a
     * plain startActivity on the caller's context. A missing package or launch intent is only
     * logged, and the broadcast is sent only after a launch was attempted.
     */
    public static void openScreenShare(Context context, boolean asUser) {
        Log.d(TAG, "starting screen share as user.");
        String packageName = getSelectedAppPackage(context);
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                if (SMARTBuild.MODEL.isPlatform995() && PACKAGE_SMART_MIRROR.equals(packageName)) {
                    // Runs before the launch so the mirror app already holds the op when it
                    // starts.
                    setCanSmartMirrorInstall(context);
                }
                Log.d(TAG, " Launch screen casting app on KEYCODE_SCREENSHARE"
                        + ", package  "
                        + packageName);
                // Lets the launch work from a non-Activity context; setFlags also replaces, rather
                // than adds to, any flags the launch intent already carried.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (asUser) {
                    SMARTContext.startActivityAsUser(context, launchIntent,
                            SMARTUserHandle.CURRENT);
                } else {
                    context.startActivity(launchIntent);
                }
                notifyAppSwitchEvent(context, packageName);
            } else {
                Log.e(TAG, "No launch intent for screen cast.");
            }
        } else {
            Log.e(TAG, "No selected app package to launch screen cast.");
        }
    }


    /**
     * Looks up the mirror package's uid, checks its install-request op without throwing, and sets
     * the mode to allowed only when it is not already allowed. Any failure, such as the package
     * not being found or the reflected method being absent, is caught and logged, so callers carry
     * on.
     */
    public static void setCanSmartMirrorInstall(Context context) {
        try {
            AppOpsManager appOps =
                    (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    PACKAGE_SMART_MIRROR, 0);
            int installPermission = appOps.checkOpNoThrow(
                    OPSTR_REQUEST_INSTALL_PACKAGES, packageInfo.applicationInfo.uid,
                    PACKAGE_SMART_MIRROR);
            if (installPermission != AppOpsManager.MODE_ALLOWED) {
                // setMode is hidden API, so it is reached through reflection
                appOps.getClass().getMethod("setMode", int.class, int.class, String.class,
                        int.class).invoke(appOps,
                                OP_REQUEST_INSTALL_PACKAGES,
                                packageInfo.applicationInfo.uid,
                                PACKAGE_SMART_MIRROR, AppOpsManager.MODE_ALLOWED);
                Log.d(TAG, "Enabling option to allow updating SmartMirror, "
                        + "installPermission:" + installPermission);
            } else {
                Log.d(TAG, "SmartMirror has permission to update itself");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Can't update option to allow updating SmartMirror", ex);
        }
    }
}
