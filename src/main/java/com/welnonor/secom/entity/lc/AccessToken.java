/*
 * Plain holder pairing a string id with an AccessTokenResult, each read and written through
 * accessors that do no checks.
 */
package com.welnonor.secom.entity.lc;

public class AccessToken {
    private String id;
    private AccessTokenResult result;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public AccessTokenResult getResult() {
        return result;
    }

    public void setResult(AccessTokenResult result) {
        this.result = result;
    }
}
