/*
 * Declares the update, wake-lock and alarm calls of the update service, with a Stub that unpacks
 * each incoming transaction by its code and a Proxy that packs each call into a Parcel. The Proxy
 * writes the interface token first and then the arguments in declaration order. It reads back an
 * int, or a long for getAlarmScheduledTime. Booleans travel as int 1 or 0, listeners and client
 * tokens as binders (null stays null), and pending intents as typed objects.
 */
package android.os;

import com.norletor.commonframework.SMARTPendingIntent;

/**
 * Board platform API (part of the board's system image, not of this project): the update and power
 * system service ("SMARTAMX0UpdateService") behind SMARTUpdateService. It takes update and boot
 * update requests, holds wake locks per client token, and runs alarms for listeners or pending
 * intents, including inactivity alarms restarted by user activity.
 */
public interface ISMARTAMX0UpdateService extends IInterface {

    boolean sendPendingUpdate() throws RemoteException;
    boolean sendPendingUserUpdate() throws RemoteException;
    boolean sendUpdateCompleted(boolean immediate) throws RemoteException;
    boolean sendUpdateProceed(boolean immediate) throws RemoteException;
    boolean sendBsqFirmwareUpdate(String path) throws RemoteException;
    boolean isBootUpdatesCompleted() throws RemoteException;
    void setAutoSendBootUpdatesOnCrash(IBinder client, boolean enabled) throws RemoteException;
    void sendBootUpdatesCompleted(IBinder client) throws RemoteException;
    boolean isUpdatePowerState() throws RemoteException;

    void acquireWakeLock(IBinder token, int flags, String tag, String packageName) throws RemoteException;
    void releaseWakeLock(IBinder token) throws RemoteException;
    boolean isWakeLockHeld(int flags) throws RemoteException;
    void setWakeLockChangeAlarm(int flags, ISMARTAlarmListener listener) throws RemoteException;
    void cancelWakeLockChangeAlarm(ISMARTAlarmListener listener) throws RemoteException;

    void setAlarmListener(int type, long triggerTimeMillis, ISMARTAlarmListener listener, String tag,
            String packageName) throws RemoteException;
    void setInactivityAlarmListener(int type, int activity, long delay, ISMARTAlarmListener listener,
            String tag, String packageName) throws RemoteException;
    void setAlarmListenerPriority(ISMARTAlarmListener listener, int priority) throws RemoteException;
    void cancelAlarmListener(ISMARTAlarmListener listener) throws RemoteException;
    void setAlarmOperation(int type, long triggerTimeMillis, SMARTPendingIntent operation, String tag,
            String packageName) throws RemoteException;
    void setInactivityAlarmOperation(int type, int activity, long delay, SMARTPendingIntent operation,
            String tag, String packageName) throws RemoteException;
    void setAlarmOperationPriority(SMARTPendingIntent operation, int priority) throws RemoteException;
    void cancelAlarmOperation(SMARTPendingIntent operation) throws RemoteException;
    long getAlarmScheduledTime(SMARTPendingIntent operation) throws RemoteException;

