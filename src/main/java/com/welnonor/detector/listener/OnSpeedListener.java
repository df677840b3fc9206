/*
 * Single callback that reports a speed as an int value.
 */
package com.welnonor.detector.listener;

public interface OnSpeedListener {
    void onSpeed(int speed);
}
