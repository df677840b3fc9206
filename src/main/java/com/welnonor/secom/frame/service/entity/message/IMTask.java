/*
 * Gson model for a task instant message body. The JSON key "case" is mapped to caseInfo because
 * case is a Java keyword.
 */
package com.welnonor.secom.frame.service.entity.message;

import com.google.gson.annotations.SerializedName;

/**
 * 任务消息（im，task）：type 为任务类型，case.content 为任务内容
 */
public class IMTask {
    private String type;
    @SerializedName("case")
    private Case caseInfo;

    public String getType() {
        return type;
    }

    public Case getCase() {
        return caseInfo;
    }

    public static class Case {
        private String content;

        public String getContent() {
            return content;
        }
    }
}
