package com.norletor.commonframework;

import android.content.Context;
import android.os.SysProperties;

/**
 * Values the board keeps across updates and resets, held in persistent system properties.
 */
public class SMARTPersistenceStorage {
    static final String MODULE_TYPE_PROPERTY = "persist.sys.smart.module_type";

    /**
     * The board's module type as the board keeps it, or "" when the board has none.
     */
    public static String getModuleType(Context context) {
        return SysProperties.getString(MODULE_TYPE_PROPERTY, "");
    }
}
