/*
 * Holds a cloud recording's id and its start and stop in epoch milliseconds; the Parcel is written
 * and read back in the same field order.
 */
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Stand-in for the EZVIZ SDK's record file bean. A recording kept in the EZVIZ cloud, as the stand-in's
 * search (EZOpenSDK) finds it; the player looks it up again by fileId.
 */
public class EZCloudRecordFile implements Parcelable {

    private final String mFileId;
    private final long mStartTime;
    private final long mStopTime;

    public EZCloudRecordFile(String fileId, long startTime, long stopTime) {
        mFileId = fileId;
        mStartTime = startTime;
        mStopTime = stopTime;
    }

    public String getFileId() {
        return mFileId;
    }

    public Calendar getStartTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStartTime);
        return calendar;
    }

    public Calendar getStopTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStopTime);
        return calendar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFileId);
        dest.writeLong(mStartTime);
        dest.writeLong(mStopTime);
    }

    public static final Creator<EZCloudRecordFile> CREATOR = new Creator<EZCloudRecordFile>() {
        @Override
        public EZCloudRecordFile createFromParcel(Parcel source) {
            return new EZCloudRecordFile(source.readString(), source.readLong(), source.readLong());
        }

        @Override
        public EZCloudRecordFile[] newArray(int size) {
            return new EZCloudRecordFile[size];
        }
    };
}
