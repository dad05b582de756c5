/*
 * Carries a screen Region across a Parcel to the input filter: writeToParcel nests the Region as a
 * Parcelable, and CREATOR reads it back with Region's class loader.
 */
package com.norletor.commonframework.input;

import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A screen area, in screen coordinates, in which the input filter drops touches.
 */
public final class NoTouchRegion implements Parcelable {

    private final Region mRegion;

    public NoTouchRegion(Region region) {
        mRegion = region;
    }

    public Region getRegion() {
        return mRegion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mRegion, flags);
    }

    public static final Parcelable.Creator<NoTouchRegion> CREATOR = new Parcelable.Creator<NoTouchRegion>() {
        public NoTouchRegion createFromParcel(Parcel in) {
            return new NoTouchRegion(in.readParcelable(Region.class.getClassLoader()));
        }

        public NoTouchRegion[] newArray(int size) {
            return new NoTouchRegion[size];
        }
    };

    @Override
    public String toString() {
        // Only the bounding rectangle is printed, so a region made of two separate rectangles
        // shows as the one rectangle enclosing both.
        return "NoTouchRegion{" + mRegion.getBounds().toShortString() + "}";
    }
}
