package com.welnonor.secom.lc.entity;

import com.welnonor.secom.entity.lc.LCChannel;

import java.io.Serializable;

/**
 * 乐橙设备信息里的一个通道，字段同 LCChannel
 */
public class ChannelInfo extends LCChannel implements Serializable {
}
