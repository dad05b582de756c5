package com.norletor.pq;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a standard RGB color with an associated name. This models the colors
 * in the Picture Quality section in the SMART Board database.
 */
public class PqColor implements Parcelable {
    private String mName;
    private int mColor;
    private double mX;
    private double mY;
    private double mL;

    /**
     * Standard named colors, plus 10, 25, 50, 75, 90 percent grays.
     */
    public static final PqColor[] STANDARD_COLORS = {
        new PqColor("white", 0xffffff),
        new PqColor("black", 0x000000),
        new PqColor("red", 0xff0000),
        new PqColor("lime", 0x00ff00),
        new PqColor("blue", 0x0000ff),
        new PqColor("yellow", 0xffff00),
        new PqColor("magenta", 0xff00ff),
        new PqColor("cyan", 0x00ffff),
        new PqColor("orange", 0xffa500),
        new PqColor("maroon", 0x800000),
        new PqColor("green", 0x008000),
        new PqColor("navy", 0x000080),
        new PqColor("gold", 0xffd700),
        new PqColor("purple", 0x800080),
        new PqColor("teal", 0x008080),
        new PqColor("saddlebrown", 0x8b4513),
        new PqColor("10%", 0x1b1b1b),
        new PqColor("25%", 0x3b3b3b),
        new PqColor("50%", 0x777777),
        new PqColor("75%", 0xb9b9b9),
        new PqColor("90%", 0xe2e2e2)
    };

    /**
     * Initialize the color with the name, color, chromaticity x and y, and luminance.
     */
    public PqColor(String name, int color, double x, double y, double L) {
        mName = name;
        mColor = color;
        mX = x;
        mY = y;
        mL = L;
        // Any NaN passed in is replaced by 0.0. The JSON and Parcel paths do not do this.
        fixNaN();
    }

    /** Initialize this color with the name, color, and maximum luminance. */
    public PqColor(String name, int color, double maxLuminance) {
        mName = name;
        mColor = color;
        setXY(maxLuminance);
    }

    /**
     * Initialize this color. The luminance defaults to a normalized value.
     */
    public PqColor(String name, int color) {
        mName = name;
        mColor = color;
        setXY(1.0);
    }

    public PqColor(JSONObject json) throws JSONException {
        readFromJSON(json);
    }

    /**
     * Locates the standard color in the system defined list that matches the
     * given name. This is case insensitive, so "red" matches "Red".
     *
     * @param name name of the color to find
     * @return the matching PqColor, or null if none found
     */
    public static PqColor getStandardColor(String name) {
        for (PqColor standard : STANDARD_COLORS)
            if (standard.getName().equalsIgnoreCase(name))
                return standard;
        return null;
    }

    /**
     * NaN matches only NaN, infinities match only with the same sign, and finite values match
     * within an absolute 0.0001.
     */
    private static boolean equals(double d1, double d2) {
        if (Double.isNaN(d1))
            return Double.isNaN(d2);
        if (Double.isNaN(d2))
            return false;
        if (Double.isInfinite(d1))
            return Double.isInfinite(d2) ? Math.signum(d1) == Math.signum(d2) : false;
        if (Double.isInfinite(d2))
            return false;
        return Math.abs(d1 - d2) < 0.0001;
    }

    /** Returns the name of the color. */
    public String getName() {
        return mName;
    }

    /** Returns the RGB color value, ignoring the alpha (eg, 0x00ffff is cyan). */
    public int getColor() {
        return mColor;
    }

    /** Returns the CIE chromaticity coordinate x for this color. */
    public double getX() {
        return mX;
    }

    /** Returns the CIE chromaticity coordinate y for this color. */
    public double getY() {
        return mY;
    }

    /** Returns the CIE tristimulus value Y (luminance) for this color in cd/sq. m. */
    public double getL() {
        return mL;
    }

