/*
 * Describes one display preset: its index, colour temperature, luminance and contrast ratio. It
 * also holds optional per-control integer values keyed by PqControl and named PqColor entries. The
 * preset converts to and from JSON and Parcel. Both read paths clear the maps and refill them only
 * from what the input holds, so a reused object keeps nothing from earlier data. equals compares
 * every field and both maps in both directions, while hashCode uses only the index.
 */
package com.norletor.pq;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PqPresetInfo implements Parcelable, Cloneable {

    public static final Creator<PqPresetInfo> CREATOR = new Creator<PqPresetInfo>() {
        @Override
        public PqPresetInfo createFromParcel(Parcel in) {
            return new PqPresetInfo(in);
        }

        @Override
        public PqPresetInfo[] newArray(int size) {
            return new PqPresetInfo[size];
        }
    };

    private static final String TAG = "SmartPqManager";

    /**
     * The index alone feeds hashCode; toString labels cct, luminance and cr as kelvin, cd/m² and a
     * ratio.
     */
    private int mIndex;
    private int mCct;
    private int mLuminance;
    private int mCr;

    /**
     * Only controls that were set or read appear here; absent ones read back as Integer.MIN_VALUE.
     */
    private final HashMap<PqControl, Integer> mControls;
    /**
     * Keyed by each colour's getName(); a later colour with the same name replaces the earlier
     * one.
     */
    private final HashMap<String, PqColor> mColors;

    public PqPresetInfo(int index, int cct, int luminance, int cr) {
        mIndex = index;
        mCct = cct;
        mLuminance = luminance;
        mCr = cr;
        mControls = new HashMap<>();
        mColors = new HashMap<>();
    }

    private PqPresetInfo(Parcel in) {
        mControls = new HashMap<>();
        mColors = new HashMap<>();
        readFromParcel(in);
    }

    public PqPresetInfo(JSONObject in) throws JSONException {
        mControls = new HashMap<>();
        mColors = new HashMap<>();
        readFromJSON(in);
    }

    @Override
    public PqPresetInfo clone() {
        // Copies both maps into new maps, but the PqColor objects themselves are shared with the
        // original.
        PqPresetInfo that = new PqPresetInfo(mIndex, mCct, mLuminance, mCr);
        for (Map.Entry<PqControl, Integer> pair : mControls.entrySet())
            that.mControls.put(pair.getKey(), pair.getValue());
        for (Map.Entry<String, PqColor> pair : mColors.entrySet())
            that.mColors.put(pair.getKey(), pair.getValue());
        return that;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getCct() {
        return mCct;
    }

    public int getLuminance() {
        return mLuminance;
    }

    public int getCr() {
        return mCr;
    }

    /**
     * Integer.MIN_VALUE stands for an unset control, so a stored MIN_VALUE reads the same as no
     * value.
     */
    public int getControlValue(PqControl control) {
        if (mControls.containsKey(control))
            return mControls.get(control);
        return Integer.MIN_VALUE;
    }

    public PqPresetInfo setControlValue(PqControl control, int value) {
        mControls.put(control, value);
        return this;
    }

    /**
     * Returns the map's live key set, so removing from it removes controls from this preset.
     */
    public Set<PqControl> getControls() {
        return mControls.keySet();
    }

    public Set<String> getColors() {
        return mColors.keySet();
    }

    /**
     * The lookup name is lowercased with Locale.ROOT, so only colours stored under a lowercase
     * getName() key can be found.
     */
    public PqColor getColor(String name) {
        return mColors.get(name.toLowerCase(Locale.ROOT));
    }

    public PqPresetInfo addColor(PqColor color) {
        mColors.put(color.getName(), color);
        return this;
    }

    /**
     * index, cct, luminance and cr are required, and a missing one throws JSONException. Controls
     * and colours are cleared and then refilled only from keys that are present.
     */
    public PqPresetInfo readFromJSON(JSONObject json) throws JSONException {
        mIndex = json.getInt("index");
        mCct = json.getInt("cct");
        mLuminance = json.getInt("luminance");
        mCr = json.getInt("cr");

        mControls.clear();
        mColors.clear();
        for (PqControl control : PqControl.values()) {
            // Keys come from each PqControl.key(); any other top-level JSON keys are ignored.
            if (json.has(control.key()))
                mControls.put(control, json.getInt(control.key()));
        }
        if (json.has("colors")) {
            final JSONArray as = json.getJSONArray("colors");
            final int n = as.length();
            for (int i = 0; i < n; ++i) {
                addColor(new PqColor(as.getJSONObject(i)));
            }
        }

        return this;
    }

    public JSONObject writeToJSON(JSONObject json) throws JSONException {
        json.put("index", mIndex);
        json.put("cct", mCct);
        json.put("luminance", mLuminance);
        json.put("cr", mCr);
        // Controls are written in HashMap order, each under its own key at the top level beside
        // the four required fields.
        for (Map.Entry<PqControl, Integer> pair : mControls.entrySet())
            json.put(pair.getKey().key(), pair.getValue());

        // The colours array is left out when empty, which readFromJSON reads back as no colours.
        if (!mColors.isEmpty()) {
            final JSONArray as = new JSONArray();
            for (Map.Entry<String, PqColor> pair : mColors.entrySet())
                as.put(pair.getValue().writeToJSON());
            json.put("colors", as);
        }
        return json;
    }

    public JSONObject writeToJSON() throws JSONException {
        return writeToJSON(new JSONObject());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Layout: four ints, then a control count and (index, value) pairs, then a colour count and
     * each colour's own parcel form. readFromParcel must read back in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mIndex);
        out.writeInt(mCct);
        out.writeInt(mLuminance);
        out.writeInt(mCr);
        out.writeInt(mControls.size());
        for (Map.Entry<PqControl, Integer> pair : mControls.entrySet()) {
            out.writeInt(pair.getKey().index());
            out.writeInt(pair.getValue());
        }
        out.writeInt(mColors.size());
        for (PqColor color : mColors.values())
            color.writeToParcel(out, flags);
    }

    public PqPresetInfo readFromParcel(Parcel in) {
        mIndex = in.readInt();
        mCct = in.readInt();
        mLuminance = in.readInt();
        mCr = in.readInt();
        mControls.clear();
        mColors.clear();

        int n = in.readInt();
        for (int i = 0; i < n; ++i) {
            // The value is read before the control is checked, so an unknown index still uses up
            // its pair and the following fields stay aligned.
            final int ctrlIndex = in.readInt();
            final PqControl ctrl = PqControl.withIndex(ctrlIndex);
            final int value = in.readInt();
            if (ctrl != null) {
                mControls.put(ctrl, value);
            } else {
                Log.w(TAG, String.format(Locale.ROOT, "Skipped unknown PqControl with index %d", ctrlIndex));
            }
        }

        n = in.readInt();
        for (int i = 0; i < n; ++i) {
            addColor(PqColor.CREATOR.createFromParcel(in));
        }

        return this;
    }

    @Override
    public int hashCode() {
        // Only the index is hashed; presets that are equal share an index, so this agrees with
        // equals.
        return mIndex;
    }

    @Override
    public boolean equals(Object that_) {
        if (that_ instanceof PqPresetInfo) {
            PqPresetInfo that = (PqPresetInfo) that_;
            if (that.mIndex != mIndex
                    || that.mCct != mCct
                    || that.mLuminance != mLuminance
                    || that.mCr != mCr) {
                return false;
            }
            // Keys are checked in both directions, so an extra control or colour on either side
            // makes the presets unequal; colour values are compared with PqColor.equals.
            for (Map.Entry<PqControl, Integer> pair : that.mControls.entrySet()) {
                if (!mControls.containsKey(pair.getKey())
                        || !mControls.get(pair.getKey()).equals(pair.getValue()))
                    return false;
            }
            for (Map.Entry<PqControl, Integer> pair : mControls.entrySet()) {
                if (!that.mControls.containsKey(pair.getKey()))
                    return false;
            }
            for (Map.Entry<String, PqColor> pair : mColors.entrySet()) {
                if (!that.mColors.containsKey(pair.getKey())
                        || !that.mColors.get(pair.getKey()).equals(pair.getValue()))
                    return false;
            }
            for (Map.Entry<String, PqColor> pair : that.mColors.entrySet()) {
                if (!mColors.containsKey(pair.getKey()))
                    return false;
            }

            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT, "Preset #%d: %d K, %d cd/m\u00B2, %d:1",
                mIndex, mCct, mLuminance, mCr));

        // Sorted by control index so the text does not depend on HashMap order; colours are not
        // printed. Example: "Preset #3: 6500 K, 250 cd/m², 1000:1" followed by ", NAME=value" for
        // each control.
        List<Map.Entry<PqControl,Integer>> sortedControls = new ArrayList<>(mControls.entrySet());
        sortedControls.sort(new Comparator<Map.Entry<PqControl,Integer>>() {
            public int compare(Map.Entry<PqControl,Integer> ctrl1, Map.Entry<PqControl,Integer> ctrl2) {
                return Integer.compare(ctrl1.getKey().index(), ctrl2.getKey().index());
            }
        });
        for (final Map.Entry<PqControl,Integer> ctrl : sortedControls) {
            sb.append(String.format(Locale.ROOT, ", %s=%d", ctrl.getKey().name(), ctrl.getValue()));
        }

        return sb.toString();
    }

    /**
     * Buckets a colour temperature: below 6000 gives -2, 6000–7499 gives -1, 7500–8999 gives 0,
     * 9000–10249 gives 1, and 10250 or more gives 2. For example 8000 passes both upper checks and
     * returns 0, and 9500 returns 1.
     */
    public static int getCctRange(int cct) {
        if (cct < 6000) {
            return -2;
        } else if (cct < 7500) {
            return -1;
        } else if (cct >= 9000 && cct < 10250) {
            return 1;
        } else if (cct >= 10250) {
            return 2;
        } else {
            return 0;
        }
    }
}
