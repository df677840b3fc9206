/*
 * Wraps one NET_RECORDFILE_INFO so its fields can be read through getters, and adds a display flag
 * for whether an image is shown.
 */
package com.welnonor.secom.entity;

import com.company.NetSDK.NET_RECORDFILE_INFO;

import java.io.Serializable;

public class Record implements Serializable {

    /**
     * Null after the no-argument constructor; in that case every getter that reads it, other than
     * getInfo, throws NullPointerException.
     */
    private NET_RECORDFILE_INFO info;

    /**
     * UI state only; it is kept apart from info and is false by default.
     */
    private boolean isShowImage;

    public Record() {
    }

    public Record(NET_RECORDFILE_INFO info) {
        this.info = info;
    }

    public NET_RECORDFILE_INFO getInfo() {
        return info;
    }

    public int getCh(){
        return info.ch;
    }

    public double getSize() {
        return info.size;
    }

    public String getStartTime(){
        return info.starttime.toString();
    }

    public String getEndTime(){
        return info.endtime.toString();
    }

    /**
     * Joins the toString forms of start and end with " - ", e.g. "A - B" for start A and end B.
     */
    public String getTime(){
        return info.starttime.toString() + " - " + info.endtime.toString();
    }

    public int getDriveNo() {
        return info.driveno;
    }

    public int getStartCluster() {
        return info.startcluster;
    }

    public byte getRecordFileType() {
        return info.nRecordFileType;
    }

    public byte getImportantRecID() {
        return info.bImportantRecID;
    }

    public byte getHint() {
        return info.bHint;
    }

    public byte getRecType() {
        return info.bRecType;
    }

    public boolean isShowImage() {
        return isShowImage;
    }

    public void setShowImage(boolean showImage) {
        isShowImage = showImage;
    }
}
