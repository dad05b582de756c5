/*
 * Tests drive SmartPqManager against a SmartPqService that PqBoard installs for binding. They
 * check its status moving from closed to opening to opened and back, and when it falls back to the
 * test database. Each test builds its manager through manager(), whose status callbacks and
 * control and reset listeners append strings to the shared events list, so the assertions compare
 * the order of callbacks. Binding completes only when the main looper runs, so idle() must follow
 * open(), preset changes and resets before their results are read.
 */
package com.norletor.pq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.RemoteException;

import com.norletor.pq.service.SmartPqService;
import com.norletor.pq.settings.PqBoard;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SmartPqManager bound to the PQ service stand-in, as the settings screen binds it. */
@RunWith(RobolectricTestRunner.class)
public class SmartPqManagerTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty in each one; its entries
     * read "opened", "failed X", "closed X", "CONTROL=value" or "reset".
     */
    private final List<String> events = new ArrayList<>();

    private SmartPqManager manager() {
        final SmartPqManager manager = new SmartPqManager(RuntimeEnvironment.getApplication(),
                new SmartPqManager.OnStatusChangeListener() {
                    public void onSmartPqServiceOpened(SmartPqManager m) {
                        events.add("opened");
                    }

                    public void onSmartPqServiceOpenFailed(SmartPqManager m, Exception exc) {
                        events.add("failed " + exc.getClass().getSimpleName());
                    }

                    public void onSmartPqServiceClosed(SmartPqManager m, Exception exc) {
                        // A close that carries no exception is recorded as "closed null".
                        events.add("closed " + (exc != null ? exc.getClass().getSimpleName() : null));
                    }
                });
        // The two-argument lambda and the no-argument lambda resolve to different addListener
        // overloads, one recording each control change and the other each reset.
        manager.addListener((control, value) -> events.add(control + "=" + value));
        manager.addListener(() -> events.add("reset"));
        return manager;
    }

    /**
     * Runs the queued main-looper tasks, which include the service connection callbacks and change
     * notifications.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void managerWorksThroughTheService() throws RemoteException {
        // The service must be installed before open() so that the bind resolves to it.
        final SmartPqService service = PqBoard.install();
        final SmartPqManager manager = manager();
        // Without a service: the test database and defaults.
        final PqDatabase testDb = manager.getDatabase();
        assertEquals(PqDatabase.TEST_DATABASE_ID, testDb.getId());
        assertEquals(SmartPqManager.STATUS_CLOSED, manager.status());
        assertFalse(manager.isPresetActive(3));
        // While closed the set goes to the test database and fires no listener: the first recorded
        // event is "opened".
        assertTrue(manager.setControlValue(PqControl.CONTRAST, 1));
        assertEquals(1, manager.getControlValue(PqControl.CONTRAST));
        // The same test database object is returned again after close, so its CONTRAST is cleared
        // back to unset here.
        testDb.getControl(PqControl.CONTRAST).setValue(PqControlInfo.CONTROL_NOT_SET);

        assertTrue(manager.open());
        // open() only starts the bind; status stays OPENING until the looper runs.
        assertEquals(SmartPqManager.STATUS_OPENING, manager.status());
        idle();
        assertEquals(SmartPqManager.STATUS_OPENED, manager.status());
        assertNotSame(testDb, manager.getDatabase());
        assertEquals(60, manager.getControlValue(PqControl.BRIGHTNESS));
        assertEquals(10, manager.getControls().size());
        assertTrue(manager.isPresetActive(3));
        assertTrue(manager.areSettingsSane());

        // The write reaches the service at once, and 300 falls outside the sane window.
        assertTrue(manager.setControlValue(PqControl.CONTRAST, 300));
        assertEquals(300, service.getControlValue(PqControl.CONTRAST.index()));
        assertFalse(manager.areSettingsSane());
        // sanitize() returns true when it changed something, here CONTRAST from 300 to 256, and
        // false when nothing is left to repair.
        assertTrue(manager.sanitize());
        assertFalse(manager.sanitize());
        manager.setControlValue(PqControl.PRESET, 4);
        idle();
        // Preset 4's lightness is 256 + 64 = 320, applied by the service and seen only after
        // idling.
        assertEquals(256 + 64, manager.getControlValue(PqControl.LIGHTNESS));
        assertTrue(manager.isPresetActive(4));
        manager.persist();
        assertEquals(4, service.getSavedValue(PqControl.PRESET));
        manager.performReset();
        idle();
        assertEquals(3, manager.getControlValue(PqControl.PRESET));
        // The order is the direct set, the sanitize repair, then the preset and the lightness it
        // brought.
        assertEquals("[opened, CONTRAST=300, CONTRAST=256, PRESET=4, LIGHTNESS=320]", events.subList(0, 5).toString());
        // The two values the reset restores may arrive in either order, so only their presence is
        // checked before the final "reset".
        assertTrue(events.subList(5, 7).containsAll(List.of("PRESET=3", "LIGHTNESS=256")));
        assertEquals("reset", events.get(7));

        manager.close();
        assertEquals(SmartPqManager.STATUS_CLOSED, manager.status());
        // Close unbinds exactly one connection and puts the test database back.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertSame(testDb, manager.getDatabase());
    }

    @Test
    public void bindRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(PqService.SERVICE_COMPONENT_NAME);
        final SmartPqManager manager = manager();
        // A refused bind fails synchronously: open() returns false and the failure is reported
        // without idling.
        assertFalse(manager.open());
        assertEquals(SmartPqManager.STATUS_CLOSED, manager.status());
        assertEquals("[failed RuntimeException]", events.toString());
    }

    @Test
    public void wrongApiVersionKeepsTheTestDatabase() {
        PqBoard.install(new SmartPqService(PqDatabase.createTestDatabase()) {
            @Override
            public int getApiVersion() {
                return 3;
            }
        });
        final SmartPqManager manager = manager();
        final PqDatabase testDb = manager.getDatabase();
        manager.open();
        idle();
        assertEquals("[failed UnsupportedOperationException]", events.toString());
        // A wrong API version reports a failure but leaves the status at OPENING, not CLOSED.
        assertEquals(SmartPqManager.STATUS_OPENING, manager.status());
        assertSame(testDb, manager.getDatabase());
    }

    @Test
    public void remoteExceptionDropsTheService() {
        // A one-element array lets the anonymous service read a flag that the test flips later.
        final boolean[] failing = {false};
        PqBoard.install(new SmartPqService(PqDatabase.createTestDatabase()) {
            @Override
            public boolean setControlValue(int controlId, int value) throws RemoteException {
                if (failing[0]) throw new RemoteException("gone");
                return super.setControlValue(controlId, value);
            }
        });
        final SmartPqManager manager = manager();
        final PqDatabase testDb = manager.getDatabase();
        manager.open();
        idle();
        failing[0] = true;
        // The set still reports success after the service throws, and the manager closes with the
        // RemoteException and returns to OPENING on the test database.
        assertTrue(manager.setControlValue(PqControl.RED, 1));
        assertEquals("[opened, closed RemoteException]", events.toString());
        assertEquals(SmartPqManager.STATUS_OPENING, manager.status());
        assertSame(testDb, manager.getDatabase());
        assertFalse(manager.areSettingsSane());
    }
}
