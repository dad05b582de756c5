/*
 * Declares the no-touch-region calls of the input filter service, with a Stub that unpacks each
 * transaction and a Proxy that packs it. Handles and regions travel as typed objects, so a null
 * handle returned by addNoTouchRegion reaches the caller as null.
 */
package android.os;

import com.norletor.commonframework.input.NoTouchRegion;
import com.norletor.commonframework.input.NoTouchRegionHandle;

/**
 * Board platform API (part of the board's system image, not of this project): the input filter
 * system service ("SMARTInputFilter") that drops touches inside registered no-touch regions.
 */
public interface ISMARTInputFilter extends IInterface {

    /** How many more regions can be registered. */
    int getAvailableNoTouchRegions() throws RemoteException;
    /** Registers an empty region for the window; null when no region is free. */
    NoTouchRegionHandle addNoTouchRegion(IBinder windowToken, String packageName) throws RemoteException;
    void updateNoTouchRegion(NoTouchRegionHandle handle, NoTouchRegion region) throws RemoteException;
    void removeNoTouchRegion(NoTouchRegionHandle handle) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTInputFilter {
        private static final String DESCRIPTOR = "android.os.ISMARTInputFilter";

        static final int TRANSACTION_getAvailableNoTouchRegions = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_addNoTouchRegion           = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_updateNoTouchRegion        = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_removeNoTouchRegion        = FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a binder in this process the Stub itself, any other binder a Proxy.
         */
        public static ISMARTInputFilter asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ISMARTInputFilter)
                return (ISMARTInputFilter) iface;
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
                case TRANSACTION_getAvailableNoTouchRegions:
                    data.enforceInterface(DESCRIPTOR);
                    int available = getAvailableNoTouchRegions();
                    reply.writeNoException();
                    reply.writeInt(available);
                    return true;
                case TRANSACTION_addNoTouchRegion:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the Proxy writes them.
                    NoTouchRegionHandle handle = addNoTouchRegion(data.readStrongBinder(), data.readString());
                    reply.writeNoException();
                    reply.writeTypedObject(handle, 0);
                    return true;
                case TRANSACTION_updateNoTouchRegion:
                    data.enforceInterface(DESCRIPTOR);
                    updateNoTouchRegion(data.readTypedObject(NoTouchRegionHandle.CREATOR),
                            data.readTypedObject(NoTouchRegion.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeNoTouchRegion:
                    data.enforceInterface(DESCRIPTOR);
                    removeNoTouchRegion(data.readTypedObject(NoTouchRegionHandle.CREATOR));
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISMARTInputFilter {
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

            /**
             * Sends the call and rethrows the remote exception; the caller reads the result from
             * the returned reply and recycles it. data is recycled here.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int getAvailableNoTouchRegions() throws RemoteException {
                Parcel reply = call(TRANSACTION_getAvailableNoTouchRegions, start());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public NoTouchRegionHandle addNoTouchRegion(IBinder windowToken, String packageName)
                    throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(windowToken);
                data.writeString(packageName);
                Parcel reply = call(TRANSACTION_addNoTouchRegion, data);
                try {
                    return reply.readTypedObject(NoTouchRegionHandle.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void updateNoTouchRegion(NoTouchRegionHandle handle, NoTouchRegion region)
                    throws RemoteException {
                Parcel data = start();
                data.writeTypedObject(handle, 0);
                data.writeTypedObject(region, 0);
                call(TRANSACTION_updateNoTouchRegion, data).recycle();
            }

            @Override
            public void removeNoTouchRegion(NoTouchRegionHandle handle) throws RemoteException {
                Parcel data = start();
                data.writeTypedObject(handle, 0);
                call(TRANSACTION_removeNoTouchRegion, data).recycle();
            }
        }
    }
}
