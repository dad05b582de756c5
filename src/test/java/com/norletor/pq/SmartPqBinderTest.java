/*
 * Runs the ISmartPqService and ISmartPqListener interfaces through the generated Stub and Proxy
 * pair, across a simulated process boundary. remote wraps a Binder so that asInterface finds no
 * local object and builds a Proxy. Every call is then written to a Parcel, passed to the real
 * Stub's transact, and its reply read back. The first test drives a SmartPqService over the test
 * database and records callbacks from a listener that is itself proxied. The second uses a Stub
 * whose object and list results are null to check how those cross the boundary.
 */
package com.norletor.pq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.norletor.pq.service.SmartPqService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both interfaces through a real Proxy: the calls go through Parcels to the Stub's onTransact. */
@RunWith(RobolectricTestRunner.class)
public class SmartPqBinderTest {
    /** A binder of another process: no local interface, transactions handed to the target. */
    static IBinder remote(Binder target) {
        // An anonymous Binder has no attached interface, so queryLocalInterface gives null and
        // Stub.asInterface returns a Proxy.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Passes each transaction on unchanged; the target's onTransact reads data and
                // fills reply.
                return target.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void serviceCallsMarshalThroughProxy() throws RemoteException {
        final SmartPqService service = new SmartPqService(PqDatabase.createTestDatabase());
        final ISmartPqService proxy = ISmartPqService.Stub.asInterface(remote(service));
        // Given the Stub itself, asInterface returns it directly; only through remote does it
        // build a separate Proxy.
        assertSame(service, ISmartPqService.Stub.asInterface(service));
        assertNotSame(service, proxy);

        final List<String> heard = new ArrayList<>();
        final ISmartPqListener.Stub listener = new ISmartPqListener.Stub() {
            @Override
            public void onControlValueChange(int controlId, int value) {
                heard.add(controlId + "=" + value);
            }

            @Override
            public void onSettingsReset() {
                heard.add("reset");
            }
        };
        // The listener is proxied too, so the service's callbacks also cross Parcels.
        final ISmartPqListener listenerProxy = ISmartPqListener.Stub.asInterface(remote(listener));
        proxy.addListener(listenerProxy);

        // The API version, 2, arrives through the reply Parcel.
        assertEquals(2, proxy.getApiVersion());
        assertEquals(PqDatabase.createTestDatabase().getControls().size(), proxy.getControls().size());
        assertTrue(proxy.setControlValue(PqControl.CONTRAST.index(), 300));
        assertEquals(300, proxy.getControlValue(PqControl.CONTRAST.index()));
        // Contrast 300 leaves the settings not sane and preset 3 inactive; sanitize then reports
        // true.
        assertFalse(proxy.areSettingsSane());
        assertFalse(proxy.isPresetActive(3));
        assertTrue(proxy.sanitize());
        assertEquals(service.getDatabase(), proxy.getDatabase());
        proxy.persist();
        proxy.performReset();
        // Three callbacks in order: the change to 300, a later change back to 256, then the reset.
        assertEquals("[3=300, 3=256, reset]", heard.toString());
        proxy.removeListener(listenerProxy);
        // Once the listener is removed, this change is not heard, so the count stays at 3.
        proxy.setControlValue(PqControl.CONTRAST.index(), 1);
        assertEquals(3, heard.size());
    }

    @Test
    public void nullDatabaseAndListSurviveTheTrip() throws RemoteException {
        // Every method is trivial here; only the two null returns matter.
        final ISmartPqService proxy = ISmartPqService.Stub.asInterface(remote(new ISmartPqService.Stub() {
            @Override public int getApiVersion() { return 2; }
            @Override public void addListener(ISmartPqListener l) {}
            @Override public void removeListener(ISmartPqListener l) {}
            @Override public PqDatabase getDatabase() { return null; }
            @Override public List<PqControlInfo> getControls() { return null; }
            @Override public int getControlValue(int id) { return 0; }
            @Override public boolean setControlValue(int id, int v) { return false; }
            @Override public void persist() {}
            @Override public void performReset() {}
            @Override public boolean isPresetActive(int id) { return false; }
            @Override public boolean areSettingsSane() { return false; }
            @Override public boolean sanitize() { return false; }
        }));
        // A null database and a null list are written and read back as null, not as empty values.
        assertNull(proxy.getDatabase());
        assertNull(proxy.getControls());
    }
}
