/*
 * Summarises unread items as a count plus the mid and time at each end of the range. The times
 * stay unparsed strings, and the ints default to 0.
 */
package com.welnonor.secom.frame.service.entity.user;

public class UnReads {
    private int cnt;
    private int start_mid;
    private String start_time;
    private int end_mid;
    private String end_time;

    /**
     * Reads cnt, even though its setter is named setCnt.
     */
    public int getCount() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }

    public int getStart_mid() {
        return start_mid;
    }

    public void setStart_mid(int start_mid) {
        this.start_mid = start_mid;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public int getEnd_mid() {
        return end_mid;
    }

    public void setEnd_mid(int end_mid) {
        this.end_mid = end_mid;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }
}