    /**
     * Converts sRGB to CIE xyY. For red 0xff0000, r is 1, so X = 0.4124564, Y = 0.2126729 and Z =
     * 0.0193339. That gives x ≈ 0.6400, y ≈ 0.3300 and L = 0.2126729 × maxLuminance. White gives x
     * ≈ 0.3127 and y ≈ 0.3290.
     */
    private void setXY(double maxLuminance) {
        // The masks drop any alpha byte, so only the low 24 bits count.
        double R = ((mColor >> 16) & 0xff) / 255.0;
        double G = ((mColor >> 8) & 0xff) / 255.0;
        double B = (mColor & 0xff) / 255.0;
        // This is the sRGB transfer curve: below 0.04045 it is linear, and above it uses the 2.4
        // power segment.
        double r = R > 0.04045
            ? Math.pow((R + 0.055) / 1.055, 2.4)
            : R / 12.92;
        double g = G > 0.04045
            ? Math.pow((G + 0.055) / 1.055, 2.4)
            : G / 12.92;
        double b = B > 0.04045
            ? Math.pow((B + 0.055) / 1.055, 2.4)
            : B / 12.92;
        double X = 0.4124564 * r + 0.3575761 * g + 0.1804375 * b;
        double Y = 0.2126729 * r + 0.7151522 * g + 0.0721750 * b;
        double Z = 0.0193339 * r + 0.1191920 * g + 0.9503041 * b;
        // For black, X, Y and Z are all 0, so both divisions give NaN. fixNaN then turns them into
        // 0.
        double norm = X + Y + Z;
        mX = X / norm;
        mY = Y / norm;
        mL = Y * maxLuminance;
        fixNaN();
    }

    private void fixNaN() {
        if (Double.isNaN(mX))
            mX = 0.0;
        if (Double.isNaN(mY))
            mY = 0.0;
        if (Double.isNaN(mL))
            mL = 0.0;
    }

    /**
     * Reloads this color from the JSON data.
     *
     * @param json JSON object to read settings from
     * @return this object with updated content
     */
    public PqColor readFromJSON(JSONObject json) throws JSONException {
        mName = json.getString("name");
        Object colorObj = json.get("color");
        if (colorObj instanceof Number)
            mColor = ((Number) colorObj).intValue();
        else if (colorObj instanceof String)
            mColor = Integer.parseUnsignedInt(((String) colorObj).substring(1), 16);
        else
            throw new IllegalArgumentException("JSON value \"color\" must be int or string");
        mX = json.getDouble("x");
        mY = json.getDouble("y");
        mL = json.getDouble("L");
        return this;
    }

    /**
     * Saves this color's settings as JSON data.
     *
     * @param json JSON object to write settings to
     * @return the same object that was passed
     * @throws JSONException problems with the JSON object, like a name conflict
     */
    public JSONObject writeToJSON(JSONObject json) throws JSONException {
        json.put("name", mName);
        // Zero-pads to six hex digits; for example 0x000080 becomes "#000080", which readFromJSON
        // parses back.
        json.put("color", String.format(Locale.ROOT, "#%06x", mColor));
        json.put("x", mX);
        json.put("y", mY);
        json.put("L", mL);
        return json;
    }

    /**
     * Saves this color's settings as JSON data.
     *
     * @return a new JSON object holding the settings
     * @throws JSONException problems with the JSON object, like a name conflict
     */
    public JSONObject writeToJSON() throws JSONException {
        return writeToJSON(new JSONObject());
    }

    @Override
    public int hashCode() {
        // Uses only mColor, which is consistent with equals because equal colors always share
        // mColor.
        return mColor;
    }

    @Override
    public boolean equals(Object obj) {
        // The name is not compared; two colors with different names but the same values are equal.
        return obj instanceof PqColor
            && ((PqColor) obj).mColor == mColor
            && equals(((PqColor) obj).mX, mX)
            && equals(((PqColor) obj).mY, mY)
            && equals(((PqColor) obj).mL, mL);
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT,
            "%s #%06x %1.4f,%1.4f %1.1f cd/m\u00b2",
            mName, mColor, mX, mY, mL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields must be read in the same order that writeToParcel writes them.
     */
    private PqColor(Parcel src) {
        mName = src.readString();
        mColor = src.readInt();
        mX = src.readDouble();
        mY = src.readDouble();
        mL = src.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(mColor);
        dest.writeDouble(mX);
        dest.writeDouble(mY);
        dest.writeDouble(mL);
    }

    public static final Creator<PqColor> CREATOR = new Creator<PqColor>() {
        @Override
        public PqColor createFromParcel(Parcel source) {
            return new PqColor(source);
        }

        @Override
        public PqColor[] newArray(int size) {
            return new PqColor[size];
        }
    };
}
