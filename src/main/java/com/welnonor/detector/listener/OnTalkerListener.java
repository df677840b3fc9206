/*
 * Callbacks for talk errors and for changes in connection state.
 */
package com.welnonor.detector.listener;

import com.welnonor.detector.entity.Error;

public interface OnTalkerListener {
    void onTalkError(Error error);
    void onConnect(boolean connected);
}
