/*
 * A client wrapper around the `ISMARTAMX0UpdateService` binder service, obtained through `create`.
 * Most instance methods forward one call to the service, log any `RemoteException` and fall back
 * to false, -1 or nothing. `WakeLock` counts nested acquires on a per-lock binder token and talks
 * to the service only when the count leaves or returns to zero. `AlarmListener` adapts the
 * service's binder callback to an `onAlarm` method. The static name helpers turn flag words into
 * readable text for logs and `toString`.
 */
package com.norletor.commonframework;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ISMARTAMX0UpdateService;
import android.os.ISMARTAlarmListener;
import android.os.RemoteException;
import android.util.Log;

import java.util.Locale;

public final class SMARTUpdateService {

    private static final String TAG = "SMARTUpdateService";

    /**
     * `NONE_RESPONSE_CODE` is also used by `getWakelockName` as the zero type value.
     */
    public static final int NONE_RESPONSE_CODE = 0;
    public static final int WAKEUP_RESPONSE_CODE = 1;

    /**
     * Alarm type values, kept in the low byte selected by `ALARM_TYPE_MASK`.
     */
    public static final int RTC_ALARM = 0;
    public static final int ELAPSED_REALTIME_ALARM = 1;

    /**
     * Wake lock types, also read from the low byte. `FULL_WAKE_LOCK` equals the whole type mask.
     */
    public static final int PARTIAL_WAKE_LOCK = 0x00000001;
    public static final int FULL_WAKE_LOCK = 0x000000FF;

    /**
     * `WAKEUP_ALARM` lies in the flag range, while `INACTIVITY_ALARM` lies in the type byte, and
     * `getAlarmName` reads it as a type.
     */
    public static final int WAKEUP_ALARM = 0x00000100;
    public static final int INACTIVITY_ALARM = 0x00000002;

    public static final int CANCEL_ON_SHUTDOWN_ALARM = 0x00000200;
    public static final int FROM_USER_ACTIVITY_ALARM = 0x00000400;
    public static final int USER_INTERACTION_ALARM = 0x00000800;

    /**
     * Wake lock modifier bits in the flag range. They reuse the same bit values as the alarm flags
     * above, so the two sets are read only by their own helper.
     */
    public static final int BLOCK_UI_ALARMS_WAKE_LOCK = 0x00000100;
    public static final int MUTE_AUDIO_WAKE_LOCK = 0x00000200;
    public static final int BLOCK_HW_BUTTONS_WAKE_LOCK = 0x00000400;
    public static final int BLOCK_ALL_ALARMS_WAKE_LOCK = 0x00000800;
    public static final int DISABLE_NFC_WAKE_LOCK = 0x00001000;

    /**
     * Splits a flag word into a type byte (bits 0-7), flag bits 8-27 and a top nibble.
     */
    public static final int ALARM_TYPE_MASK = 0x000000FF;
    public static final int ALARM_FLAG_MASK = 0x0FFFFF00;
    public static final int ALARM_CALL_MASK = 0xF0000000;

    public static final int DEFAULT_PRIORITY = 0;
    public static final int HIGH_PRIORITY = 1000;
    public static final int LOW_PRIORITY = -1000;

    /**
     * Single-bit activity masks, so they can be ORed together.
     */
    public static final int TOUCH_ACTIVITY = 0x00000001;
    public static final int KEY_PRESS_ACTIVITY = 0x00000002;
    public static final int TOOL_PEN_ACTIVITY = 0x00000004;
    public static final int CONTINUOUS_ACTIVITY = 0x00000010;
    public static final int PROXIMITY_ACTIVITY = 0x00000008;

    /**
     * Both constants are the top bit, inside `ALARM_CALL_MASK`. `getWakelockName` prints this bit
     * as STD_ANDROID.
     */
    public static final int STD_ANDROID_WAKE_LOCK   = 0x80000000;
    public static final int DO_NOT_UPDATE_ALARM     = 0x80000000;

