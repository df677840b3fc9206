/*
 * Wraps a single UserProfile held in the field result; it is null until setUserProfile is called.
 */
package com.welnonor.secom.frame.service.entity.user;

public class UserProfileResult {
    private UserProfile result;

    public UserProfile getUserProfile() {
        return result;
    }

    public void setUserProfile(UserProfile result) {
        this.result = result;
    }
}
