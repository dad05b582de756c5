package com.norletor.commonframework;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;

/**
 * The application context as an app on the board sees it: getSystemService hands out the board's
 * update service and input filter (null for one not given).
 */
public final class BoardServices {

    private BoardServices() {
    }

    public static Context context(IBinder updateService, IBinder inputFilter) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                if ("SMARTAMX0UpdateService".equals(name)) {
                    return updateService;
                }
                if ("SMARTInputFilter".equals(name)) {
                    return inputFilter;
                }
                return super.getSystemService(name);
            }
        };
    }
}
