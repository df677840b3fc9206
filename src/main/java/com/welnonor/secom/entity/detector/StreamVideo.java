/*
 * Groups the stream channels that share one channel name, such as SD01, into a list created on
 * demand, and orders the groups by the number after the name's first two characters.
 */
package com.welnonor.secom.entity.detector;

import com.welnonor.secom.entity.StreamChannel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频通道信息
 * 多了name名称信息
 */
public class StreamVideo implements Serializable, Comparable<StreamVideo> {
    private String name; // 通道名称 比如SD01、SD02
    private int compare; // 排序
    private List<StreamChannel> channelList; // 码流

    public StreamVideo() {
    }

    public StreamVideo(String name, StreamChannel channel) {
        this.name = name;
        addStreamChannel(channel);
    }

    public void addStreamChannel(StreamChannel streamChannel) {
        // The list is created on the first add, so getChannelList returns null until a channel is
        // added or a list is set.
        if (channelList == null) {
            channelList = new ArrayList<>();
        }
        channelList.add(streamChannel);
    }

    public void addStreamChannel(int index, StreamChannel streamChannel) {
        if (channelList == null) {
            channelList = new ArrayList<>();
        }
        // On a new list only index 0 is valid; any index beyond the current size throws
        // IndexOutOfBoundsException.
        channelList.add(index, streamChannel);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<StreamChannel> getChannelList() {
        return channelList;
    }

    public void setChannelList(List<StreamChannel> channelList) {
        this.channelList = channelList;
    }

    public int getCompare() {
        return compare;
    }

    public void setCompare(int compare) {
        this.compare = compare;
    }

    // 按名称前两个字符之后的数字排序
    @Override
    public int compareTo(StreamVideo other) {
        int result = 0;
        try {
            int thisValue = Integer.parseInt(this.getName().substring(2));
            int otherValue = Integer.parseInt(other.getName().substring(2));
            // For SD01 against SD02 this gives 1 - 2 = -1, and the compare field plays no part in
            // it.
            result = thisValue - otherValue;
        } catch (Exception e) {
            // A null name, a name shorter than three characters or a non-numeric tail ends up
            // here, and the pair is then treated as equal.
            e.printStackTrace();
        }
        return result;
    }
}
