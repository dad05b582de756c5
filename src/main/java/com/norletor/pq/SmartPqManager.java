/*
 * Client-side handle to the PQ service. open() binds to it; on connection the service's API
 * version is checked, a change listener is registered and the service database is fetched before
 * the service is published. Control reads and writes go through that database, or a shared test
 * database while none is held, so they work before connecting. Any RemoteException drops the
 * service and its database through clearServiceAfterRemoteException. Remote change and reset
 * callbacks are reposted to a Handler so listeners run on the constructing thread.
 */
package com.norletor.pq;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

public class SmartPqManager implements AutoCloseable {
    public static final int API_VERSION = 2;
    /**
     * Built once per class; getDatabase returns it whenever no service database is held.
     */
    private static final PqDatabase TEST_DATABASE = PqDatabase.createTestDatabase();

    /**
     * status() returns these; STATUS_OPENED is -1, so compare against the constants rather than by
     * order.
     */
    public static final int STATUS_CLOSED = 0;
    public static final int STATUS_OPENING = 1;
    public static final int STATUS_OPENED = -1;

    public interface OnStatusChangeListener {
        void onSmartPqServiceOpened(SmartPqManager pqManager);
        void onSmartPqServiceOpenFailed(SmartPqManager pqManager, Exception exc);
        void onSmartPqServiceClosed(SmartPqManager pqManager, Exception exc);
    }

    /**
     * No-op adapter, so a caller overrides only the callbacks it needs.
     */
    public static class StatusChangedListener implements OnStatusChangeListener {
        public void onSmartPqServiceOpened(SmartPqManager pqManager) {}
        public void onSmartPqServiceOpenFailed(SmartPqManager pqManager, Exception exc) {}
        public void onSmartPqServiceClosed(SmartPqManager pqManager, Exception exc) {}
    }

    public interface OnControlValueChangeListener {
        void onControlValueChange(PqControl control, int value);
    }

    public interface OnSettingsResetListener {
        void onSettingsReset();
    }

    private static final String TAG = "SmartPqManager";

    private Context mContext;
    private PqDatabase mDb;
    private final Handler mHandler;
    private final OnStatusChangeListener mStatusListener;
    /**
     * Copy-on-write sets let the handler thread iterate while other threads add or remove
     * listeners; adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<OnControlValueChangeListener> mValueChangeListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<OnSettingsResetListener> mResetListeners = new CopyOnWriteArraySet<>();

    private class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Callbacks for a connection that close() or a later open() has replaced are ignored.
            if (mConnection.get() != this)
                return;

            final ISmartPqService service_ = ISmartPqService.Stub.asInterface(service);
            try {
                final int serviceVersion = service_.getApiVersion();
                // On a version mismatch mService stays null while mConnection is still set, so
                // status() keeps reporting STATUS_OPENING.
                if (serviceVersion != SmartPqManager.API_VERSION) {
                    final String errmsg = String.format(Locale.ROOT,
                            "Wrong service version: expected: %d, got: %d",
                            SmartPqManager.API_VERSION, serviceVersion);
                    Log.e(TAG, errmsg);
                    if (mStatusListener != null) {
                        mStatusListener.onSmartPqServiceOpenFailed(SmartPqManager.this,
                                new UnsupportedOperationException(errmsg));
                    }
                    return;
                }

                // Registration and the database fetch come before mService is set, so a caller
                // that sees the service also sees mDb.
                service_.addListener(mListener);
                mDb = service_.getDatabase();
            } catch (RemoteException exc) {
                Log.e(TAG, "Exception thrown while querying SMART PQ Service version", exc);
                if (mStatusListener != null) {
                    mStatusListener.onSmartPqServiceOpenFailed(SmartPqManager.this, exc);
                }
                return;
            }
            mService.set(service_);
            Log.i(TAG, "Successfully connected to SMART PQ Service ");

            if (mStatusListener != null) {
                mStatusListener.onSmartPqServiceOpened(SmartPqManager.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mConnection.get() != this)
                return;

            // Only the service is dropped. mConnection stays set, so status() reports
            // STATUS_OPENING, and mDb keeps its last value.
            mService.set(null);
            Log.i(TAG, "Disconnected from SMART PQ Service");

            if (mStatusListener != null) {
                mStatusListener.onSmartPqServiceClosed(SmartPqManager.this, null);
            }
        }
    }

    private final ISmartPqListener mListener = new ISmartPqListener.Stub() {
        @Override
        public void onControlValueChange(int ctrlIndex, int value) {
            // withIndex can yield null for an unknown index; the dispatcher then notifies no one.
            final PqControl control = PqControl.withIndex(ctrlIndex);

            if (mDb != null) {
                final PqControlInfo info = mDb.getControl(control);
                if (info != null) {
                    info.setValue(value);
                }
            }

            mHandler.post(new ControlValueChangeDispatcher(control, value));
        }

        @Override
        public void onSettingsReset() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnSettingsResetListener listener : mResetListeners)
                        listener.onSettingsReset();
                }
            });
        }
    };

    /**
     * A non-null mService means connected and version-checked; a non-null mConnection means a
     * binding exists, connected or pending. status() is derived from the two.
     */
    private final AtomicReference<ISmartPqService> mService = new AtomicReference<>();
    private final AtomicReference<MyServiceConnection> mConnection = new AtomicReference<>();

