/*
 * Wrapper for the list of recording files; getResult may return null since the class never assigns
 * it.
 */
package com.welnonor.secom.entity.detector;

import java.util.List;

/**
 * 侦测器录像查询结果: {"result": [DetRecord, ...]}.
 */
public class DetRecordResult {
    private List<DetRecord> result;

    public List<DetRecord> getResult() {
        return result;
    }
}
