/*
 * Carries picture-quality requests across processes with Android Binder. On the service side, Stub
 * receives each transaction, checks the interface token, reads the arguments, calls the matching
 * abstract method and writes the result into the reply parcel. On the client side, Proxy packs the
 * token and arguments into a parcel, sends it to the remote binder and reads the result back. Both
 * sides must write and read the same fields in the same order for each transaction code. If the
 * remote side does not handle a code and a process-wide default implementation has been
 * registered, Proxy calls that implementation instead.
 */
package com.norletor.pq;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * ISmartPqService provides a simple access to the SMART Picture Quality system.
 * It can read the Picture Quality controls from the database and change control
 * settings.
 */
public interface ISmartPqService extends IInterface {

    /** Returns the available API version. */
    int getApiVersion() throws RemoteException;
    void addListener(ISmartPqListener listener) throws RemoteException;
    void removeListener(ISmartPqListener listener) throws RemoteException;

    /** Returns an instance of the SmartPq database. */
    PqDatabase getDatabase() throws RemoteException;
    /** Returns the list of all controls in the current database. */
    List<PqControlInfo> getControls() throws RemoteException;
    /** Gets the current value of the given control. */
    int getControlValue(int controlId) throws RemoteException;
    /** Sets the current value of the given control. */
    boolean setControlValue(int controlId, int value) throws RemoteException;
    /** Saves the current control settings. */
    void persist() throws RemoteException;
    /**
     * Its transaction code is FIRST_CALL_TRANSACTION + 11, the last one, even though it is
     * declared before isPresetActive; the codes follow the constants below, not the order of
     * declaration.
     */
    void performReset() throws RemoteException;
    /** Returns whether the given preset is active. */
    boolean isPresetActive(int presetId) throws RemoteException;
    /**
     * Returns true if the current preset's controls all have the preset value.
     */
    boolean areSettingsSane() throws RemoteException;
    /**
     * Returns true if any control settings were changed to get the current display
     * settings, and were then reset to the preset.
     */
    boolean sanitize() throws RemoteException;

    /**
     * Service-side base class. A concrete service extends it and implements the interface methods,
     * and onTransact routes each incoming call to them.
     */
    abstract class Stub extends Binder implements ISmartPqService {
        /**
         * Each Proxy call writes this string as its interface token, and each Stub case checks it
         * with enforceInterface, so a caller that sends any other token is rejected before
         * arguments are read.
         */
        private static final String DESCRIPTOR = "com.norletor.pq.ISmartPqService";

