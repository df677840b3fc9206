/*
 * Single no-argument callback, onLoginComplete, for when login completes.
 */
package com.welnonor.secom.frame.service.listener;

public interface OnLoginCompleteCallback {
    public void onLoginComplete();
}
