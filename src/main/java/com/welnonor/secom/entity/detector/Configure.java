/*
 * Holds one linkage configuration record as plain fields: a numeric id, a panel client id, an
 * event code, a videotid string, a channel number, a remark, two image paths for the normal and
 * abnormal states, and before and after time parameters. The class only stores and prints these
 * values and does no validation or conversion of its own.
 */
package com.welnonor.secom.entity.detector;

import java.io.Serializable;

/**
 * 联动的配置信息
 */
public class Configure implements Serializable {
	//主键ID
	private int _id;
	//面板ID
	private String clientid;
	//事件码
	private String eventcode;
	//videoTid
	private String videotid;
	//通道
	private int channel;
	//事件含义备注
	private String remark;
	//安全状态图路径
	private String installimage;
	//异常状态图路径
	private String awayimage;
	//事件前时间参数
	private int beforesec;
	//事件后时间参数
	private int aftersec;

	/**
	 * The underscore in get_id and set_id follows the _id field name.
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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getInstallimage() {
		return installimage;
	}

	public void setInstallimage(String installimage) {
		this.installimage = installimage;
	}

	public String getAwayimage() {
		return awayimage;
	}

	public void setAwayimage(String awayimage) {
		this.awayimage = awayimage;
	}

	/**
	 * Int fields such as beforesec, aftersec, channel and _id read as 0 when they are never set.
	 */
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

	@Override
	public String toString() {
		// Prints all ten fields; string values are quoted, and a null string shows as null inside
		// the quotes.
		return "Configure{" +
				"_id=" + _id +
				", clientid='" + clientid + '\'' +
				", eventcode='" + eventcode + '\'' +
				", videotid='" + videotid + '\'' +
				", channel=" + channel +
				", remark='" + remark + '\'' +
				", installimage='" + installimage + '\'' +
				", awayimage='" + awayimage + '\'' +
				", beforesec=" + beforesec +
				", aftersec=" + aftersec +
				'}';
	}
}
