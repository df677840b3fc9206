/*
 * Login callbacks for completion, success and failure; onFailed receives an error code, with 2
 * meaning network and 3 meaning account.
 */
package com.welnonor.secom.frame.service.listener;

public interface LoginListener {
    public static final int LOGIN_NETWORK_ERROR = 2;
    public static final int LOGIN_ACCOUNT_ERROR = 3;
    public void onLoginComplete();
    public void onSucceed();
    public void onFailed(int err_code);
}
