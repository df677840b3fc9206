package com.welnonor.secom.entity;

/**
 * 首页项目 (see ProjectFactory): an id, a title, an optional tip, an image resource and an icon
 * resource (0 when none is given).
 */
public class Project {
    private int id;
    private String title;
    private String tip;
    private int image;
    private int icon;

    public Project(int id, String title, int image) {
        this.id = id;
        this.title = title;
        this.image = image;
    }

    public Project(int id, String title, String tip, int image) {
        this.id = id;
        this.title = title;
        this.tip = tip;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTip() {
        return tip;
    }

    public int getImage() {
        return image;
    }

    public int getIcon() {
        return icon;
    }
}