    public SmartPqManager(Context context, OnStatusChangeListener statusListener) {
        mContext = context;
        // new Handler() binds to the constructing thread's Looper, so the constructor needs a
        // thread with a Looper and callbacks arrive on that thread.
        mHandler = new Handler();
        mStatusListener = statusListener;
    }

    public SmartPqManager(Context context) {
        this(context, null);
    }

    /**
     * Returns true without rebinding when already connected or when a bind is pending. Flags 0 do
     * not create the service, so onServiceConnected arrives only once it runs. If bindService
     * fails, the pending connection is cleared and the failure is reported.
     */
    public synchronized boolean open() {
        if (getService() != null)
            return true;
        if (mConnection.get() != null)
            return true;

        final MyServiceConnection conn = new MyServiceConnection();
        mConnection.set(conn);
        final Intent intent = new Intent();
        intent.setComponent(PqService.SERVICE_COMPONENT_NAME);
        final boolean result = mContext.bindService(intent, conn, 0);
        if (!result) {
            mConnection.set(null);
            if (mStatusListener != null) {
                mStatusListener.onSmartPqServiceOpenFailed(this, new RuntimeException(
                        "bindService failed for " + PqService.SERVICE_COMPONENT_NAME));
            }
        }
        return result;
    }

    public int status() {
        if (mService.get() != null)
            return STATUS_OPENED;
        else if (mConnection.get() != null)
            return STATUS_OPENING;
        else
            return STATUS_CLOSED;
    }

    @Override
    public void close() {
        final ISmartPqService service = mService.get();
        if (service != null) {
            try {
                service.removeListener(mListener);
            } catch (Exception exc) {
                // Ignore
            }
        }
        // getAndSet(null) lets only one caller unbind a given connection, and it also makes that
        // connection's later callbacks ignored.
        final MyServiceConnection conn = mConnection.getAndSet(null);
        if (conn != null)
            mContext.unbindService(conn);
        // Clears the service and database and reports a close with a null exception, even if the
        // service never connected.
        clearServiceAfterRemoteException(null);
        mContext = null;
    }

    /**
     * Synchronized on the manager, the same lock that open() and getDatabase() hold.
     */
    private synchronized ISmartPqService getService() {
        return mService.get();
    }

    /**
     * Drops the service and its database so calls fall back to TEST_DATABASE; the binding in
     * mConnection is kept.
     */
    void clearServiceAfterRemoteException(RemoteException exc) {
        mService.set(null);
        mDb = null;
        if (mStatusListener != null) {
            mStatusListener.onSmartPqServiceClosed(this, exc);
        }
    }