    private final ISMARTAMX0UpdateService mService;
    private final Context mContext;

    /**
     * One token per instance. The same object goes with both boot-update calls below.
     */
    private final Binder mClientBinder = new Binder();

    /**
     * A counted wake lock. Nested acquires share one service-side lock, which is released when the
     * count returns to zero.
     */
    public static final class WakeLock {

        /**
         * Identifies this lock to the service on acquire and release, and is the monitor guarding
         * all mutable state below.
         */
        private final IBinder mToken = new Binder();

        private final ISMARTAMX0UpdateService mService;

        private final int mFlags;
        private final String mTag;
        private final String mPackageName;

        private Handler mHandler;

        /**
         * `mCount` is the number of outstanding acquires. `mHeld` is true from a successful
         * service acquire until the service release.
         */
        private int mCount;
        private boolean mHeld;

        private WakeLock(ISMARTAMX0UpdateService service, int flags, String tag, String packageName) {
            mService = service;
            mFlags = flags;
            mTag = tag;
            mPackageName = packageName;
        }

        /**
         * If the object is collected while still held, releases the service-side lock so it does
         * not outlive its owner.
         */
        @Override
        protected void finalize() {
            synchronized (mToken) {
                if (mHeld) {
                    Log.wtf(TAG, "WakeLock finalized while still held: " + mTag);
                    try {
                        mService.releaseWakeLock(mToken);
                    } catch (RemoteException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "WakeLock{"
                    + "flags=" + getWakelockName(mFlags)
                    + ", tag='" + mTag + "'"
                    + ", packageName='" + mPackageName + "'"
                    + "}";
        }

        public void acquire() {
            synchronized (mToken) {
                acquireLocked();
            }
        }

        /**
         * Counts one acquire and replaces any pending timed release, so only the latest timeout is
         * scheduled. For example, `acquire(h,1000)` then `acquire(h,5000)` gives count 2 and one
         * release at 5000 ms, which leaves count 1 and the lock still held.
         */
        public void acquire(Handler handler, long timeout) {
            synchronized (mToken) {
                acquireLocked();

                if (mHandler != null) {
                    mHandler.removeCallbacks(mReleaseRunnable);
                }

                mHandler = handler;
                mHandler.postDelayed(mReleaseRunnable, timeout);
            }
        }

        public void release() {
            synchronized (mToken) {
                releaseLocked();
            }
        }

        public boolean isHeld() {
            synchronized (mToken) {
                return mHeld;
            }
        }

        /**
         * Does nothing when already in the requested state. Setting false forces the count to 1
         * before releasing, so all nested acquires are dropped in one step.
         */
        public void setHeldState(boolean heldState) {
            synchronized (mToken) {
                if (mHeld != heldState) {
                    if (heldState) {
                        acquireLocked();
                    } else {
                        mCount = 1;
                        releaseLocked();
                    }
                }
            }
        }

        /**
         * Only the 0-to-1 transition calls the service. A timed release still pending from earlier
         * is cancelled first, so it cannot drop the new hold.
         */
        private void acquireLocked() {
            if (mCount++ == 0) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(mReleaseRunnable);
                }

                try {
                    mService.acquireWakeLock(mToken, mFlags, mTag, mPackageName);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }

                mHeld  = true;
            }
        }

        /**
         * Only the 1-to-0 transition calls the service, and only if `mHeld` is true. A release
         * with no matching acquire drives the count negative and throws.
         */
        private void releaseLocked() {
            if (--mCount == 0) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(mReleaseRunnable);
                }

                if (mHeld) {
                    try {
                        mService.releaseWakeLock(mToken);
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }

                    mHeld = false;
                }
            }

            if (mCount < 0) {
                throw new RuntimeException("WakeLock under-locked " + mTag);
            }
        }

