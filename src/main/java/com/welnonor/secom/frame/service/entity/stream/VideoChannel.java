/*
 * Groups the streams of one channel under a name and sorts channels by the number that follows the
 * first two characters of the name. The stream list is created on the first add if it is still
 * null.
 */
package com.welnonor.secom.frame.service.entity.stream;

import java.util.ArrayList;
import java.util.List;

public class VideoChannel implements Comparable<VideoChannel> {
    private String name;
    private List<Stream> streamList;
    /**
     * Only read and written through its accessors; compareTo does not use it.
     */
    private int compare;

    public VideoChannel() {
    }

    public VideoChannel(String name, List<Stream> streamList) {
        this.name = name;
        this.streamList = streamList;
    }

    public void addStreamChannel(Stream streamChannel) {
        if (streamList == null) streamList = new ArrayList<>();
        this.streamList.add(streamChannel);
    }

    /**
     * Goes through List.add(int, E), so pos must be between 0 and the current size or an
     * IndexOutOfBoundsException is thrown.
     */
    public void addStreamChannel(int pos, Stream streamChannel) {
        if (streamList == null) streamList = new ArrayList<>();
        this.streamList.add(pos, streamChannel);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Stream> getStreamList() {
        return streamList;
    }

    public void setStreamList(List<Stream> streamList) {
        this.streamList = streamList;
    }

    public int getCompare() {
        return compare;
    }

    public void setCompare(int compare) {
        this.compare = compare;
    }

    @Override
    public int compareTo(VideoChannel another) {
        try {
            int i = Integer.parseInt(getName().substring(2));
            int j = Integer.parseInt(another.getName().substring(2));
            return i - j;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
