package com.welnonor.detector.listener;

/**
 * Callback for capture results, capture errors and an in-memory queue reaching its count.
 */
public interface CaptureCallback {
    void onCapture(boolean success);
    void onError();
    void onQueueEnough(); // 内存队列达到数量
}
