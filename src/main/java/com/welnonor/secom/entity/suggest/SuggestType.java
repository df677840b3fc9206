package com.welnonor.secom.entity.suggest;

/**
 * 反馈类型: id is the key sent to the server ("app", "pc", ...), title its shown name.
 */
public class SuggestType {
    private String id;
    private String title;

    public SuggestType(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
