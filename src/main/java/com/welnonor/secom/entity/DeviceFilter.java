/*
 * One entry in a list of device filters: a title plus a checked flag that can be toggled.
 */
package com.welnonor.secom.entity;

/**
 * 设备筛选项: a title and whether it is checked.
 */
public class DeviceFilter {
    private String title;
    private boolean checked;

    public DeviceFilter(String title, Boolean checked) {
        this.title = title;
        // A null Boolean counts as unchecked instead of failing on unboxing.
        this.checked = checked != null && checked;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
