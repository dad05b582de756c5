/*
 * Lets an alarm operation cross a Parcel to the update service and be matched again later.
 * writeToParcel nests the PendingIntent as a Parcelable and CREATOR rebuilds the wrapper from it.
 * equals and hashCode defer to the wrapped PendingIntent, and Objects.equals lets two wrappers
 * holding null match.
 */
package com.norletor.commonframework;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * An alarm operation handed to the update service: the PendingIntent sent when the alarm fires.
 * Two instances carrying equal PendingIntents name the same alarm.
 */
public final class SMARTPendingIntent implements Parcelable {

    private final PendingIntent mPendingIntent;

    public SMARTPendingIntent(PendingIntent pendingIntent) {
        mPendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null PendingIntent is written as a null marker, which readParcelable turns back into
        // null.
        out.writeParcelable(mPendingIntent, flags);
    }

    public static final Parcelable.Creator<SMARTPendingIntent> CREATOR =
            new Parcelable.Creator<SMARTPendingIntent>() {
        public SMARTPendingIntent createFromParcel(Parcel in) {
            // The PendingIntent class loader is passed so readParcelable can find that class's
            // CREATOR.
            return new SMARTPendingIntent(
                    in.readParcelable(PendingIntent.class.getClassLoader()));
        }

        public SMARTPendingIntent[] newArray(int size) {
            return new SMARTPendingIntent[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof SMARTPendingIntent
                && Objects.equals(mPendingIntent, ((SMARTPendingIntent) o).mPendingIntent);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mPendingIntent);
    }
}
