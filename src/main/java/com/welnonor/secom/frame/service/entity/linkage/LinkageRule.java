/*
 * Mutable bean for one linkage rule: ids and names (clientid, eventcode, videotid, videoname,
 * channelname, eventtext), channel numbers (channel, mainchannel) and integer timings (beforesec,
 * aftersec, beforesecEx, aftersecEx, delay). Each accessor reads or writes one field directly,
 * with no validation and no derived values.
 */
package com.welnonor.secom.frame.service.entity.linkage;

public class LinkageRule {

    /**
     * Int fields start at 0 and String fields at null, so an unset _id or channel reads as 0 and
     * cannot be told apart from an explicit zero.
     */
    private int _id;
    private String clientid;
    private String eventcode;
    private String videotid;
    private String videoname;
    private int channel;
    private String channelname;
    /**
     * The setters accept any int, so negative or very large second counts are stored unchanged.
     */
    private int beforesec;
    private int aftersec;
    private int mainchannel;
    private int beforesecEx;
    private int aftersecEx;
    private int delay;
    private String eventtext;

    /**
     * Accessor names follow the field names as they stand, including the underscore in get_id and
     * set_id.
     */
    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getEventcode() {
        return eventcode;
    }

    public void setEventcode(String eventcode) {
        this.eventcode = eventcode;
    }

    public String getVideotid() {
        return videotid;
    }

    public void setVideotid(String videotid) {
        this.videotid = videotid;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getBeforesec() {
        return beforesec;
    }

    public void setBeforesec(int beforesec) {
        this.beforesec = beforesec;
    }

    public int getAftersec() {
        return aftersec;
    }

    public void setAftersec(int aftersec) {
        this.aftersec = aftersec;
    }

    /**
     * The Ex timing pair has its own fields and accessors, separate from beforesec and aftersec;
     * setting one pair never changes the other.
     */
    public int getBeforesecEx() {
        return beforesecEx;
    }

    public void setBeforesecEx(int beforesecEx) {
        this.beforesecEx = beforesecEx;
    }

    public int getAftersecEx() {
        return aftersecEx;
    }

    public void setAftersecEx(int aftersecEx) {
        this.aftersecEx = aftersecEx;
    }

    public int getMainchannel() {
        return mainchannel;
    }

    public void setMainchannel(int mainchannel) {
        this.mainchannel = mainchannel;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getEventtext() {
        return eventtext;
    }

    public void setEventtext(String eventtext) {
        this.eventtext = eventtext;
    }

    public String getVideoname() {
        return videoname;
    }

    public void setVideoname(String videoname) {
        this.videoname = videoname;
    }

    public String getChannelname() {
        return channelname;
    }

    public void setChannelname(String channelname) {
        this.channelname = channelname;
    }
}
