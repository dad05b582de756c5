/*
 * Defines a binder listener with two one-way callbacks: a control value change carrying a control
 * id and value, and a settings reset. Stub is the receiving side, unpacking incoming transactions
 * and calling the implementation, while Proxy is the sending side that writes the same arguments
 * in the same order into a Parcel. Both sides must agree on the descriptor and the transaction
 * codes. asInterface decides which side a caller gets, a process-wide default implementation
 * receives calls whose transact reports failure, and Default is a no-op implementation.
 */
package com.norletor.pq;

public interface ISmartPqListener extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements ISmartPqListener {
        private static final String DESCRIPTOR = "com.norletor.pq.ISmartPqListener";
        /**
         * Codes are positional from FIRST_CALL_TRANSACTION and must match on both sides, so
         * reordering or inserting methods changes the wire protocol.
         */
        static final int TRANSACTION_onControlValueChange = android.os.IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onSettingsReset = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Registering under DESCRIPTOR is what lets asInterface find this object through
         * queryLocalInterface in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder lives in this process
         * and implements the interface, and otherwise a Proxy that marshals calls across
         * processes.
         */
        public static ISmartPqListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISmartPqListener))) {
                return ((ISmartPqListener) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onControlValueChange: {
                    // Rejects a Parcel whose interface token does not match DESCRIPTOR; the ints
                    // are read in the order Proxy wrote them, controlId first, and no reply is
                    // written because senders use one-way calls.
                    data.enforceInterface(DESCRIPTOR);
                    int controlId;
                    controlId = data.readInt();
                    int value;
                    value = data.readInt();
                    this.onControlValueChange(controlId, value);
                    return true;
                }
                case TRANSACTION_onSettingsReset: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onSettingsReset();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ISmartPqListener {
            /**
             * Shared by every proxy in the process and set at most once through setDefaultImpl.
             */
            public static ISmartPqListener sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onControlValueChange(int controlId, int value) throws
                    android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controlId);
                    _data.writeInt(value);
                    // FLAG_ONEWAY with a null reply returns without waiting for the receiver, so
                    // exceptions thrown there never reach this caller; a false status hands the
                    // same call to the default implementation when one is set.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onControlValueChange, _data,
                            null, android.os.IBinder.FLAG_ONEWAY);
                    if ((!_status && (getDefaultImpl() != null))) {
                        getDefaultImpl().onControlValueChange(controlId, value);
                    }
                } finally {
                    // Recycled in finally so the pooled Parcel is returned even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onSettingsReset() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onSettingsReset, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                    if ((!_status && (getDefaultImpl() != null))) {
                        getDefaultImpl().onSettingsReset();
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * A non-null impl can be installed only once per process and a second call then throws;
         * passing null sets nothing and returns false, so a later call may still install one.
         */
        public static boolean setDefaultImpl(ISmartPqListener impl) {
            if ((Proxy.sDefaultImpl != null)) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ISmartPqListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    void onControlValueChange(int controlId, int value) throws android.os.RemoteException;
    void onSettingsReset() throws android.os.RemoteException;

    /**
     * Its asBinder returns null, so it cannot travel across processes; it can serve as the default
     * implementation, quietly absorbing failed calls.
     */
    class Default implements ISmartPqListener {
        @Override
        public void onControlValueChange(int controlId, int value) throws android.os.RemoteException {
        }

        @Override
        public void onSettingsReset() throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
