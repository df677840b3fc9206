package com.welnonor.secom.entity.suggest;

import com.google.gson.annotations.SerializedName;

/**
 * 反馈的附加信息, sent with a new suggestion: the account and its centre, the app's package and
 * version, and the phone's IMEI when it may be read.
 */
public class Meta {
    private String name;
    private String host;
    // "package" is a Java keyword, so the field takes another name
    @SerializedName("package")
    private String packageX;
    private String verCode;
    private String verName;
    private String phoneIMEI;

    public void setName(String name) {
        this.name = name;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPackageX(String packageX) {
        this.packageX = packageX;
    }

    public void setVerCode(String verCode) {
        this.verCode = verCode;
    }

    public void setVerName(String verName) {
        this.verName = verName;
    }

    public void setPhoneIMEI(String phoneIMEI) {
        this.phoneIMEI = phoneIMEI;
    }
}
