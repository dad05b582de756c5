package com.norletor.pq;

/**
 * PqControl identifies the controls available in the SMART Board Picture Quality
 * system.
 */
public enum PqControl {
    /**
     * brightness is the display brightness.
     */
    BRIGHTNESS(1, "brightness"),
    /**
     * preset acts as a quick selector for multiple brightness, contrast, rgb, color,
     * and gamma values.
     */
    PRESET(2, "preset"),
    CONTRAST(3, "contrast"),
    SATURATION(4, "saturation"),
    /**
     * The lightness gives an intensity between white and black; it is part of the
     * HSLA color model.
     */
    LIGHTNESS(5, "lightness"),
    RED(6, "red"),
    GREEN(7, "green"),
    BLUE(8, "blue"),
    /**
     * The gamma is a non-linear adjustment to compensate for how the eye perceives
     * light.
     */
    GAMMA(9, "gamma"),
    /**
     * abc is automatic brightness control.
     */
    ABC(10, "abc"),
    YEBP(11, "yebp");

    /**
     * Indexes run from 1 to 11 and are separate from ordinal(). withIndex searches by this value.
     */
    private final int mIndex;
    private final String mKey;

    PqControl(int index, String key) {
        this.mIndex = index;
        this.mKey = key;
    }

    /** Returns the control for the index, or null if none exist with that index. */
    public static PqControl withIndex(int index) {
        for (PqControl control : values())
            if (control.mIndex == index)
                return control;
        return null;
    }

    /**
     * Returns the control with the specified key, or null if none exist with that
     * key. Keys are compared case insensitive.
     */
    public static PqControl withKey(String key) {
        // A null key returns null instead of throwing.
        if (key != null)
            for (PqControl control : values())
                if (control.mKey != null && control.mKey.equalsIgnoreCase(key))
                    return control;
        return null;
    }

    /** The index of this control. */
    public int index() {
        return mIndex;
    }

    /**
     * A short key representing this control.
     */
    public String key() {
        return mKey;
    }
}