    void onBeforeSleep(int reason) throws RemoteException;
    void triggerUserActivity(int mask) throws RemoteException;
    void subscribeUserActivity(int flags, ISMARTAlarmListener listener) throws RemoteException;
    void unsubscribeUserActivity(ISMARTAlarmListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTAMX0UpdateService {
        private static final String DESCRIPTOR = "android.os.ISMARTAMX0UpdateService";

        /** Wire codes, in declaration order; a new method takes the next free code. */
        static final int TRANSACTION_sendPendingUpdate             = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendPendingUserUpdate         = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sendUpdateCompleted           = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_sendUpdateProceed             = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_sendBsqFirmwareUpdate         = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_isBootUpdatesCompleted        = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setAutoSendBootUpdatesOnCrash = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_sendBootUpdatesCompleted      = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isUpdatePowerState            = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_acquireWakeLock               = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_releaseWakeLock               = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_isWakeLockHeld                = FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setWakeLockChangeAlarm        = FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_cancelWakeLockChangeAlarm     = FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setAlarmListener              = FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_setInactivityAlarmListener    = FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_setAlarmListenerPriority      = FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_cancelAlarmListener           = FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_setAlarmOperation             = FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_setInactivityAlarmOperation   = FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_setAlarmOperationPriority     = FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_cancelAlarmOperation          = FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_getAlarmScheduledTime         = FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_onBeforeSleep                 = FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_triggerUserActivity           = FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_subscribeUserActivity         = FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_unsubscribeUserActivity       = FIRST_CALL_TRANSACTION + 26;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a binder in this process the Stub itself, any other binder a Proxy.
         */
        public static ISMARTAMX0UpdateService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ISMARTAMX0UpdateService)
                return (ISMARTAMX0UpdateService) iface;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static ISMARTAlarmListener readListener(Parcel data) {
            return ISMARTAlarmListener.Stub.asInterface(data.readStrongBinder());
        }

        private static SMARTPendingIntent readOperation(Parcel data) {
            return data.readTypedObject(SMARTPendingIntent.CREATOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_sendPendingUpdate || code > TRANSACTION_unsubscribeUserActivity) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Arguments are read in the order the Proxy writes them (Java evaluates left to
            // right). Booleans go back as int 1 or 0, after writeNoException.
            boolean result = false;
            switch (code) {
                case TRANSACTION_sendPendingUpdate: result = sendPendingUpdate(); break;
                case TRANSACTION_sendPendingUserUpdate: result = sendPendingUserUpdate(); break;
                case TRANSACTION_sendUpdateCompleted: result = sendUpdateCompleted(data.readInt() != 0); break;
                case TRANSACTION_sendUpdateProceed: result = sendUpdateProceed(data.readInt() != 0); break;
                case TRANSACTION_sendBsqFirmwareUpdate: result = sendBsqFirmwareUpdate(data.readString()); break;
                case TRANSACTION_isBootUpdatesCompleted: result = isBootUpdatesCompleted(); break;
                case TRANSACTION_setAutoSendBootUpdatesOnCrash:
                    setAutoSendBootUpdatesOnCrash(data.readStrongBinder(), data.readInt() != 0);
                    break;
                case TRANSACTION_sendBootUpdatesCompleted: sendBootUpdatesCompleted(data.readStrongBinder()); break;
                case TRANSACTION_isUpdatePowerState: result = isUpdatePowerState(); break;
                case TRANSACTION_acquireWakeLock:
                    acquireWakeLock(data.readStrongBinder(), data.readInt(), data.readString(), data.readString());
                    break;
                case TRANSACTION_releaseWakeLock: releaseWakeLock(data.readStrongBinder()); break;
                case TRANSACTION_isWakeLockHeld: result = isWakeLockHeld(data.readInt()); break;
                case TRANSACTION_setWakeLockChangeAlarm: setWakeLockChangeAlarm(data.readInt(), readListener(data)); break;
                case TRANSACTION_cancelWakeLockChangeAlarm: cancelWakeLockChangeAlarm(readListener(data)); break;
                case TRANSACTION_setAlarmListener:
                    setAlarmListener(data.readInt(), data.readLong(), readListener(data), data.readString(),
                            data.readString());
                    break;
                case TRANSACTION_setInactivityAlarmListener:
                    setInactivityAlarmListener(data.readInt(), data.readInt(), data.readLong(), readListener(data),
                            data.readString(), data.readString());
                    break;
                case TRANSACTION_setAlarmListenerPriority: setAlarmListenerPriority(readListener(data), data.readInt()); break;
                case TRANSACTION_cancelAlarmListener: cancelAlarmListener(readListener(data)); break;
                case TRANSACTION_setAlarmOperation:
                    setAlarmOperation(data.readInt(), data.readLong(), readOperation(data), data.readString(),
                            data.readString());
                    break;
                case TRANSACTION_setInactivityAlarmOperation:
                    setInactivityAlarmOperation(data.readInt(), data.readInt(), data.readLong(), readOperation(data),
                            data.readString(), data.readString());
                    break;
                case TRANSACTION_setAlarmOperationPriority: setAlarmOperationPriority(readOperation(data), data.readInt()); break;
                case TRANSACTION_cancelAlarmOperation: cancelAlarmOperation(readOperation(data)); break;
                case TRANSACTION_getAlarmScheduledTime:
                    long time = getAlarmScheduledTime(readOperation(data));
                    reply.writeNoException();
                    reply.writeLong(time);
                    return true;
                case TRANSACTION_onBeforeSleep: onBeforeSleep(data.readInt()); break;
                case TRANSACTION_triggerUserActivity: triggerUserActivity(data.readInt()); break;
                case TRANSACTION_subscribeUserActivity: subscribeUserActivity(data.readInt(), readListener(data)); break;
                case TRANSACTION_unsubscribeUserActivity: unsubscribeUserActivity(readListener(data)); break;
            }
            reply.writeNoException();
            // Void calls also send this int; their Proxy side never reads it.
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        private static class Proxy implements ISMARTAMX0UpdateService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static Parcel start(IBinder binder) {
                Parcel data = start();
                data.writeStrongBinder(binder);
                return data;
            }

            private static Parcel start(ISMARTAlarmListener listener) {
                return start(listener != null ? listener.asBinder() : null);
            }

            private static Parcel start(SMARTPendingIntent operation) {
                Parcel data = start();
                data.writeTypedObject(operation, 0);
                return data;
            }

            private static Parcel start(int value) {
                Parcel data = start();
                data.writeInt(value);
                return data;
            }

            /**
             * Sends the call, rethrows the remote exception and returns the first result word
             * (int, or long for getAlarmScheduledTime). Both Parcels are recycled here.
             */
            private long call(int code, Parcel data, boolean longResult) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return longResult ? reply.readLong() : reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private boolean callBoolean(int code, Parcel data) throws RemoteException {
                return call(code, data, false) != 0;
            }

            @Override
            public boolean sendPendingUpdate() throws RemoteException {
                return callBoolean(TRANSACTION_sendPendingUpdate, start());
            }

            @Override
            public boolean sendPendingUserUpdate() throws RemoteException {
                return callBoolean(TRANSACTION_sendPendingUserUpdate, start());
            }

            @Override
            public boolean sendUpdateCompleted(boolean immediate) throws RemoteException {
                return callBoolean(TRANSACTION_sendUpdateCompleted, start(immediate ? 1 : 0));
            }

            @Override
            public boolean sendUpdateProceed(boolean immediate) throws RemoteException {
                return callBoolean(TRANSACTION_sendUpdateProceed, start(immediate ? 1 : 0));
            }

            @Override
            public boolean sendBsqFirmwareUpdate(String path) throws RemoteException {
                Parcel data = start();
                data.writeString(path);
                return callBoolean(TRANSACTION_sendBsqFirmwareUpdate, data);
            }

            @Override
            public boolean isBootUpdatesCompleted() throws RemoteException {
                return callBoolean(TRANSACTION_isBootUpdatesCompleted, start());
            }

            @Override
            public void setAutoSendBootUpdatesOnCrash(IBinder client, boolean enabled) throws RemoteException {
                Parcel data = start(client);
                data.writeInt(enabled ? 1 : 0);
                call(TRANSACTION_setAutoSendBootUpdatesOnCrash, data, false);
            }

            @Override
            public void sendBootUpdatesCompleted(IBinder client) throws RemoteException {
                call(TRANSACTION_sendBootUpdatesCompleted, start(client), false);
            }

            @Override
            public boolean isUpdatePowerState() throws RemoteException {
                return callBoolean(TRANSACTION_isUpdatePowerState, start());
            }

            @Override
            public void acquireWakeLock(IBinder token, int flags, String tag, String packageName)
                    throws RemoteException {
                Parcel data = start(token);
                data.writeInt(flags);
                data.writeString(tag);
                data.writeString(packageName);
                call(TRANSACTION_acquireWakeLock, data, false);
            }

            @Override
            public void releaseWakeLock(IBinder token) throws RemoteException {
                call(TRANSACTION_releaseWakeLock, start(token), false);
            }

            @Override
            public boolean isWakeLockHeld(int flags) throws RemoteException {
                return callBoolean(TRANSACTION_isWakeLockHeld, start(flags));
            }

            @Override
            public void setWakeLockChangeAlarm(int flags, ISMARTAlarmListener listener) throws RemoteException {
                Parcel data = start(flags);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_setWakeLockChangeAlarm, data, false);
            }

            @Override
            public void cancelWakeLockChangeAlarm(ISMARTAlarmListener listener) throws RemoteException {
                call(TRANSACTION_cancelWakeLockChangeAlarm, start(listener), false);
            }

            @Override
            public void setAlarmListener(int type, long triggerTimeMillis, ISMARTAlarmListener listener,
                    String tag, String packageName) throws RemoteException {
                Parcel data = start(type);
                data.writeLong(triggerTimeMillis);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                data.writeString(tag);
                data.writeString(packageName);
                call(TRANSACTION_setAlarmListener, data, false);
            }

            @Override
            public void setInactivityAlarmListener(int type, int activity, long delay,
                    ISMARTAlarmListener listener, String tag, String packageName) throws RemoteException {
                Parcel data = start(type);
                data.writeInt(activity);
                data.writeLong(delay);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                data.writeString(tag);
                data.writeString(packageName);
                call(TRANSACTION_setInactivityAlarmListener, data, false);
            }

            @Override
            public void setAlarmListenerPriority(ISMARTAlarmListener listener, int priority)
                    throws RemoteException {
                Parcel data = start(listener);
                data.writeInt(priority);
                call(TRANSACTION_setAlarmListenerPriority, data, false);
            }

            @Override
            public void cancelAlarmListener(ISMARTAlarmListener listener) throws RemoteException {
                call(TRANSACTION_cancelAlarmListener, start(listener), false);
            }

            @Override
            public void setAlarmOperation(int type, long triggerTimeMillis, SMARTPendingIntent operation,
                    String tag, String packageName) throws RemoteException {
                Parcel data = start(type);
                data.writeLong(triggerTimeMillis);
                data.writeTypedObject(operation, 0);
                data.writeString(tag);
                data.writeString(packageName);
                call(TRANSACTION_setAlarmOperation, data, false);
            }

            @Override
            public void setInactivityAlarmOperation(int type, int activity, long delay,
                    SMARTPendingIntent operation, String tag, String packageName) throws RemoteException {
                Parcel data = start(type);
                data.writeInt(activity);
                data.writeLong(delay);
                data.writeTypedObject(operation, 0);
                data.writeString(tag);
                data.writeString(packageName);
                call(TRANSACTION_setInactivityAlarmOperation, data, false);
            }

            @Override
            public void setAlarmOperationPriority(SMARTPendingIntent operation, int priority)
                    throws RemoteException {
                Parcel data = start(operation);
                data.writeInt(priority);
                call(TRANSACTION_setAlarmOperationPriority, data, false);
            }

            @Override
            public void cancelAlarmOperation(SMARTPendingIntent operation) throws RemoteException {
                call(TRANSACTION_cancelAlarmOperation, start(operation), false);
            }

            @Override
            public long getAlarmScheduledTime(SMARTPendingIntent operation) throws RemoteException {
                return call(TRANSACTION_getAlarmScheduledTime, start(operation), true);
            }

            @Override
            public void onBeforeSleep(int reason) throws RemoteException {
                call(TRANSACTION_onBeforeSleep, start(reason), false);
            }

            @Override
            public void triggerUserActivity(int mask) throws RemoteException {
                call(TRANSACTION_triggerUserActivity, start(mask), false);
            }

            @Override
            public void subscribeUserActivity(int flags, ISMARTAlarmListener listener) throws RemoteException {
                Parcel data = start(flags);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_subscribeUserActivity, data, false);
            }

            @Override
            public void unsubscribeUserActivity(ISMARTAlarmListener listener) throws RemoteException {
                call(TRANSACTION_unsubscribeUserActivity, start(listener), false);
            }
        }
    }
}
