/*
 * Serializable event carrying one integer result code for a login attempt, with helpers that read
 * it. Any positive code counts as success, and the message text is resolved from app string
 * resources through the application context at the moment it is asked for.
 */
package com.welnonor.secom.event;

import com.welnonor.secom.App;
import com.welnonor.secom.R;

import java.io.Serializable;

public class Connect implements Serializable {

    private int code;

    public Connect() {
    }

    public Connect(int code) {
        this.code = code;
    }

    /**
     * 获取事件信息类型
     *
     * @return
     */
    public int getCode() {
        return code;
    }

    /**
     * 设置事件信息类型
     *
     * @param code
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * 是否Secom登录成功
     *
     * @return
     */
    public boolean isLoginSucceed() {
        return code > 0;
    }

    /**
     * 登录信息
     *
     * @return
     */
    public String getLoginMessage() {
        // Example: 5 gives the success text, -2 and -3 each get their own failure text, and 0 or
        // any other value falls to the generic failure text.
        if (code > 0) {
            return App.getAppContext().getString(R.string.service_login_succeed);
        } else {
            if (code == -2) {
                return App.getAppContext().getString(R.string.service_login_connect_failed);
            } else if (code == -3) {
                return App.getAppContext().getString(R.string.service_login_info_error);
            } else {
                return App.getAppContext().getString(R.string.service_login_failed);
            }
        }
    }
}
