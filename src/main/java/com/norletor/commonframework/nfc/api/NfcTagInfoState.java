package com.norletor.commonframework.nfc.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the tag info read from a tag: valid data, data that can't be used, or a blank tag.
 */
public enum NfcTagInfoState implements Parcelable {
    Valid,
    Invalid,
    Blank;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name());
    }

    public static final Parcelable.Creator<NfcTagInfoState> CREATOR = new Parcelable.Creator<NfcTagInfoState>() {
        public NfcTagInfoState createFromParcel(Parcel in) {
            return NfcTagInfoState.valueOf(in.readString());
        }

        public NfcTagInfoState[] newArray(int size) {
            return new NfcTagInfoState[size];
        }
    };
}
