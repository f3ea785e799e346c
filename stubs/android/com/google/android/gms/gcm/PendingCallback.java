// Stand-in for Google Play services' GCM PendingCallback (GCM is not served here): the parcelable callback
// handle a task intent carries; it holds nothing.
package com.google.android.gms.gcm;

import android.os.Parcel;
import android.os.Parcelable;

public class PendingCallback implements Parcelable {
    public PendingCallback(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<PendingCallback> CREATOR = new Creator<PendingCallback>() {
        @Override
        public PendingCallback createFromParcel(Parcel in) {
            return new PendingCallback(in);
        }

        @Override
        public PendingCallback[] newArray(int size) {
            return new PendingCallback[size];
        }
    };
}
