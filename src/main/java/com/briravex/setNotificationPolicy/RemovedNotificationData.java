/*
 * Parcelable snapshot of a status bar notification holding only its package name and post time.
 */
package com.briravex.setNotificationPolicy;

import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

public class RemovedNotificationData implements Parcelable {
    public final String packageName;
    public final long when;

    RemovedNotificationData(StatusBarNotification notification) {
        this.packageName = notification.getPackageName();
        this.when = notification.getPostTime();
    }

    /**
     * Fields must be read in the order writeToParcel writes them: the string first, then the long.
     */
    protected RemovedNotificationData(Parcel in) {
        packageName = in.readString();
        when = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeLong(when);
    }

    @Override
    public int describeContents() {
        // Zero, as the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<RemovedNotificationData> CREATOR = new Creator<RemovedNotificationData>() {
        @Override
        public RemovedNotificationData createFromParcel(Parcel in) {
            return new RemovedNotificationData(in);
        }

        @Override
        public RemovedNotificationData[] newArray(int size) {
            return new RemovedNotificationData[size];
        }
    };
}
