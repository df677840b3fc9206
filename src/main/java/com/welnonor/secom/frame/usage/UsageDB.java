/*
 * Holds one stored usage row as its numeric id and body text, both set once in the constructor and
 * only read afterwards.
 */
package com.welnonor.secom.frame.usage;

/**
 * usage 表中的一条待提交记录
 */
public class UsageDB {
    private int id;
    private String body;

    public UsageDB(int id, String body) {
        this.id = id;
        this.body = body;
    }

    public int getId() {
        return id;
    }

    public String getBody() {
        return body;
    }
}
