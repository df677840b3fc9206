package com.welnonor.secom.entity.device;

/**
 * 设备功能菜单项: an id, a title string resource and an icon drawable resource.
 */
public class DeviceFunctionMenu {
    private int id;
    private int title;
    private int icon;

    public DeviceFunctionMenu(int id, int title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public int getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
