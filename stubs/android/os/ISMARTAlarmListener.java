package android.os;

/**
 * Board platform API (part of the board's system image, not of this project): the callback the
 * update service calls when an alarm fires, user activity matches a subscription or a wake lock
 * changes. The call is one-way, so the service never blocks on the listener.
 */
public interface ISMARTAlarmListener extends IInterface {

    void onAlarm() throws RemoteException;

    abstract class Stub extends Binder implements ISMARTAlarmListener {
        private static final String DESCRIPTOR = "android.os.ISMARTAlarmListener";

        static final int TRANSACTION_onAlarm = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a binder in this process the Stub itself, any other binder a Proxy.
         */
        public static ISMARTAlarmListener asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ISMARTAlarmListener)
                return (ISMARTAlarmListener) iface;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onAlarm:
                    data.enforceInterface(DESCRIPTOR);
                    onAlarm();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISMARTAlarmListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onAlarm() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onAlarm, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
