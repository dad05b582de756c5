/*
 * Shared constants naming the PQ service component plus the intent actions and extra keys used to
 * address it.
 */
package com.norletor.pq;

import android.content.ComponentName;

public class PqService {
    public static final String SERVICE_PACKAGE_NAME = "com.norletor.pq.service";
    public static final String SERVICE_CLASS_NAME = "com.norletor.pq.service.SmartPqService";
    /**
     * The component that SmartPqManager.open() binds to, built from the package and class names
     * above.
     */
    public static final ComponentName SERVICE_COMPONENT_NAME = new ComponentName(
            SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);

    public static final String DUMP_ACTION = "com.norletor.pq.service.DUMP";
    public static final String RESET_ACTION = "com.norletor.pq.service.RESET";
    public static final String SET_ACTION = "com.norletor.pq.service.SET";
    public static final String REWRITE_ACTION = "com.norletor.pq.service.REWRITE";
    public static final String SET_GLOBAL_DIMMING_ACTION = "com.norletor.pq.SET.GLOBAL.DIMMING";
    /**
     * Extra keys that carry a control and its value with these actions.
     */
    public static final String CONTROL_EXTRA = "CONTROL";
    public static final String VALUE_EXTRA = "VALUE";
}
