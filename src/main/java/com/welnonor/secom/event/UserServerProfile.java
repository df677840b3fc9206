/*
 * Serializable event carrying one profile code that the two checks compare against two constants;
 * the no-arg constructor leaves it 0, which matches neither.
 */
package com.welnonor.secom.event;

import java.io.Serializable;

public class UserServerProfile implements Serializable {

    public static final int USER_INFO = 0x001;
    public static final int SERVER_PROFILE = 0x002;

    private int profileCode;

    public UserServerProfile() {
    }

    public UserServerProfile(int profileCode) {
        this.profileCode = profileCode;
    }

    /**
     * 获取用户信息类型
     *
     * @return
     */
    public int getProfileCode() {
        return profileCode;
    }

    /**
     * 设置用户信息类型
     *
     * @param profileCode
     */
    public void setProfileCode(int profileCode) {
        this.profileCode = profileCode;
    }

    /**
     * 是否获取UserInfo成功
     *
     * @return
     */
    public boolean isUserInfoSucceed() {
        // Both checks use exact equality, so they are never true together, even though the
        // constants look like bit values.
        return profileCode == USER_INFO;
    }

    /**
     * 是否获取ServerProfile成功
     *
     * @return
     */
    public boolean isServerProfileSucceed() {
        return profileCode == SERVER_PROFILE;
    }
}