        /**
         * Posted by the timed `acquire`. It goes through `release()`, so it takes the token's
         * monitor like any other caller.
         */
        private final Runnable mReleaseRunnable = new Runnable() {

            @Override
            public void run() {
                release();
            }
        };
    }

    /**
     * Subclasses implement `onAlarm`. The service methods in the outer class receive the inner
     * `mListener` stub, not this object.
     */
    public static abstract class AlarmListener {

        private final Handler mHandler;

        public AlarmListener() {
            this(null);
        }

        public AlarmListener(Handler handler) {
            mHandler = handler;
        }

        public abstract void onAlarm();

        private final Runnable mAlarmRunnable = new Runnable() {

            @Override
            public void run() {
                onAlarm();
            }
        };

        /**
         * Binder callbacks arrive on a binder thread. With a handler, `onAlarm` is posted to that
         * handler's thread. Without one, it runs directly on the binder thread.
         */
        private final ISMARTAlarmListener.Stub mListener = new ISMARTAlarmListener.Stub() {

            @Override
            public final void onAlarm() {
                if (mHandler != null) {
                    mHandler.post(mAlarmRunnable);
                } else {
                    mAlarmRunnable.run();
                }
            }
        };
    }

    /**
     * Looks up the service binder by name. If the lookup or conversion yields null, returns null,
     * so callers must check before use.
     */
    public static SMARTUpdateService create(Context context) {
        IBinder serviceBinder = (IBinder) context.getSystemService("SMARTAMX0UpdateService");
        ISMARTAMX0UpdateService binderService = ISMARTAMX0UpdateService.Stub.asInterface(serviceBinder);

        if (binderService != null) {
            return new SMARTUpdateService(context, binderService);
        }

        return null;
    }

    public SMARTUpdateService(Context context, ISMARTAMX0UpdateService service) {
        mContext = context;
        mService = service;
    }

    /**
     * Like the other boolean forwarders, false means either a false reply or a failed remote call;
     * callers cannot tell which.
     */
    public boolean sendPendingUpdate() {
        try {
            return mService.sendPendingUpdate();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed sendPendingUpdate: ", e);
        }

        return false;
    }

    public boolean sendPendingUserUpdate() {
        try {
            return mService.sendPendingUserUpdate();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed sendPendingUserUpdate: ", e);
        }

        return false;
    }

    public boolean sendUpdateCompleted(boolean immediate) {
        try {
            return mService.sendUpdateCompleted(immediate);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed sendUpdateCompleted: ", e);
        }

        return false;
    }

    public boolean sendUpdateProceed(boolean immediate) {
        try {
            return mService.sendUpdateProceed(immediate);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed sendUpdateProceed: ", e);
        }

        return false;
    }

    public boolean sendBsqFirmwareUpdate(String path) {
        try {
            return mService.sendBsqFirmwareUpdate(path);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed sendBsqFirmwareUpdate: ", e);
        }

        return false;
    }

    public boolean isBootUpdatesCompleted() {
        try {
            return mService.isBootUpdatesCompleted();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed isBootUpdatesCompleted: ", e);
        }

        return false;
    }

    public void setAutoSendBootUpdatesOnCrash(boolean enabled) {
        try {
            mService.setAutoSendBootUpdatesOnCrash(mClientBinder, enabled);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed setAutoSendBootUpdatesOnCrash: ", e);
        }
    }

    public void sendBootUpdatesCompleted() {
        try {
            mService.sendBootUpdatesCompleted(mClientBinder);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed sendBootUpdatesCompleted: ", e);
        }
    }

    public boolean isUpdatePowerState() {
        try {
            return mService.isUpdatePowerState();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed isUpdatePowerState: ", e);
        }

        return false;
    }

    /**
     * Attributes the lock to the calling context's package. The overload below lets the caller
     * name a different package.
     */
    public WakeLock newWakeLock(int flags, String tag) {
        return new WakeLock(mService, flags, tag, mContext.getPackageName());
    }

    public WakeLock newWakeLock(int flags, String tag, String packageName) {
        return new WakeLock(mService, flags, tag, packageName);
    }

    public boolean isWakeLockHeld(int flags) {
        try {
            return mService.isWakeLockHeld(flags);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed isWakeLockHeld: ", e);
        }

        return false;
    }

    public void setWakeLockChangeAlarm(int flags, AlarmListener listener) {
        try {
            mService.setWakeLockChangeAlarm(flags, listener.mListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed set wake lock alarm: " + flags, e);
        }
    }

    /**
     * -1 sets every bit in the flags word.
     */
    public void setWakeLockChangeAlarm(AlarmListener listener) {
        setWakeLockChangeAlarm(-1, listener);
    }

    public void cancelWakeLockChangeAlarm(AlarmListener listener) {
        try {
            mService.cancelWakeLockChangeAlarm(listener.mListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed set wake lock alarm: ", e);
        }
    }

    /**
     * The listener form: the service calls back through the listener's stub and receives the tag
     * and this context's package name.
     */
    public void setAlarm(int type, long triggerTimeMillis,
            String tag, AlarmListener listener) {
        try {
            mService.setAlarmListener(
                    type, triggerTimeMillis, listener.mListener,
                    tag, mContext.getPackageName());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed set alarm: ", e);
        }
    }

    public void setInactivityAlarm(int type, int activity, long delay,
            String tag, AlarmListener listener) {
        try {
            mService.setInactivityAlarmListener(
                    type, activity, delay, listener.mListener, tag, mContext.getPackageName());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed set inactivity alarm: ", e);
        }
    }

    public void setAlarmPriority(AlarmListener listener, int priority) {
        try {
            mService.setAlarmListenerPriority(listener.mListener, priority);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed set alarm priority: " + priority, e);
        }
    }

    public void cancelAlarm(AlarmListener listener) {
        try {
            mService.cancelAlarmListener(listener.mListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed cancel alarm: ", e);
        }
    }

    /**
     * Same as the listener form, but delivers through a `SMARTPendingIntent` instead of a
     * callback.
     */
    public void setAlarm(int type, long triggerTimeMillis,
            String tag, SMARTPendingIntent operation) {
        try {
            mService.setAlarmOperation(
                    type, triggerTimeMillis, operation, tag, mContext.getPackageName());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed set alarm: ", e);
        }
    }

    public void setInactivityAlarm(int type, int activity, long delay,
            String tag, SMARTPendingIntent operation) {
        try {
            mService.setInactivityAlarmOperation(
                    type, activity, delay, operation, tag, mContext.getPackageName());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed set inactivity alarm: ", e);
        }
    }

    public void setAlarmPriority(SMARTPendingIntent operation, int priority) {
        try {
            mService.setAlarmOperationPriority(operation, priority);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed set alarm priority: " + priority, e);
        }
    }

    public void cancelAlarm(SMARTPendingIntent operation) {
        try {
            mService.cancelAlarmOperation(operation);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed cancel alarm: ", e);
        }
    }

    /**
     * Returns -1 when the remote call fails.
     */
    public long getAlarmScheduledTime(SMARTPendingIntent operation) {
        try {
            return mService.getAlarmScheduledTime(operation);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed cancel alarm: ", e);
        }

        return -1;
    }

    public void onBeforeSleep(int reason) {
        try {
            mService.onBeforeSleep(reason);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed handle before sleep: ", e);
        }
    }

    public void triggerUserActivity(int mask) {
        try {
            mService.triggerUserActivity(mask);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed trigger user activity: ", e);
        }
    }

    public void subscribeUserActivity(int flags, AlarmListener listener) {
        try {
            mService.subscribeUserActivity(flags, listener.mListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed subscribe user activity: " + flags, e);
        }
    }

    public void unsubscribeUserActivity(AlarmListener listener) {
        try {
            mService.unsubscribeUserActivity(listener.mListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed unsubscribe user activity: ", e);
        }
    }

    /**
     * The type byte picks the first name, then each set modifier bit is appended with '|'. For
     * example 0x00000301 gives type 1 PARTIAL plus 0x100 and 0x200, producing
     * "PARTIAL|BLOCK_UI_ALARMS|MUTE_AUDIO". Any other type byte, such as 0x02, returns UNKNOWN
     * with the full hex word at once.
     */
    public static String getWakelockName(int flags) {
        StringBuilder sb = new StringBuilder();

        switch (flags & ALARM_TYPE_MASK) {
            case PARTIAL_WAKE_LOCK:
                sb.append("PARTIAL");
                break;

            case FULL_WAKE_LOCK:
                sb.append("FULL");
                break;

            // A zero type adds no name, so the result holds only modifier names.
            case NONE_RESPONSE_CODE:
                break;

            default:
                return String.format(Locale.US, "UNKNOWN (0x%08X)", flags);
        }

        if ((flags & BLOCK_UI_ALARMS_WAKE_LOCK) != 0) {
            if (sb.length() != 0) {
                sb.append('|');
            }
            sb.append("BLOCK_UI_ALARMS");
        }

        if ((flags & MUTE_AUDIO_WAKE_LOCK) != 0) {
            if (sb.length() != 0) {
                sb.append('|');
            }
            sb.append("MUTE_AUDIO");
        }

        if ((flags & BLOCK_HW_BUTTONS_WAKE_LOCK) != 0) {
            if (sb.length() != 0) {
                sb.append('|');
            }
            sb.append("BLOCK_HW_BUTTONS");
        }

        if ((flags & BLOCK_ALL_ALARMS_WAKE_LOCK) != 0) {
            if (sb.length() != 0) {
                sb.append('|');
            }
            sb.append("BLOCK_ALL_ALARMS");
        }

        if ((flags & DISABLE_NFC_WAKE_LOCK) != 0) {
            if (sb.length() != 0) {
                sb.append('|');
            }
            sb.append("DISABLE_NFC");
        }

        // The top bit, shared with `DO_NOT_UPDATE_ALARM`.
        if ((flags & STD_ANDROID_WAKE_LOCK) != 0) {
            if (sb.length() != 0) {
                sb.append('|');
            }
            sb.append("STD_ANDROID");
        }

        // Empty only when the type was zero and no modifier bit was set. For example, 0 yields
        // "UNKNOWN (0x00000000)".
        if (sb.length() != 0) {
            return sb.toString();
        }

        return String.format(Locale.US, "UNKNOWN (0x%08X)", flags);
    }

    /**
     * Accepts only types 0, 1 and 2, then appends the alarm flag names. For example 0x00000501
     * gives "ELAPSED_REALTIME|WAKEUP|FROM_USER_ACTIVITY".
     */
    public static String getAlarmName(int flags) {
        StringBuilder sb = new StringBuilder();

        switch (flags & ALARM_TYPE_MASK) {
            case RTC_ALARM:
                sb.append("RTC");
                break;

            case ELAPSED_REALTIME_ALARM:
                sb.append("ELAPSED_REALTIME");
                break;

            case INACTIVITY_ALARM:
                sb.append("INACTIVITY");
                break;

            default:
                return String.format(Locale.US, "UNKNOWN (0x%08X)", flags);
        }

        if ((flags & WAKEUP_ALARM) != 0) {
            if (sb.length() != 0) {
                sb.append('|');
            }
            sb.append("WAKEUP");
        }

        if ((flags & CANCEL_ON_SHUTDOWN_ALARM) != 0) {
            if (sb.length() != 0) {
                sb.append('|');
            }
            sb.append("CANCEL_ON_SHUTDOWN");
        }

        if ((flags & FROM_USER_ACTIVITY_ALARM) != 0) {
            if (sb.length() != 0) {
                sb.append('|');
            }
            sb.append("FROM_USER_ACTIVITY");
        }

        if ((flags & USER_INTERACTION_ALARM) != 0) {
            if (sb.length() != 0) {
                sb.append('|');
            }
            sb.append("USER_INTERACTION");
        }

        // Never empty here, since every accepted type appends a name.
        return sb.toString();
    }
}
