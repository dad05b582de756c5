/*
 * Checks SMARTUpdateService against the StandInUpdateService host. It covers update and boot calls
 * reaching the host, counted and timed wake locks, alarm ordering and cancellation, inactivity
 * alarms restarted by user activity, wake-lock change callbacks, results when every binder call
 * throws, and the flag-name strings. setUp gives each test a fresh service, and listeners append
 * their name to mEvents so firing order can be asserted. Time moves only through idleFor, which
 * keeps the millisecond boundaries exact.
 */
package com.norletor.commonframework;

import static com.norletor.commonframework.SMARTUpdateService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.ISMARTAMX0UpdateService;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import smart.board.StandInUpdateService;

@RunWith(RobolectricTestRunner.class)
public class SMARTUpdateServiceTest {

    /**
     * Built on the main looper, the same looper that idleFor advances.
     */
    private final StandInUpdateService mHost = new StandInUpdateService(Looper.getMainLooper());
    /**
     * Every listener made by listener() appends here, so it records firing order across alarms,
     * inactivity and subscriptions.
     */
    private final List<String> mEvents = new ArrayList<>();
    private SMARTUpdateService mService;

    @Before
    public void setUp() {
        // These tests need no input filter, so its binder is null.
        mService = SMARTUpdateService.create(BoardServices.context(mHost, null));
    }

