package com.welnonor.secom.entity.suggest;

import java.io.Serializable;
import java.util.List;

/**
 * 意见反馈, as the JY cloud's {@code /suggest/...} answers give it: the suggestion, its replies
 * (post) and, once closed, the user's score and evaluation. time is a UTC time.
 */
public class Suggest implements Serializable {
    private String id;
    private String userid;
    private String type;
    private String title;
    private String content;
    private String time;
    private boolean closed;
    private float score;
    private String evaluate;
    private List<Post> post;

    public String getId() {
        return id;
    }

    public String getUserid() {
        return userid;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public boolean isClosed() {
        return closed;
    }

    public float getScore() {
        return score;
    }

    public String getEvaluate() {
        return evaluate;
    }

    public List<Post> getPost() {
        return post;
    }
}
