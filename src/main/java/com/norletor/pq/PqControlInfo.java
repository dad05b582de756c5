/*
 * Holds one display-tuning control's fixed range (min..max), a narrower allowed window
 * (lower..upper), optional default and current values, and a hidden flag, with CONTROL_NOT_SET
 * marking an absent default or value. Instances come from the range constructor, from JSON, or
 * from a Parcel, and can be written back to either form. getCurrentOrDefaultValue falls back from
 * the value to the default. isSane checks that the range, the window and any set value fit
 * together.
 */
package com.norletor.pq;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PqControlInfo implements Parcelable, Cloneable {
  /**
   * Sentinel for "no value": a default or value equal to it is left out of JSON and printed as
   * "N/A", but passes through a Parcel unchanged.
   */
  public static final int CONTROL_NOT_SET = Integer.MIN_VALUE;

  private PqControl mControl;
  private int mMin;
  private int mMax;
  private int mDefaultValue;
  private int mValue;
  /**
   * The window starts out equal to min..max and is what isSane checks a set value against.
   */
  private int mLower;
  private int mUpper;
  private boolean mHidden;

  public PqControlInfo(PqControl control, int min, int max) {
    mControl = control;
    mMin = min;
    mMax = max;
    mDefaultValue = CONTROL_NOT_SET;
    mValue = CONTROL_NOT_SET;
    mLower = min;
    mUpper = max;
    mHidden = false;
  }

  @Override
  public PqControlInfo clone() {
    // The constructor resets default, value, window and hidden flag, so each is copied again
    // afterwards. The control reference itself is shared, not copied.
    PqControlInfo o = new PqControlInfo(mControl, mMin, mMax);
    o.mDefaultValue = mDefaultValue;
    o.mValue = mValue;
    o.mLower = mLower;
    o.mUpper = mUpper;
    o.mHidden = mHidden;
    return o;
  }

  /**
   * Missing "control", "min" or "max" throws JSONException; every other field has a fallback.
   */
  public PqControlInfo(JSONObject json) throws JSONException {
    readFromJSON(json);
  }

  private PqControlInfo(Parcel in) {
    readFromParcel(in);
  }

  // Control Value conversion helper
  public static String cv(int value) {
    // For example, cv(42) gives "42", while cv(CONTROL_NOT_SET) gives "N/A".
    if (value == CONTROL_NOT_SET) {
      return "N/A";
    } else {
      return Integer.toString(value);
    }
  }

  public PqControl getControl() {
    return mControl;
  }

  public int getMin() {
    return mMin;
  }

  public int getMax() {
    return mMax;
  }

  public int getLower() {
    return mLower;
  }

  public PqControlInfo setLower(int lower) {
    mLower = lower;
    return this;
  }

  public int getUpper() {
    return mUpper;
  }

  public PqControlInfo setUpper(int upper) {
    mUpper = upper;
    return this;
  }

  public int getValue() {
    return mValue;
  }

  public PqControlInfo setValue(int value) {
    mValue = value;
    return this;
  }

  /**
   * For example, value unset and default 60 gives 60; with both unset the result is
   * CONTROL_NOT_SET itself.
   */
  public int getCurrentOrDefaultValue() {
    if (mValue != CONTROL_NOT_SET) {
      return mValue;
    }
    return mDefaultValue;
  }

  public int getDefaultValue() {
    return mDefaultValue;
  }

  PqControlInfo setDefaultValue(int defaultValue) {
    mDefaultValue = defaultValue;
    return this;
  }

  public boolean isHidden() {
    return mHidden;
  }

  public PqControlInfo readFromJSON(JSONObject json) throws JSONException {
    mControl = PqControl.withKey(json.getString("control"));
    mMin = json.getInt("min");
    mMax = json.getInt("max");
    mDefaultValue = json.optInt("default", CONTROL_NOT_SET);
    mValue = json.optInt("value", CONTROL_NOT_SET);
    // An absent lower or upper falls back to the just-read min or max. This mirrors writeToJSON,
    // which writes them only when they narrow the range.
    mLower = json.optInt("lower", mMin);
    mUpper = json.optInt("upper", mMax);
    mHidden = json.optBoolean("hidden", false);
    return this;
  }

  public JSONObject writeToJSON(JSONObject json) throws JSONException {
    json.put("control", mControl.key());
    json.put("min", mMin);
    json.put("max", mMax);
    if (mDefaultValue != CONTROL_NOT_SET) {
      json.put("default", mDefaultValue);
    }
    if (mValue != CONTROL_NOT_SET) {
      json.put("value", mValue);
    }
    // Only a lower above min or an upper below max is written, so an unnarrowed window leaves both
    // keys out.
    if (mLower > mMin) {
      json.put("lower", mLower);
    }
    if (mUpper < mMax) {
      json.put("upper", mUpper);
    }
    json.put("hidden", mHidden);
    return json;
  }

  public JSONObject writeToJSON() throws JSONException {
    return writeToJSON(new JSONObject());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // The field order here must match readFromParcel exactly. The control travels as its index
    // rather than its JSON key.
    parcel.writeInt(mControl.index());
    parcel.writeInt(mMin);
    parcel.writeInt(mMax);
    parcel.writeInt(mValue);
    parcel.writeInt(mDefaultValue);
    parcel.writeInt(mLower);
    parcel.writeInt(mUpper);
    parcel.writeInt(mHidden ? 1 : 0);
  }

  public PqControlInfo readFromParcel(Parcel in) {
    mControl = PqControl.withIndex(in.readInt());
    mMin = in.readInt();
    mMax = in.readInt();
    mValue = in.readInt();
    mDefaultValue = in.readInt();
    mLower = in.readInt();
    mUpper = in.readInt();
    // Any int other than 1 reads back as false.
    mHidden = in.readInt() == 1;
    return this;
  }

  public static final Parcelable.Creator<PqControlInfo> CREATOR =
      new Parcelable.Creator<PqControlInfo>() {

        @Override
        public PqControlInfo createFromParcel(Parcel in) {
          return new PqControlInfo(in);
        }

        @Override
        public PqControlInfo[] newArray(int size) {
          return new PqControlInfo[size];
        }
      };

  /**
   * Uses only the control index. equals requires the same control, so equal objects always get
   * equal hashes.
   */
  @Override
  public int hashCode() {
    // control index should be unique in the control info from a single database and thus an easy
    // way to guarantee the hashcode has a reasonably low collision rate
    return mControl.index();
  }

  @Override
  public String toString() {
    String fmt;
    if (mDefaultValue != CONTROL_NOT_SET) {
      // Format positions are 1 name, 2 min, 3 max, 4 default, 5 value, so the default prints
      // between min and max. For example, BRIGHTNESS 0..100 with default 60 and value 75 gives
      // "BRIGHTNESS:[0,60,100]=75", and with neither set gives "BRIGHTNESS:[0,100]".
      fmt = mValue != CONTROL_NOT_SET ? "%1$s:[%2$d,%4$d,%3$d]=%5$d" : "%1$s:[%2$d,%4$d,%3$d]";
    } else {
      fmt = mValue != CONTROL_NOT_SET ? "%1$s:[%2$d,%3$d]=%5$d" : "%1$s:[%2$d,%3$d]";
    }
    return String.format(
        Locale.ROOT, fmt, mControl.name(), mMin, mMax, mDefaultValue, mValue);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PqControlInfo
        && mControl == ((PqControlInfo) o).mControl
        && mMin == ((PqControlInfo) o).mMin
        && mMax == ((PqControlInfo) o).mMax
        && mDefaultValue == ((PqControlInfo) o).mDefaultValue
        && mValue == ((PqControlInfo) o).mValue;
  }

  /**
   * A set value must sit inside lower..upper, not just min..max. For example, lower 10, upper 20
   * and value 25 gives false, while an unset value always passes that part.
   */
  public boolean isSane() {
    // The default is not range-checked.
    return mMin != CONTROL_NOT_SET
        && mMax != CONTROL_NOT_SET
        && mMin <= mMax
        && mLower <= mUpper
        && (mValue == CONTROL_NOT_SET || (mValue >= mLower && mValue <= mUpper));
  }
}