    private AlarmListener listener(String name) {
        return new AlarmListener() {
            @Override
            public void onAlarm() {
                mEvents.add(name);
            }
        };
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void updateBootUpdateAndPowerStateCallsReachTheService() {
        // Without an update service binder the context returns null, and create then returns null
        // instead of a service.
        assertNull(SMARTUpdateService.create(BoardServices.context(null, null)));

        // The first proceed returns false and the later immediate one returns true, yet the host's
        // log shows it received both, as proceed and proceed-immediate.
        assertFalse(mService.sendUpdateProceed(false));
        assertTrue(mService.sendBsqFirmwareUpdate("/data/fw.bin"));
        assertTrue(mService.sendUpdateProceed(true));
        // The power state stays on from the immediate proceed until sendUpdateCompleted clears it.
        assertTrue(mService.isUpdatePowerState());
        assertTrue(mService.sendUpdateCompleted(false));
        assertFalse(mService.isUpdatePowerState());
        assertTrue(mService.sendPendingUserUpdate());
        // The host logs one entry per call in call order, and the firmware entry carries the path.
        assertEquals(List.of("proceed", "firmware:/data/fw.bin", "proceed-immediate", "completed",
                "pending-user"), mHost.getRequests());

        assertFalse(mService.isBootUpdatesCompleted());
        mService.setAutoSendBootUpdatesOnCrash(true);
        mService.sendBootUpdatesCompleted();
        assertTrue(mService.isBootUpdatesCompleted());
    }

    @Test
    public void wakeLockIsCountedAndTimed() {
        // Wake locks count nested acquires: two acquires and one release leave the lock held, and
        // the second release frees it, both for the lock and for the service's check of each flag.
        WakeLock lock = mService.newWakeLock(PARTIAL_WAKE_LOCK | BLOCK_UI_ALARMS_WAKE_LOCK, "t");
        lock.acquire();
        lock.acquire();
        lock.release();
        assertTrue(lock.isHeld());
        assertTrue(mService.isWakeLockHeld(BLOCK_UI_ALARMS_WAKE_LOCK));
        lock.release();
        assertFalse(lock.isHeld());
        assertFalse(mService.isWakeLockHeld(PARTIAL_WAKE_LOCK));

        // A timed acquire drops its own count when the timeout passes.
        Handler handler = new Handler(Looper.getMainLooper());
        lock.acquire();
        lock.acquire(handler, 1000);
        idleFor(1000);
        // At 1000 ms the timed acquire has dropped its count, but the plain acquire still holds
        // the lock.
        assertTrue(mService.isWakeLockHeld(PARTIAL_WAKE_LOCK));
        // The plain count of 1 plus this timed one makes 2, the release brings it to 1, and the
        // timeout then takes it to 0.
        lock.acquire(handler, 1000);
        lock.release();
        idleFor(1000);
        assertFalse(mService.isWakeLockHeld(PARTIAL_WAKE_LOCK));

        // setHeldState(false) drops every nested count at once.
        lock.acquire();
        lock.acquire();
        lock.setHeldState(false);
        assertFalse(mService.isWakeLockHeld(PARTIAL_WAKE_LOCK));
        // setHeldState(true) makes the service see the lock held again without an acquire call.
        lock.setHeldState(true);
        assertTrue(mService.isWakeLockHeld(PARTIAL_WAKE_LOCK));
    }

    @Test
    public void releasingMoreThanAcquiredThrows() {
        // The three-argument newWakeLock also takes a package name, and the tag "under" shows up
        // in the under-lock message.
        WakeLock lock = mService.newWakeLock(FULL_WAKE_LOCK, "under", "pkg");
        lock.acquire();
        lock.release();
        try {
            lock.release();
            fail();
        } catch (RuntimeException e) {
            // The message is "WakeLock under-locked " followed by the lock's tag.
            assertEquals("WakeLock under-locked under", e.getMessage());
        }
    }

    @Test
    public void alarmsFireWhenDueHighPriorityFirstUnlessCancelled() {
        long now = SystemClock.elapsedRealtime();
        AlarmListener low = listener("low");
        AlarmListener high = listener("high");
        AlarmListener cancelled = listener("cancelled");
        // Both 500 ms alarms fall due on the same tick, and the priority set after scheduling
        // makes high fire before low even though low was set first.
        mService.setAlarm(ELAPSED_REALTIME_ALARM, now + 500, "low", low);
        mService.setAlarm(ELAPSED_REALTIME_ALARM, now + 500, "high", high);
        // Due at 200 ms, but cancelled before any time passes, so its name never appears.
        mService.setAlarm(ELAPSED_REALTIME_ALARM, now + 200, "c", cancelled);
        mService.setAlarmPriority(low, LOW_PRIORITY);
        mService.setAlarmPriority(high, HIGH_PRIORITY);
        mService.cancelAlarm(cancelled);
        // At 499 ms nothing is due, and the one extra millisecond reaches 500 and fires both
        // alarms.
        idleFor(499);
        assertEquals(List.of(), mEvents);
        idleFor(1);
        assertEquals(List.of("high", "low"), mEvents);

        // An operation alarm sends its PendingIntent; the service reports its scheduled time.
        Application app = RuntimeEnvironment.getApplication();
        SMARTPendingIntent op = new SMARTPendingIntent(PendingIntent.getBroadcast(app, 0,
                new Intent("board.ALARM"), PendingIntent.FLAG_IMMUTABLE));
        // RTC alarms take wall-clock time, and the alarm below fires after idleFor(1000), so the
        // wall clock moves with the looper here.
        long at = System.currentTimeMillis() + 1000;
        mService.setAlarm(RTC_ALARM | WAKEUP_ALARM, at, "op", op);
        // getAlarmScheduledTime returns the trigger time given to setAlarm, and 0 once the alarm
        // has fired or been cancelled.
        assertEquals(at, mService.getAlarmScheduledTime(op));
        idleFor(1000);
        assertEquals("board.ALARM", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(0, mService.getAlarmScheduledTime(op));

        mService.setAlarm(RTC_ALARM, at + 5000, "op", op);
        mService.cancelAlarm(op);
        assertEquals(0, mService.getAlarmScheduledTime(op));
    }

    @Test
    public void userActivityRestartsInactivityAlarmsAndTellsSubscribers() {
        // Touch and key presses restart this 1000 ms idle alarm, but the pen flag is not in its
        // mask.
        mService.setInactivityAlarm(ELAPSED_REALTIME_ALARM, TOUCH_ACTIVITY | KEY_PRESS_ACTIVITY, 1000,
                "idle", listener("idle"));
        AlarmListener pen = listener("pen");
        mService.subscribeUserActivity(TOOL_PEN_ACTIVITY, pen);
        idleFor(800);
        // A pen event at 800 ms reaches its subscriber at once but does not restart the idle
        // alarm, which still fires at 1000 ms.
        mService.triggerUserActivity(TOOL_PEN_ACTIVITY);
        idleFor(200);
        assertEquals(List.of("pen", "idle"), mEvents);

        // The idle alarm stays registered after firing: the key press at 1000 ms arms it for 2000,
        // and the touch at 1800 moves it to 2800. After the pen listener is unsubscribed, the
        // combined event at 2600 moves it again and reaches no subscriber.
        mService.triggerUserActivity(KEY_PRESS_ACTIVITY);
        idleFor(800);
        mService.triggerUserActivity(TOUCH_ACTIVITY);
        idleFor(800);
        mService.unsubscribeUserActivity(pen);
        mService.triggerUserActivity(TOOL_PEN_ACTIVITY | TOUCH_ACTIVITY);
        // The last restart was at 2600 ms, so the alarm is due at 3600: nothing at 3599, and the
        // idle fires at 3600.
        idleFor(999);
        assertEquals(List.of("pen", "idle"), mEvents);
        idleFor(1);
        assertEquals(List.of("pen", "idle", "idle"), mEvents);

        // The sleep reason reaches the host unchanged.
        mService.onBeforeSleep(3);
        assertEquals(3, mHost.getLastSleepReason());
    }

    @Test
    public void wakeLockChangeAlarmIsToldOfMatchingLocks() {
        AlarmListener any = listener("any");
        // The one-argument form hears every wake-lock change, while the flag form hears only locks
        // carrying that flag.
        mService.setWakeLockChangeAlarm(any);
        mService.setWakeLockChangeAlarm(DISABLE_NFC_WAKE_LOCK, listener("nfc"));
        WakeLock partial = mService.newWakeLock(PARTIAL_WAKE_LOCK, "p");
        partial.acquire();
        partial.release();
        mService.newWakeLock(PARTIAL_WAKE_LOCK | DISABLE_NFC_WAKE_LOCK, "n").acquire();
        mService.cancelWakeLockChangeAlarm(any);
        mService.newWakeLock(DISABLE_NFC_WAKE_LOCK, "m").acquire();
        // Partial acquire and release give "any" twice, the PARTIAL|DISABLE_NFC acquire gives
        // "any" then "nfc", and after "any" is cancelled the DISABLE_NFC lock gives only "nfc".
        assertEquals(List.of("any", "any", "any", "nfc", "nfc"), mEvents);
    }

    @Test
    public void failedCallsGiveFalseOrMinusOne() {
        // Every method of this proxy throws RemoteException, and the two-argument constructor
        // hands it to the service in place of a real binder.
        ISMARTAMX0UpdateService dead = (ISMARTAMX0UpdateService) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ISMARTAMX0UpdateService.class},
                (proxy, method, args) -> {
                    throw new RemoteException("dead");
                });
        SMARTUpdateService service = new SMARTUpdateService(RuntimeEnvironment.getApplication(), dead);
        assertFalse(service.sendPendingUpdate());
        assertEquals(-1, service.getAlarmScheduledTime(null));
        try {
            // Unlike the boolean and time queries, a wake-lock acquire fails by throwing a
            // RuntimeException that wraps the RemoteException.
            service.newWakeLock(PARTIAL_WAKE_LOCK, "w").acquire();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof RemoteException);
        }
    }

    @Test
    public void flagNames() {
        // Names are joined by | in the order shown, and a value with no name gives UNKNOWN with
        // eight hex digits.
        assertEquals("PARTIAL|BLOCK_UI_ALARMS|MUTE_AUDIO", getWakelockName(0x00000301));
        assertEquals("FULL|BLOCK_HW_BUTTONS|BLOCK_ALL_ALARMS|DISABLE_NFC|STD_ANDROID",
                getWakelockName(FULL_WAKE_LOCK | 0x1C00 | STD_ANDROID_WAKE_LOCK));
        assertEquals("MUTE_AUDIO", getWakelockName(MUTE_AUDIO_WAKE_LOCK));
        assertEquals("UNKNOWN (0x00000000)", getWakelockName(0));
        assertEquals("UNKNOWN (0x00000102)", getWakelockName(0x102));

        assertEquals("ELAPSED_REALTIME|WAKEUP", getAlarmName(0x00000101));
        assertEquals("INACTIVITY|CANCEL_ON_SHUTDOWN|FROM_USER_ACTIVITY|USER_INTERACTION",
                getAlarmName(INACTIVITY_ALARM | 0xE00));
        // DO_NOT_UPDATE_ALARM on its own prints as RTC.
        assertEquals("RTC", getAlarmName(DO_NOT_UPDATE_ALARM));
        assertEquals("UNKNOWN (0x00000103)", getAlarmName(0x103));
    }
}
