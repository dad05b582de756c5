/*
 * Checks how ScreenShare.openScreenShare chooses and starts a screen-sharing app. A package named
 * in the SelectedPackage global setting wins. Otherwise the choice depends on the board model and
 * on which of the CAST and MIRROR packages are installed. Every launch is announced with a
 * SWITCHAPP broadcast. install registers a package and a launcher activity with Robolectric's
 * package manager so it can be started, and open reports which package started. The model is set
 * by reflection and reset to UNKNOWN after each test.
 */
package com.norletor.commonframework.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SMARTBuild;
import android.provider.Settings;

import com.norletor.commonframework.ModelType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {

    private static final String CAST = "com.norletor.smartscreencast";
    private static final String MIRROR = "com.norletor.smartmirror";
    private static final String SWITCH_APP = "com.android.systemui.channels.SWITCHAPP";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadowApp = shadowOf(mApp);

    @After
    public void tearDown() {
        setModel(ModelType.UNKNOWN);
    }

    private static void setModel(ModelType model) {
        // MODEL is a static field, so the change persists across tests until tearDown puts UNKNOWN
        // back.
        ReflectionHelpers.setStaticField(SMARTBuild.class, "MODEL", model);
    }

    private void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // The uid recorded here is the one the app-ops test later checks.
        shadowOf(mApp.getPackageManager()).installPackage(info);
        // A MAIN activity with a LAUNCHER category gives the package something to start.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Opens screen sharing and returns the package started, or null when nothing started. */
    private String open(boolean asUser) {
        ScreenShare.openScreenShare(mApp, asUser);
        Intent started = mShadowApp.getNextStartedActivity();
        // Robolectric's getNextStartedActivity consumes the intent, so each call sees only
        // launches since the previous one.
        return started == null ? null : started.getComponent().getPackageName();
    }

    @Test
    public void launchesTheSelectedAppAndAnnouncesTheSwitch() {
        install("com.example.cast", 10001);
        Settings.Global.putString(mApp.getContentResolver(), "SelectedPackage", "com.example.cast");

        ScreenShare.openScreenShare(mApp, false);
        Intent started = mShadowApp.getNextStartedActivity();
        assertEquals("com.example.cast", started.getComponent().getPackageName());
        // Exactly FLAG_ACTIVITY_NEW_TASK, which is required when starting an activity from an
        // application context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        Intent broadcast = mShadowApp.getBroadcastIntents().get(0);
        assertEquals(SWITCH_APP, broadcast.getAction());
        // The broadcast's extra uses the action string as its key and carries the launched
        // package.
        assertEquals("com.example.cast", broadcast.getStringExtra(SWITCH_APP));

        assertEquals("com.example.cast", open(true));
        // Opening as user starts the same app and sends a second broadcast, so every launch is
        // announced.
        assertEquals(2, mShadowApp.getBroadcastIntents().size());
    }

    @Test
    public void appChoice() {
        // Nothing installed: nothing starts and nothing is announced.
        assertNull(open(false));
        assertTrue(mShadowApp.getBroadcastIntents().isEmpty());

        install(MIRROR, 10002);
        // On the UNKNOWN model MIRROR is not picked, so nothing starts until CAST is installed.
        assertNull(open(false));
        install(CAST, 10003);
        assertEquals(CAST, open(false));

        setModel(ModelType.iQM995);
        // On iQM995 the MIRROR app is chosen even with CAST installed.
        assertEquals(MIRROR, open(false));

        // The setting wins even when it names an app that can't be launched.
        Settings.Global.putString(mApp.getContentResolver(), "SelectedPackage", "com.example.missing");
        assertNull(open(false));
        Settings.Global.putString(mApp.getContentResolver(), "SelectedPackage", "");
        // An empty setting is ignored, and the model's choice applies again.
        assertEquals(MIRROR, open(false));
    }

    @Test
    public void mirrorOnPlatform995MayInstallUpdates() {
        AppOpsManager appOps = mApp.getSystemService(AppOpsManager.class);
        install(MIRROR, 10002);
        // The install-packages app op starts out denied for MIRROR's uid.
        appOps.setMode(AppOpsManager.OPSTR_REQUEST_INSTALL_PACKAGES, 10002, MIRROR, AppOpsManager.MODE_ERRORED);

        setModel(ModelType.iQM995);
        assertEquals(MIRROR, open(true));
        // Opening MIRROR on iQM995 leaves that op allowed for its uid and package.
        assertEquals(AppOpsManager.MODE_ALLOWED, appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_REQUEST_INSTALL_PACKAGES, 10002, MIRROR));
    }
}
