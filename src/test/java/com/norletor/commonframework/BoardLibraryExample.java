/*
 * Walks through the board library end to end on Robolectric, printing each result instead of
 * asserting it. It covers the update service calls, a wake lock, an elapsed-realtime alarm driven
 * by advancing the main looper, a no-touch region for an on-screen view, the board name in
 * advanced settings, an NFC tag serialised and read back, and the screen share launch.
 * BoardServices supplies one context whose getSystemService returns the update service and input
 * filter built here. Each library call that needs a context gets that context.
 */
package com.norletor.commonframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.norletor.commonframework.input.NoTouchRegionHandle;
import com.norletor.commonframework.input.SMARTNoTouchRegionManager;
import com.norletor.commonframework.nfc.NfcTagInfoSerializer;
import com.norletor.commonframework.nfc.api.NfcTagInfo;
import com.norletor.commonframework.nfc.api.NfcTagInfoFlags;
import com.norletor.commonframework.nfc.api.NfcUserId;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.commonframework.util.HexUtils;
import com.norletor.commonframework.util.ScreenShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import smart.board.StandInInputFilter;
import smart.board.StandInUpdateService;
import smart.settings.advanced.AdvancedSettingsProvider;

/**
 * Example of the board library as an app on the board uses it, with the board's services replaced
 * by the stand-ins in stubs/. Run: mvn -q test -Dtest=BoardLibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class BoardLibraryExample {

    @Test
    public void runExample() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInUpdateService updateService = new StandInUpdateService(Looper.getMainLooper());
        StandInInputFilter inputFilter = new StandInInputFilter(2);
        // The board's system services, as getSystemService hands them to apps there.
        Context board = BoardServices.context(updateService, inputFilter);
        // Registers the settings provider under this authority so the AdvancedSettings calls on
        // the board context resolve to it.
        Robolectric.setupContentProvider(AdvancedSettingsProvider.class,
                "smart.settings.advanced.AdvancedSettingsProvider");

        SMARTUpdateService service = SMARTUpdateService.create(board);
        // The three calls run left to right as the string is built, so the service sees the
        // pending update, then proceed, then the power state query.
        System.out.println("sendPendingUpdate -> " + service.sendPendingUpdate()
                + ", sendUpdateProceed -> " + service.sendUpdateProceed(false)
                + ", isUpdatePowerState -> " + service.isUpdatePowerState());

        // The flags are OR'd bits, and isWakeLockHeld later checks the MUTE_AUDIO bit on its own.
        SMARTUpdateService.WakeLock wakeLock = service.newWakeLock(
                SMARTUpdateService.PARTIAL_WAKE_LOCK | SMARTUpdateService.MUTE_AUDIO_WAKE_LOCK, "example");
        wakeLock.acquire();
        System.out.println(wakeLock + " held -> " + wakeLock.isHeld() + ", service sees MUTE_AUDIO -> "
                + service.isWakeLockHeld(SMARTUpdateService.MUTE_AUDIO_WAKE_LOCK));
        // One release after one acquire brings the lock's count back to zero before the service is
        // asked again.
        wakeLock.release();
        System.out.println("after release, service sees MUTE_AUDIO -> "
                + service.isWakeLockHeld(SMARTUpdateService.MUTE_AUDIO_WAKE_LOCK));

        // The trigger time is on the elapsedRealtime clock, matching ELAPSED_REALTIME_ALARM, so it
        // lies 5000 ms after now.
        service.setAlarm(SMARTUpdateService.ELAPSED_REALTIME_ALARM, SystemClock.elapsedRealtime() + 5000,
                "example", new SMARTUpdateService.AlarmListener() {
                    @Override
                    public void onAlarm() {
                        System.out.println("alarm fired at elapsed " + SystemClock.elapsedRealtime());
                    }
                });
        System.out.println("alarm set at elapsed " + SystemClock.elapsedRealtime() + " for +5000 ms");
        // Advances the main looper's clock by five seconds and runs whatever falls due, and that
        // is when the alarm listener prints.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        // Runs pending main-looper work so the view has been attached and laid out before
        // getViewRegion reads its area.
        shadowOf(Looper.getMainLooper()).idle();
        SMARTNoTouchRegionManager regions = SMARTNoTouchRegionManager.create(board, view);
        regions.setNoTouchRegion(SMARTNoTouchRegionManager.getViewRegion(view));
        System.out.println("no-touch region attached -> " + regions.isRegionAttached()
                + ", free regions left -> " + inputFilter.getAvailableNoTouchRegions()
                + ", region kept by the input filter -> " + inputFilter.getRegion(new NoTouchRegionHandle(1)));
        regions.destroy();

        AdvancedSettings.setBoardName(board, "Room 101");
        System.out.println("board name -> " + AdvancedSettings.getBoardName(board, "(none)"));

        // The two random UUIDs make the printed tag bytes differ on every run.
        NfcTagInfo tag = NfcTagInfo.create(NfcTagInfoFlags.create(0x01, 0x02), 1, UUID.randomUUID(),
                NfcUserId.create("teacher@example.org".getBytes(StandardCharsets.UTF_8)), UUID.randomUUID(),
                new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        byte[] tagBytes = NfcTagInfoSerializer.toByteArray(tag);
        System.out.println("NFC tag bytes -> " + HexUtils.byteArrayToHexString(tagBytes, false));
        NfcTagInfo readBack = NfcTagInfoSerializer.fromByteArray(tagBytes);
        // readBack.equals(tag) shows whether the serializer brings every field back.
        System.out.println("NFC tag read back -> " + readBack + ", equal -> " + readBack.equals(tag));

        ComponentName cast = new ComponentName("com.norletor.smartscreencast", "com.norletor.smartscreencast.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Adds the activity with a MAIN/LAUNCHER filter to Robolectric's package manager, so a
        // launch-intent lookup for that package can resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cast);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cast, launcher);
        ScreenShare.openScreenShare(board, true);
        // getNextStartedActivity takes the first intent started on the application, and
        // getBroadcastIntents lists every broadcast sent on it.
        System.out.println("screen share started -> " + shadowOf(app).getNextStartedActivity()
                + ", broadcast -> " + shadowOf(app).getBroadcastIntents());
    }
}
