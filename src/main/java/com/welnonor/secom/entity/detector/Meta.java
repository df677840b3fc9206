package com.welnonor.secom.entity.detector;

import java.io.Serializable;

/**
 * 时间线/流的扩展信息(meta). A timeline's meta carries the device (tid, brand, model, name), a
 * stream's meta carries its dev, whose videos names the camera channel ("ch1").
 */
public class Meta implements Serializable {
    private String tid;
    private String brand;
    private String model;
    private String name;
    private Dev dev;

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Dev getDev() {
        return dev;
    }

    @Override
    public String toString() {
        return "Meta{" +
                "tid='" + tid + '\'' +
                ", brand='" + brand + '\'' +
                ", model='" + model + '\'' +
                ", name='" + name + '\'' +
                ", dev=" + dev +
                '}';
    }
}