        /**
         * The Stub and the Proxy share these codes, so a client and a service built with different
         * numbering would call the wrong methods. For example, code FIRST_CALL_TRANSACTION + 5
         * reads one int and returns one int, whichever method it is routed to.
         */
        static final int TRANSACTION_getApiVersion      = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_addListener        = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_removeListener     = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getDatabase        = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getControls        = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getControlValue    = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setControlValue    = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_persist            = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isPresetActive     = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_areSettingsSane    = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_sanitize           = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_performReset       = FIRST_CALL_TRANSACTION + 11;

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface, called in the same
            // process, finds it through queryLocalInterface.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * With a null binder it returns null. With a binder owned by this process it returns the
         * local Stub, so calls run directly without parcels. In every other case it wraps the
         * binder in a new Proxy.
         */
        public static ISmartPqService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof ISmartPqService)
                return (ISmartPqService) iface;
            else
                return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every case reads its arguments in the order the Proxy wrote them. Each case writes
            // writeNoException before any result, because the Proxy calls readException before it
            // reads a value.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the standard descriptor query without checking a token, because this
                    // request carries no interface token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getApiVersion:
                    data.enforceInterface(DESCRIPTOR);
                    int apiVersion = getApiVersion();
                    reply.writeNoException();
                    reply.writeInt(apiVersion);
                    return true;
                case TRANSACTION_addListener:
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a strong binder and is turned back into an
                    // ISmartPqListener through that interface's own Stub.asInterface.
                    addListener(ISmartPqListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeListener:
                    data.enforceInterface(DESCRIPTOR);
                    removeListener(ISmartPqListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getDatabase:
                    data.enforceInterface(DESCRIPTOR);
                    PqDatabase database = getDatabase();
                    reply.writeNoException();
                    // A nullable object is sent as a flag followed by its contents. A 1 is
                    // followed by the database fields and a 0 stands for null, and the Proxy reads
                    // the same flag before it decides whether to unparcel anything.
                    if (database != null) {
                        reply.writeInt(1);
                        // The flag value 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which
                        // marks the object as a return value.
                        database.writeToParcel(reply, 1);
                    } else
                        reply.writeInt(0);
                    return true;
                case TRANSACTION_getControls:
                    data.enforceInterface(DESCRIPTOR);
                    List<PqControlInfo> controls = getControls();
                    reply.writeNoException();
                    // writeTypedList writes the element count and then each element, or -1 for a
                    // null list, which createTypedArrayList on the Proxy side turns back into
                    // null.
                    reply.writeTypedList(controls);
                    return true;
                case TRANSACTION_getControlValue:
                    data.enforceInterface(DESCRIPTOR);
                    int value = getControlValue(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(value);
                    return true;
                case TRANSACTION_setControlValue:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments from left to right, so the first readInt is the
                    // control id and the second is the value, matching the Proxy, which writes
                    // controlId and then value.
                    boolean changed = setControlValue(data.readInt(), data.readInt());
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false, and the Proxy treats
                    // any nonzero int as true.
                    reply.writeInt(changed ? 1 : 0);
                    return true;
                case TRANSACTION_persist:
                    data.enforceInterface(DESCRIPTOR);
                    persist();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isPresetActive:
                    data.enforceInterface(DESCRIPTOR);
                    boolean presetActive = isPresetActive(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(presetActive ? 1 : 0);
                    return true;
                case TRANSACTION_areSettingsSane:
                    data.enforceInterface(DESCRIPTOR);
                    boolean sane = areSettingsSane();
                    reply.writeNoException();
                    reply.writeInt(sane ? 1 : 0);
                    return true;
                case TRANSACTION_sanitize:
                    data.enforceInterface(DESCRIPTOR);
                    boolean sanitized = sanitize();
                    reply.writeNoException();
                    reply.writeInt(sanitized ? 1 : 0);
                    return true;
                case TRANSACTION_performReset:
                    data.enforceInterface(DESCRIPTOR);
                    performReset();
                    reply.writeNoException();
                    return true;
            }
            // Codes not matched above go to Binder.onTransact, which handles the standard system
            // codes and returns false for the rest. The calling Proxy sees that false from
            // transact.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation for a binder in another process. Each method obtains a
         * request parcel and a reply parcel, sends the request synchronously with flags 0 and
         * recycles both parcels afterwards.
         */
        private static class Proxy implements ISmartPqService {
            /**
             * This field is static, so one default implementation is shared by every Proxy in the
             * process. It is set only through Stub.setDefaultImpl.
             */
            public static ISmartPqService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getApiVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote side did not handle the code. Only in
                    // that case, and only if a default implementation is registered, the call goes
                    // to the default. Otherwise the reply is read, and readException throws any
                    // exception the service wrote.
                    if (mRemote.transact(Stub.TRANSACTION_getApiVersion, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    } else
                        return getDefaultImpl().getApiVersion();
                } finally {
                    // These recycle calls run in finally, so both parcels go back to the pool even
                    // when readException or the default implementation throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addListener(ISmartPqListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, not as an error, and the service
                    // side receives whatever asInterface makes of that null.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (mRemote.transact(Stub.TRANSACTION_addListener, data, reply, 0) || getDefaultImpl() == null)
                        reply.readException();
                    else
                        getDefaultImpl().addListener(listener);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeListener(ISmartPqListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (mRemote.transact(Stub.TRANSACTION_removeListener, data, reply, 0) || getDefaultImpl() == null)
                        reply.readException();
                    else
                        getDefaultImpl().removeListener(listener);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public PqDatabase getDatabase() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(Stub.TRANSACTION_getDatabase, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        // This reads the flag written by the Stub's getDatabase case. A 0 yields
                        // null without touching the rest of the reply, and any other value
                        // rebuilds the object with PqDatabase.CREATOR.
                        return reply.readInt() != 0 ? PqDatabase.CREATOR.createFromParcel(reply) : null;
                    } else
                        return getDefaultImpl().getDatabase();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<PqControlInfo> getControls() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(Stub.TRANSACTION_getControls, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        // createTypedArrayList returns null when the Stub wrote a null list, so
                        // callers can receive null as well as an empty list.
                        return reply.createTypedArrayList(PqControlInfo.CREATOR);
                    } else
                        return getDefaultImpl().getControls();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getControlValue(int controlId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(controlId);
                    if (mRemote.transact(Stub.TRANSACTION_getControlValue, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    } else
                        return getDefaultImpl().getControlValue(controlId);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setControlValue(int controlId, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The control id is written before the value, which is the order the Stub's
                    // two readInt calls expect.
                    data.writeInt(controlId);
                    data.writeInt(value);
                    if (mRemote.transact(Stub.TRANSACTION_setControlValue, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt() != 0;
                    } else
                        return getDefaultImpl().setControlValue(controlId, value);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void persist() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(Stub.TRANSACTION_persist, data, reply, 0) || getDefaultImpl() == null)
                        reply.readException();
                    else
                        getDefaultImpl().persist();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPresetActive(int presetId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The preset id is the only argument, read by the Stub with a single readInt.
                    data.writeInt(presetId);
                    if (mRemote.transact(Stub.TRANSACTION_isPresetActive, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt() != 0;
                    } else
                        return getDefaultImpl().isPresetActive(presetId);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean areSettingsSane() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(Stub.TRANSACTION_areSettingsSane, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt() != 0;
                    } else
                        return getDefaultImpl().areSettingsSane();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean sanitize() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(Stub.TRANSACTION_sanitize, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt() != 0;
                    } else
                        return getDefaultImpl().sanitize();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void performReset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // This method sends no arguments and reads no result; the reply carries only
                    // the exception header.
                    if (mRemote.transact(Stub.TRANSACTION_performReset, data, reply, 0) || getDefaultImpl() == null)
                        reply.readException();
                    else
                        getDefaultImpl().performReset();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * The first call with a non-null impl stores it and returns true. A call with null made
         * before any impl is stored returns false and changes nothing. Any call made after an impl
         * is stored throws IllegalStateException, even with null, so the default can be set only
         * once per process.
         */
        public static boolean setDefaultImpl(ISmartPqService impl) {
            if (Proxy.sDefaultImpl == null) {
                if (impl != null) {
                    Proxy.sDefaultImpl = impl;
                    return true;
                }
            } else
                throw new IllegalStateException("setDefaultImpl() called twice");
            return false;
        }

        /**
         * Returns null until setDefaultImpl has stored an implementation, and in that case each
         * Proxy fallback reads the reply as usual.
         */
        public static ISmartPqService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Implementation that does nothing. Every getter returns 0, false or null, and the void
     * methods are empty, so it can be passed to Stub.setDefaultImpl to give calls a harmless
     * answer when the remote side does not handle them.
     */
    class Default implements ISmartPqService {
        @Override
        public int getApiVersion() throws RemoteException {
            return 0;
        }

        @Override
        public void addListener(ISmartPqListener listener) throws RemoteException {

        }

        @Override
        public void removeListener(ISmartPqListener listener) throws RemoteException {

        }

        @Override
        public PqDatabase getDatabase() throws RemoteException {
            return null;
        }

        @Override
        public List<PqControlInfo> getControls() throws RemoteException {
            // Returns null rather than an empty list, so callers that fall back to this class must
            // handle a null list.
            return null;
        }

        @Override
        public int getControlValue(int controlId) throws RemoteException {
            return 0;
        }

        @Override
        public boolean setControlValue(int controlId, int value) throws RemoteException {
            return false;
        }

        @Override
        public void persist() throws RemoteException {

        }

        @Override
        public boolean isPresetActive(int presetId) throws RemoteException {
            return false;
        }

        @Override
        public boolean areSettingsSane() throws RemoteException {
            return false;
        }

        @Override
        public boolean sanitize() throws RemoteException {
            return false;
        }

        @Override
        public void performReset() throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            // Returns null because this object is not backed by any binder, so it cannot be sent
            // to another process.
            return null;
        }
    }
}
