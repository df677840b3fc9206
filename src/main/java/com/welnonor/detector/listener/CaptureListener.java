/*
 * Single callback reporting whether a capture succeeded, along with a file string.
 */
package com.welnonor.detector.listener;

public interface CaptureListener {
    void onCapture(boolean success, String file);
}
