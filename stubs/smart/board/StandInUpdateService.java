package smart.board;

import android.app.PendingIntent;
import android.os.Handler;
import android.os.IBinder;
import android.os.ISMARTAMX0UpdateService;
import android.os.ISMARTAlarmListener;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.norletor.commonframework.SMARTPendingIntent;
import com.norletor.commonframework.SMARTUpdateService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the board's "SMARTAMX0UpdateService" system service, which runs in the board's
 * system server, not in this project. It keeps what clients send and answers from it: update
 * requests and the update power state, boot-updates-completed, wake locks per token, alarms per
 * listener or operation. Due alarms fire on the Handler of the given Looper (listener onAlarm, or
 * the operation's PendingIntent sent), higher priority first among those due together. Calls are
 * expected on that Looper's thread.
 */
public class StandInUpdateService extends ISMARTAMX0UpdateService.Stub {

    private static final class Alarm {
        final Object key;
        final ISMARTAlarmListener listener;
        final SMARTPendingIntent operation;
        int type;
        long triggerTime;
        /** Uptime at which it fires; -1 while an inactivity alarm waits for activity. */
        long dueUptime;
        int priority = SMARTUpdateService.DEFAULT_PRIORITY;
        /** Inactivity alarms only: the activity mask that restarts them and their delay. */
        boolean inactivity;
        int activity;
        long delay;

        Alarm(ISMARTAlarmListener listener, SMARTPendingIntent operation) {
            this.key = listener != null ? listener.asBinder() : operation;
            this.listener = listener;
            this.operation = operation;
        }
    }

    private final Handler mHandler;
    // Registration order is kept, so clients are told in the order they set their alarms.
    private final Map<Object, Alarm> mAlarms = new LinkedHashMap<>();
    private final Map<IBinder, Integer> mWakeLocks = new LinkedHashMap<>();
    private final Map<IBinder, Integer> mWakeLockChangeAlarms = new LinkedHashMap<>();
    private final Map<IBinder, Integer> mActivitySubscribers = new LinkedHashMap<>();
    private final Map<IBinder, Boolean> mAutoSendOnCrash = new LinkedHashMap<>();
    private final List<String> mRequests = new ArrayList<>();
    private boolean mUpdatePending;
    private boolean mUpdatePowerState;
    private boolean mBootUpdatesCompleted;
    private int mLastSleepReason = -1;

    private final Runnable mFireDueAlarms = this::fireDueAlarms;

    public StandInUpdateService(Looper looper) {
        mHandler = new Handler(looper);
    }

    /** The update requests received, in order, e.g. "firmware:/data/fw.bin" or "completed". */
    public List<String> getRequests() {
        return mRequests;
    }

    public int getLastSleepReason() {
        return mLastSleepReason;
    }

    @Override
    public boolean sendPendingUpdate() {
        mRequests.add("pending");
        mUpdatePending = true;
        return true;
    }

    @Override
    public boolean sendPendingUserUpdate() {
        mRequests.add("pending-user");
        mUpdatePending = true;
        return true;
    }

    /** The pending update goes ahead: the board enters the update power state. */
    @Override
    public boolean sendUpdateProceed(boolean immediate) {
        mRequests.add(immediate ? "proceed-immediate" : "proceed");
        if (!mUpdatePending) {
            return false;
        }
        mUpdatePowerState = true;
        return true;
    }

    @Override
    public boolean sendUpdateCompleted(boolean immediate) {
        mRequests.add(immediate ? "completed-immediate" : "completed");
        boolean wasUpdating = mUpdatePending || mUpdatePowerState;
        mUpdatePending = false;
        mUpdatePowerState = false;
        return wasUpdating;
    }

    @Override
    public boolean sendBsqFirmwareUpdate(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        mRequests.add("firmware:" + path);
        mUpdatePending = true;
        return true;
    }

    @Override
    public boolean isUpdatePowerState() {
        return mUpdatePowerState;
    }

    @Override
    public boolean isBootUpdatesCompleted() {
        return mBootUpdatesCompleted;
    }

    /** If an enabled client dies before completing, its completion is sent for it. */
    @Override
    public void setAutoSendBootUpdatesOnCrash(IBinder client, boolean enabled) throws RemoteException {
        mAutoSendOnCrash.put(client, enabled);
        if (enabled) {
            client.linkToDeath(() -> mHandler.post(() -> {
                if (Boolean.TRUE.equals(mAutoSendOnCrash.get(client))) {
                    sendBootUpdatesCompleted(client);
                }
            }), 0);
        }
    }

    @Override
    public void sendBootUpdatesCompleted(IBinder client) {
        mRequests.add("boot-updates-completed");
        mAutoSendOnCrash.remove(client);
        mBootUpdatesCompleted = true;
    }

    @Override
    public void acquireWakeLock(IBinder token, int flags, String tag, String packageName) throws RemoteException {
        mWakeLocks.put(token, flags);
        tellMatching(mWakeLockChangeAlarms, flags);
    }

    @Override
    public void releaseWakeLock(IBinder token) throws RemoteException {
        Integer flags = mWakeLocks.remove(token);
        if (flags != null) {
            tellMatching(mWakeLockChangeAlarms, flags);
        }
    }

    /** True when some held lock has every bit of flags: a FULL lock also counts as PARTIAL. */
    @Override
    public boolean isWakeLockHeld(int flags) {
        for (int held : mWakeLocks.values()) {
            if ((held & flags) == flags) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setWakeLockChangeAlarm(int flags, ISMARTAlarmListener listener) {
        mWakeLockChangeAlarms.put(listener.asBinder(), flags);
    }

    @Override
    public void cancelWakeLockChangeAlarm(ISMARTAlarmListener listener) {
        mWakeLockChangeAlarms.remove(listener.asBinder());
    }

    /** Calls onAlarm() on each listener whose flags share a bit with bits. */
    private static void tellMatching(Map<IBinder, Integer> listeners, int bits) throws RemoteException {
        for (Map.Entry<IBinder, Integer> e : new ArrayList<>(listeners.entrySet())) {
            if ((e.getValue() & bits) != 0) {
                ISMARTAlarmListener.Stub.asInterface(e.getKey()).onAlarm();
            }
        }
    }

    @Override
    public void setAlarmListener(int type, long triggerTimeMillis, ISMARTAlarmListener listener, String tag,
            String packageName) {
        setAlarm(new Alarm(listener, null), type, triggerTimeMillis);
    }

    @Override
    public void setAlarmOperation(int type, long triggerTimeMillis, SMARTPendingIntent operation, String tag,
            String packageName) {
        setAlarm(new Alarm(null, operation), type, triggerTimeMillis);
    }

    @Override
    public void setInactivityAlarmListener(int type, int activity, long delay, ISMARTAlarmListener listener,
            String tag, String packageName) {
        setInactivityAlarm(new Alarm(listener, null), type, activity, delay);
    }

    @Override
    public void setInactivityAlarmOperation(int type, int activity, long delay, SMARTPendingIntent operation,
            String tag, String packageName) {
        setInactivityAlarm(new Alarm(null, operation), type, activity, delay);
    }

    @Override
    public void setAlarmListenerPriority(ISMARTAlarmListener listener, int priority) {
        setPriority(listener.asBinder(), priority);
    }

    @Override
    public void setAlarmOperationPriority(SMARTPendingIntent operation, int priority) {
        setPriority(operation, priority);
    }

    @Override
    public void cancelAlarmListener(ISMARTAlarmListener listener) {
        mAlarms.remove(listener.asBinder());
        schedule();
    }

    @Override
    public void cancelAlarmOperation(SMARTPendingIntent operation) {
        mAlarms.remove(operation);
        schedule();
    }

    /** The trigger time in the alarm's own clock, or 0 when the operation has no pending alarm. */
    @Override
    public long getAlarmScheduledTime(SMARTPendingIntent operation) {
        Alarm alarm = mAlarms.get(operation);
        return alarm != null && alarm.dueUptime >= 0 ? alarm.triggerTime : 0;
    }

    @Override
    public void onBeforeSleep(int reason) {
        mLastSleepReason = reason;
    }

    /** Restarts the inactivity alarms and tells the subscribers whose mask matches. */
    @Override
    public void triggerUserActivity(int mask) throws RemoteException {
        for (Alarm alarm : mAlarms.values()) {
            if (alarm.inactivity && (alarm.activity & mask) != 0) {
                restartInactivity(alarm);
            }
        }
        schedule();
        tellMatching(mActivitySubscribers, mask);
    }

    @Override
    public void subscribeUserActivity(int flags, ISMARTAlarmListener listener) {
        mActivitySubscribers.put(listener.asBinder(), flags);
    }

    @Override
    public void unsubscribeUserActivity(ISMARTAlarmListener listener) {
        mActivitySubscribers.remove(listener.asBinder());
    }

    /** RTC alarms count in wall-clock time, the others in elapsed realtime. */
    private static long now(int type) {
        return (type & SMARTUpdateService.ALARM_TYPE_MASK) == SMARTUpdateService.RTC_ALARM
                ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
    }

    private void setAlarm(Alarm alarm, int type, long triggerTime) {
        alarm.type = type;
        alarm.triggerTime = triggerTime;
        alarm.dueUptime = SystemClock.uptimeMillis() + Math.max(0, triggerTime - now(type));
        replace(alarm);
    }

    private void setInactivityAlarm(Alarm alarm, int type, int activity, long delay) {
        alarm.type = type;
        alarm.inactivity = true;
        alarm.activity = activity;
        alarm.delay = delay;
        restartInactivity(alarm);
        replace(alarm);
    }

    private void restartInactivity(Alarm alarm) {
        alarm.triggerTime = now(alarm.type) + alarm.delay;
        alarm.dueUptime = SystemClock.uptimeMillis() + alarm.delay;
    }

    /** Setting an alarm again for the same listener or operation replaces it, keeping its priority. */
    private void replace(Alarm alarm) {
        Alarm old = mAlarms.put(alarm.key, alarm);
        if (old != null) {
            alarm.priority = old.priority;
        }
        schedule();
    }

    private void setPriority(Object key, int priority) {
        Alarm alarm = mAlarms.get(key);
        if (alarm != null) {
            alarm.priority = priority;
        }
    }

    private void schedule() {
        mHandler.removeCallbacks(mFireDueAlarms);
        long next = Long.MAX_VALUE;
        for (Alarm alarm : mAlarms.values()) {
            if (alarm.dueUptime >= 0) {
                next = Math.min(next, alarm.dueUptime);
            }
        }
        if (next != Long.MAX_VALUE) {
            mHandler.postAtTime(mFireDueAlarms, next);
        }
    }

    /**
     * Fires every due alarm, higher priority first. A plain alarm is then dropped; an inactivity
     * alarm stays and waits for the next matching user activity.
     */
    private void fireDueAlarms() {
        long now = SystemClock.uptimeMillis();
        List<Alarm> due = new ArrayList<>();
        for (Alarm alarm : mAlarms.values()) {
            if (alarm.dueUptime >= 0 && alarm.dueUptime <= now) {
                due.add(alarm);
            }
        }
        due.sort((a, b) -> Integer.compare(b.priority, a.priority));
        for (Alarm alarm : due) {
            if (alarm.inactivity) {
                alarm.dueUptime = -1;
            } else {
                mAlarms.remove(alarm.key);
            }
        }
        schedule();
        for (Alarm alarm : due) {
            try {
                if (alarm.listener != null) {
                    alarm.listener.onAlarm();
                } else {
                    alarm.operation.getPendingIntent().send();
                }
            } catch (RemoteException | PendingIntent.CanceledException e) {
                // The client is gone or cancelled its intent: nothing to deliver to.
            }
        }
    }
}