    /**
     * Falls back to this class's own API_VERSION when disconnected or when the remote call fails.
     */
    public int getApiVersion() {
        ISmartPqService service = getService();
        if (service != null) {
            try {
                return service.getApiVersion();
            } catch (RemoteException exc) {
                clearServiceAfterRemoteException(exc);
                return API_VERSION;
            }
        }
        return API_VERSION;
    }

    public synchronized PqDatabase getDatabase() {
        getService();
        // Without a service database this returns the shared TEST_DATABASE, so edits made then go
        // to that shared copy.
        return mDb != null ? mDb : TEST_DATABASE;
    }

    public List<PqControlInfo> getControls() {
        return getDatabase().getControls();
    }

    public int getControlValue(PqControl control) {
        // Reads the locally cached value without a remote call.
        return getDatabase().getControl(control).getValue();
    }

    /**
     * The local cache is updated first, so the value holds even without a service. When connected,
     * the service's answer is returned. Otherwise, or after a remote failure, the result is
     * whether the value changed: original 5 set to 7 gives true, and 5 set to 5 gives false.
     */
    public boolean setControlValue(PqControl control, int value) {
        final PqControlInfo info = getDatabase().getControl(control);
        int originalValue = info.getValue();
        info.setValue(value);

        final ISmartPqService service = getService();
        if (service != null) {
            try {
                return service.setControlValue(control.index(), value);
            } catch (RemoteException exc) {
                clearServiceAfterRemoteException(exc);
            }
        }
        return originalValue != value;
    }

    public void addListener(OnControlValueChangeListener listener) {
        mValueChangeListeners.add(listener);
    }

    public void addListener(OnSettingsResetListener listener) {
        mResetListeners.add(listener);
    }

    public void removeListener(OnControlValueChangeListener listener) {
        mValueChangeListeners.remove(listener);
    }

    public void removeListener(OnSettingsResetListener listener) {
        mResetListeners.remove(listener);
    }

    public void persist() {
        final ISmartPqService service = getService();
        if (service != null) {
            try {
                service.persist();
            } catch (RemoteException exc) {
                clearServiceAfterRemoteException(exc);
            }
        }
    }

    /**
     * This and the remote queries below return false when not connected or when the call fails; a
     * RemoteException also drops the service.
     */
    public boolean isPresetActive(int index) {
        final ISmartPqService service = getService();
        if (service != null) {
            try {
                return service.isPresetActive(index);
            } catch (RemoteException exc) {
                clearServiceAfterRemoteException(exc);
            }
        }
        return false;
    }

    public boolean areSettingsSane() {
        final ISmartPqService service = getService();
        if (service != null) {
            try {
                return service.areSettingsSane();
            } catch (RemoteException exc) {
                clearServiceAfterRemoteException(exc);
            }
        }
        return false;
    }

    public boolean sanitize() {
        final ISmartPqService service = getService();
        if (service != null) {
            try {
                return service.sanitize();
            } catch (RemoteException exc) {
                clearServiceAfterRemoteException(exc);
            }
        }
        return false;
    }

    public void performReset() {
        final ISmartPqService service = getService();
        if (service != null) {
            try {
                service.performReset();
            } catch (RemoteException exc) {
                clearServiceAfterRemoteException(exc);
            }
        }
    }

    class ControlValueChangeDispatcher implements Runnable {
        final PqControl control;
        final int value;

        ControlValueChangeDispatcher(PqControl ctrl, int value) {
            this.control = ctrl;
            this.value = value;
        }

        @Override
        public void run() {
            // A null control from an unknown index is not dispatched.
            if (control != null) {
                for (OnControlValueChangeListener listener : mValueChangeListeners)
                    listener.onControlValueChange(control, value);
            }
        }
    }
}
