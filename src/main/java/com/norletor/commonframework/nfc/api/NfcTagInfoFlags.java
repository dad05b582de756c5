/*
 * Holds a tag's user and hardware flag values as an immutable pair that crosses a Parcel as two
 * ints and compares by value. Callers build it only through create, and writeToParcel and CREATOR
 * keep the user-then-hardware order. equals, hashCode and toString all use both fields. No range
 * is enforced, so values outside one byte are stored and parceled as given.
 */
package com.norletor.commonframework.nfc.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user (application) flags and hardware flags of a tag; each is one byte on the tag.
 */
public final class NfcTagInfoFlags implements Parcelable {

    private final int mUserFlags;
    private final int mHardwareFlags;

    public static NfcTagInfoFlags create(int userFlags, int hardwareFlags) {
        return new NfcTagInfoFlags(userFlags, hardwareFlags);
    }

    private NfcTagInfoFlags(int userFlags, int hardwareFlags) {
        mUserFlags = userFlags;
        mHardwareFlags = hardwareFlags;
    }

    public int getUserFlags() {
        return mUserFlags;
    }

    public int getHardwareFlags() {
        return mHardwareFlags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Read back in the same order by createFromParcel.
        out.writeInt(mUserFlags);
        out.writeInt(mHardwareFlags);
    }

    public static final Parcelable.Creator<NfcTagInfoFlags> CREATOR = new Parcelable.Creator<NfcTagInfoFlags>() {
        public NfcTagInfoFlags createFromParcel(Parcel in) {
            final int userFlags = in.readInt();
            final int hardwareFlags = in.readInt();
            return new NfcTagInfoFlags(userFlags, hardwareFlags);
        }

        public NfcTagInfoFlags[] newArray(int size) {
            return new NfcTagInfoFlags[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(o instanceof NfcTagInfoFlags)) {
            return false;
        }

        final NfcTagInfoFlags other = (NfcTagInfoFlags) o;
        return mUserFlags == other.mUserFlags && mHardwareFlags == other.mHardwareFlags;
    }

    @Override
    public int hashCode() {
        // The usual 17/31 mix of both fields: for user 0x01 and hardware 0x02 it gives 31 * (527 +
        // 1) + 2 = 16370.
        return 31 * (17 * 31 + mUserFlags) + mHardwareFlags;
    }

    @Override
    public String toString() {
        // Hex without zero padding, so create(0x01, 0x02) prints
        // NfcTagInfoFlags{User=0x1,Hardware=0x2}.
        return "NfcTagInfoFlags{User=0x" + Integer.toHexString(mUserFlags)
                + ",Hardware=0x" + Integer.toHexString(mHardwareFlags) + "}";
    }
}
