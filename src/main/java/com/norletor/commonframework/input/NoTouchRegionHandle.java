package com.norletor.commonframework.input;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The id the input filter service gives a registered no-touch region. Handles with the same id
 * name the same region, also after crossing a Parcel.
 */
public final class NoTouchRegionHandle implements Parcelable {

    private final int mId;

    public NoTouchRegionHandle(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mId);
    }

    public static final Parcelable.Creator<NoTouchRegionHandle> CREATOR =
            new Parcelable.Creator<NoTouchRegionHandle>() {
        public NoTouchRegionHandle createFromParcel(Parcel in) {
            return new NoTouchRegionHandle(in.readInt());
        }

        public NoTouchRegionHandle[] newArray(int size) {
            return new NoTouchRegionHandle[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof NoTouchRegionHandle && mId == ((NoTouchRegionHandle) o).mId;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public String toString() {
        return "NoTouchRegionHandle{" + mId + "}";
    }
}
