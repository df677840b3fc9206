/*
 * Playback callbacks: stream Info when prepared, progress and buffer percentages with a Node,
 * cache and playback completion, and errors as Error objects.
 */
package com.welnonor.detector.listener;

import com.welnonor.detector.entity.Error;
import com.welnonor.detector.entity.Info;
import com.welnonor.detector.entity.Node;

public interface OnPlayListener {
    void onPrepared(Info info);
    void onProgress(int progress, Node head);
    void onBufferUpdate(int percent, Node head);
    void onCacheComplete();
    void onComplete();
    void onError(Error error);
}
