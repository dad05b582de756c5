package com.norletor.commonframework.nfc.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The user id stored on a tag, as raw bytes; getString reads them as UTF-8 text.
 */
public final class NfcUserId implements Parcelable {

    private final byte[] mBytes;

    /**
     * The array is kept as given, not copied.
     */
    public static NfcUserId create(byte[] bytes) {
        return new NfcUserId(bytes);
    }

    private NfcUserId(byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public String getString() {
        return new String(mBytes, StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByteArray(mBytes);
    }

    public static final Parcelable.Creator<NfcUserId> CREATOR = new Parcelable.Creator<NfcUserId>() {
        public NfcUserId createFromParcel(Parcel in) {
            return new NfcUserId(in.createByteArray());
        }

        public NfcUserId[] newArray(int size) {
            return new NfcUserId[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Compared by content, like the key bytes in NfcTagInfo.
        return o instanceof NfcUserId && Arrays.equals(mBytes, ((NfcUserId) o).mBytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mBytes);
    }
}
