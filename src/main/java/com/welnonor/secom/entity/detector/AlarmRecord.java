/*
 * Wrapper for a list of alarm messages; getResult returns null when nothing has assigned the list.
 */
package com.welnonor.secom.entity.detector;

import com.welnonor.secom.frame.service.entity.Message;

import java.util.List;

/**
 * 报警记录查询结果: {"result": [Message, ...]}.
 */
public class AlarmRecord {
    private List<Message> result;

    public List<Message> getResult() {
        return result;
    }
}
