/*
 * Callback pair marking the start and completion of a clean operation.
 */
package com.welnonor.detector.listener;

public interface OnCleanListener {
    void onStart();
    void onComplete();
}
