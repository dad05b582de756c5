/*
 * Holds a lookup table of ints in 0..8191 and an integer index tag. The table is either computed
 * from a gamma exponent over 1024 entries or given explicitly. A NaN mGamma marks an explicit or
 * mixed table. Only that case writes the table itself to JSON or a Parcel; otherwise only the
 * gamma is written, and readers rebuild the curve with computeGammaTable. Reads and writes keep
 * the same field order: index, gamma, then the table only for a NaN gamma.
 */
package com.norletor.pq;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PqGammaTable implements Parcelable, Cloneable {
    public static final int TABLE_SIZE = 1024;

    /**
     * Linear curve (gamma 1.0) tagged with index 0, so entry 512 is 4099 and entry 1023 is 8191.
     */
    public static final PqGammaTable DEFAULT = new PqGammaTable(1.0).setIndex(0);

    public static final Creator<PqGammaTable> CREATOR = new Creator<PqGammaTable>() {
        @Override
        public PqGammaTable createFromParcel(Parcel p) {
            return new PqGammaTable(p);
        }

        @Override
        public PqGammaTable[] newArray(int size) {
            return new PqGammaTable[size];
        }
    };

    private int mIndex;
    /**
     * NaN means the table was supplied or mixed rather than derived, so serialization must carry
     * the table entries instead of the gamma.
     */
    private double mGamma = Double.NaN;
    private int[] mTable;

    // Used by clone()
    private PqGammaTable() {
        mIndex = Integer.MIN_VALUE;
        mTable = new int[0];
    }

    public PqGammaTable(double gamma) {
        mIndex = Integer.MIN_VALUE;
        mGamma = gamma;
        mTable = computeGammaTable(new int[TABLE_SIZE], gamma, 0, TABLE_SIZE);
    }

    public PqGammaTable(PqGammaTable base, double gamma) {
        mIndex = Integer.MIN_VALUE;
        // Keeps up to 1024 base entries and fills the rest from the curve; for a 256-entry base,
        // entries 256 to 1023 are computed. mGamma stays NaN, so the mixed table is serialized in
        // full.
        mTable = computeGammaTable(Arrays.copyOf(base.mTable, TABLE_SIZE), gamma, base.mTable.length, TABLE_SIZE);
    }

    public PqGammaTable(int[] table) {
        mIndex = Integer.MIN_VALUE;
        // Longer input is cut to 1024 entries; shorter input keeps its own length and is not
        // padded.
        mTable = Arrays.copyOf(table, Math.min(table.length, TABLE_SIZE));
    }

    public PqGammaTable(JSONObject json) throws JSONException {
        readFromJSON(json);
    }

    private PqGammaTable(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public PqGammaTable clone() {
        PqGammaTable clone = new PqGammaTable();
        clone.mIndex = mIndex;
        clone.mGamma = mGamma;
        clone.mTable = mTable.clone();
        return clone;
    }

    /**
     * Fills array[start..end) with 8191 × (index/1023)^gamma, truncated and clamped to 0..8191. A
     * non-finite gamma becomes 1.0 and others are clamped to 0.1..4.0. For gamma 2.0, index 512
     * gives 8191 × 0.2505 ≈ 2051. The array must hold at least end entries.
     */
    static int[] computeGammaTable(int[] array, double gamma, final int start, final int end) {
        if (!Double.isFinite(gamma)) {
            gamma = 1.0;
        } else {
            gamma = Math.min(4.0, Math.max(0.1, gamma));
        }
        final double scale = 8191.0;
        final double denom = TABLE_SIZE - 1.0;
        for (int index = start; index < end; ++index) {
            array[index] = Math.min(8191, Math.max(0, (int)(scale * Math.pow(index / denom, gamma))));
        }
        return array;
    }

    public int getIndex() {
        return mIndex;
    }

    public PqGammaTable setIndex(int index) {
        mIndex = index;
        return this;
    }

    public double getGamma() {
        return mGamma;
    }

    public boolean hasExplicitTable() {
        // An infinite gamma counts as not finite too, so this is true for it whenever the table is
        // non-empty.
        return !Double.isFinite(mGamma) && mTable.length > 0;
    }

    public int[] getTable() {
        // Returns the internal array itself, so writes through it change this object.
        return mTable;
    }

    public PqGammaTable readFromJSON(JSONObject json) throws JSONException {
        setIndex(json.optInt("index", Integer.MIN_VALUE));

        // Without a gamma the "table" key is required, and getJSONArray throws if it is absent.
        // With a gamma, any table in the JSON is ignored and the curve is rebuilt.
        mGamma = json.optDouble("gamma", Double.NaN);
        if (Double.isNaN(mGamma)) {
            JSONArray as = json.getJSONArray("table");
            final int n = as.length();
            mTable = new int[n];
            for (int i = 0; i < n; ++i)
                mTable[i] = as.getInt(i);
        } else {
            mTable = computeGammaTable(new int[TABLE_SIZE], mGamma, 0, TABLE_SIZE);
        }
        return this;
    }

    /**
     * Reads in the order writeToParcel writes. The extra length int lets the array be allocated
     * before readIntArray, which then checks it against its own length prefix.
     */
    public PqGammaTable readFromParcel(Parcel parcel) {
        setIndex(parcel.readInt());

        mGamma = parcel.readDouble();
        if (Double.isNaN(mGamma)) {
            final int n = parcel.readInt();
            mTable = new int[n];
            parcel.readIntArray(mTable);
        } else {
            mTable = computeGammaTable(new int[TABLE_SIZE], mGamma, 0, TABLE_SIZE);
        }
        return this;
    }

    public JSONObject writeToJSON() throws JSONException {
        return writeToJSON(new JSONObject());
    }

    public JSONObject writeToJSON(JSONObject json) throws JSONException {
        // Integer.MIN_VALUE means no index, so the key is omitted and readFromJSON's default
        // restores the same value.
        if (mIndex != Integer.MIN_VALUE)
            json.put("index", mIndex);
        if (Double.isNaN(mGamma)) {
            final JSONArray as = new JSONArray();
            for (int i = 0; i < mTable.length; ++i)
                as.put(mTable[i]);
            json.put("table", as);
        } else {
            json.put("gamma", mGamma);
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mIndex);
        parcel.writeDouble(mGamma);
        if (Double.isNaN(mGamma)) {
            parcel.writeInt(mTable.length);
            parcel.writeIntArray(mTable);
        }
    }
}
