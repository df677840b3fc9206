/*
 * Keeps a recording's file name with its start and stop in milliseconds, returns each time as a
 * new Calendar, and parcels all three in one fixed order.
 */
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Stand-in for the EZVIZ SDK's record file bean. A recording on the device's SD card, as the stand-in's
 * search (EZOpenSDK) finds it; the player looks it up again by fileName.
 */
public class EZDeviceRecordFile implements Parcelable {

    private final String mFileName;
    private final long mStartTime;
    private final long mStopTime;

    public EZDeviceRecordFile(String fileName, long startTime, long stopTime) {
        mFileName = fileName;
        mStartTime = startTime;
        mStopTime = stopTime;
    }

    public String getFileName() {
        return mFileName;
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
        dest.writeString(mFileName);
        dest.writeLong(mStartTime);
        dest.writeLong(mStopTime);
    }

    public static final Creator<EZDeviceRecordFile> CREATOR = new Creator<EZDeviceRecordFile>() {
        @Override
        public EZDeviceRecordFile createFromParcel(Parcel source) {
            return new EZDeviceRecordFile(source.readString(), source.readLong(), source.readLong());
        }

        @Override
        public EZDeviceRecordFile[] newArray(int size) {
            return new EZDeviceRecordFile[size];
        }
    };
}
