package com.norletor.pq.settings;

import static org.robolectric.Shadows.shadowOf;

import com.norletor.pq.PqDatabase;
import com.norletor.pq.PqService;
import com.norletor.pq.service.SmartPqService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import smart.settings.advanced.AdvancedSettingsProvider;

/**
 * Sets up what the board gives the settings screen: the PQ service stand-in handed to bindService
 * for PqService.SERVICE_COMPONENT_NAME, and the advanced-settings provider stand-in registered.
 */
public final class PqBoard {
    private PqBoard() {}

    public static SmartPqService install(SmartPqService service) {
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(PqService.SERVICE_COMPONENT_NAME, service);
        Robolectric.setupContentProvider(AdvancedSettingsProvider.class,
                "smart.settings.advanced.AdvancedSettingsProvider");
        return service;
    }

    /** The service over the test database, as the start runs it. */
    public static SmartPqService install() {
        return install(new SmartPqService(PqDatabase.createTestDatabase()));
    }
}
