package com.norletor.kappiq.analytics;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Formats board values the way analytics shows them.
 */
public class MixPanelFormatter {
    static final String UNKNOWN = "Unknown";

    /**
     * The module type in upper case, or "Unknown" when the board has none.
     */
    public static String formatModuleType(String moduleType) {
        return TextUtils.isEmpty(moduleType) ? UNKNOWN : moduleType.toUpperCase(Locale.ROOT);
    }
}
