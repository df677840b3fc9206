/*
 * Serializable event pairing a tid string with an int message that is meant to hold one of the
 * four constants START through REMOVE; nothing in the class enforces that range.
 */
package com.welnonor.secom.event;

import java.io.Serializable;

public class FlowedUpdate implements Serializable {

    public static final int START = 17;
    public static final int END = 18;
    public static final int NEW = 19;
    public static final int REMOVE = 20;

    private String tid;
    private int message;

    public FlowedUpdate() {
    }

    public FlowedUpdate(String tid, int message) {
        this.tid = tid;
        this.message = message;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    /**
     * 获取事件信息类型
     *
     * @return
     */
    public int getMessage() {
        return message;
    }

    /**
     * 设置事件信息类型
     *
     * @param message
     */
    public void setMessage(int message) {
        this.message = message;
    }

    /**
     * 是否跟踪结束
     * @return
     */
    public boolean isFlowedComplete(){
        // Only END counts as complete; START, NEW, REMOVE and any other value, including 0 from
        // the no-arg constructor, return false.
        return message == END;
    }

}
