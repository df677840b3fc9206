package com.welnonor.secom.entity;

/**
 * 个人设置列表项. type 1 is a group header (title only), type 2 a setting row with an id, an icon
 * and, when showCheckBox is set, a switch showing checked.
 */
public class PersonalItem {
    private int type;
    private int id;
    private String title;
    private boolean showCheckBox;
    private boolean checked;
    private int icon;

    public PersonalItem(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public PersonalItem(int type, int id, String title, int icon) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public PersonalItem(int type, int id, String title, boolean showCheckBox, boolean checked, int icon) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.showCheckBox = showCheckBox;
        this.checked = checked;
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowCheckBox() {
        return showCheckBox;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getIcon() {
        return icon;
    }
}
