/*
 * Holds a stream timeline record, with id, name, app, a Meta object and creation and modification
 * times, plain accessors and a toString that lists all six fields.
 */
package com.welnonor.secom.entity.detector;

import java.io.Serializable;

public class StreamTimeline implements Serializable {
    private String id;
    private String name;
    private String app;
    private Meta meta;
    private String t_create;
    private String t_modified;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    /**
     * Both times stay as the raw strings they were set with; nothing here parses them or checks
     * their format.
     */
    public String getT_create() {
        return t_create;
    }

    public void setT_create(String t_create) {
        this.t_create = t_create;
    }

    public String getT_modified() {
        return t_modified;
    }

    public void setT_modified(String t_modified) {
        this.t_modified = t_modified;
    }

    @Override
    public String toString() {
        // String fields are quoted in the output, while meta is printed through its own toString.
        return "StreamTimeline{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", app='" + app + '\'' +
                ", meta=" + meta +
                ", t_create='" + t_create + '\'' +
                ", t_modified='" + t_modified + '\'' +
                '}';
    }
}
