/*
 * Describes one entry of a playback menu, made of an id, a title and an icon resource, and builds
 * the fixed menus offered for each kind of player. Each static builder creates a new list, reads
 * its titles from string resources through the application context at call time, and picks which
 * of the six id constants to include. The id identifies the action, since the same id gets a
 * different title string in different menus.
 */
package com.welnonor.secom.entity;

import com.welnonor.secom.App;
import com.welnonor.secom.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述 : 菜单选项对象
 */

public class PlayMenu implements Serializable {
    /**
     * Holds one of the constants below; the no-argument constructor leaves it 0, which matches
     * none of them.
     */
    private int id;
    private String title;
    /**
     * Resource id into R.mipmap; the same icon is used for the same action in every menu.
     */
    private int icon;

    /**
     * Action ids 1 to 6 are distinct, so an entry's getId can be compared directly against them.
     */
    public static final int CAPTURE = 1;//抓拍
    public static final int TALKING = 2;//对讲
    public static final int LISTENER = 3;//监听
    public static final int CLOUD_VIDEO = 4;//云录像
    public static final int CARD_VIDEO = 5;//卡录像
    public static final int LOCAL_VIDEO = 6;//本地录像

    public PlayMenu() {
    }

    /**
     * Stores the values as given; nothing checks that id is one of the constants or that icon is a
     * real resource.
     */
    public PlayMenu(int id, String title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    /**
     * Four entries: capture, talk, listen and card recording, with no cloud or local recording.
     */
    public static List<PlayMenu> getDHPlayMenuList(){
        List<PlayMenu> list = new ArrayList<>();
        // App.getAppContext() must already be set up, since every title is looked up here; the
        // text follows the locale active at the moment of the call.
        list.add(new PlayMenu(PlayMenu.CAPTURE, App.getAppContext().getString(R.string.play_menu_dh_capture), R.mipmap.ic_play_menu_capture));
        list.add(new PlayMenu(PlayMenu.TALKING, App.getAppContext().getString(R.string.play_menu_dh_talk), R.mipmap.ic_play_menu_talking));
        list.add(new PlayMenu(PlayMenu.LISTENER, App.getAppContext().getString(R.string.play_menu_dh_listen), R.mipmap.ic_play_menu_listener));
        list.add(new PlayMenu(PlayMenu.CARD_VIDEO, App.getAppContext().getString(R.string.play_menu_dh_card_record), R.mipmap.ic_play_menu_card));
        return list;
    }

    /**
     * The fullest menu, with all six actions in id order.
     */
    public static List<PlayMenu> getLCPlayMenuList(){
        List<PlayMenu> list = new ArrayList<>();
        list.add(new PlayMenu(PlayMenu.CAPTURE, App.getAppContext().getString(R.string.play_menu_lc_capture), R.mipmap.ic_play_menu_capture));
        list.add(new PlayMenu(PlayMenu.TALKING, App.getAppContext().getString(R.string.play_menu_lc_talk), R.mipmap.ic_play_menu_talking));
        list.add(new PlayMenu(PlayMenu.LISTENER, App.getAppContext().getString(R.string.play_menu_lc_listen), R.mipmap.ic_play_menu_listener));
        list.add(new PlayMenu(PlayMenu.CLOUD_VIDEO, App.getAppContext().getString(R.string.play_menu_lc_cloud_record), R.mipmap.ic_play_menu_cloud));
        list.add(new PlayMenu(PlayMenu.CARD_VIDEO, App.getAppContext().getString(R.string.play_menu_lc_card_record), R.mipmap.ic_play_menu_card));
        list.add(new PlayMenu(PlayMenu.LOCAL_VIDEO, App.getAppContext().getString(R.string.play_menu_lc_local_record), R.mipmap.ic_play_menu_local));
        return list;
    }

    /**
     * Five entries: every action except local recording.
     */
    public static List<PlayMenu> getEZPlayMenuList(){
        List<PlayMenu> list = new ArrayList<>();
        list.add(new PlayMenu(PlayMenu.CAPTURE, App.getAppContext().getString(R.string.play_menu_ez_capture), R.mipmap.ic_play_menu_capture));
        list.add(new PlayMenu(PlayMenu.TALKING, App.getAppContext().getString(R.string.play_menu_ez_talk), R.mipmap.ic_play_menu_talking));
        list.add(new PlayMenu(PlayMenu.LISTENER, App.getAppContext().getString(R.string.play_menu_ez_listen), R.mipmap.ic_play_menu_listener));
        list.add(new PlayMenu(PlayMenu.CLOUD_VIDEO, App.getAppContext().getString(R.string.play_menu_ez_cloud_record), R.mipmap.ic_play_menu_cloud));
        list.add(new PlayMenu(PlayMenu.CARD_VIDEO, App.getAppContext().getString(R.string.play_menu_ez_card_record), R.mipmap.ic_play_menu_card));
        return list;
    }

    /**
     * Five entries: every action except cloud recording.
     */
    public static List<PlayMenu> getHMPlayMenuList(){
        List<PlayMenu> list = new ArrayList<>();
        list.add(new PlayMenu(PlayMenu.CAPTURE, App.getAppContext().getString(R.string.play_menu_hm_capture), R.mipmap.ic_play_menu_capture));
        list.add(new PlayMenu(PlayMenu.TALKING, App.getAppContext().getString(R.string.play_menu_hm_talk), R.mipmap.ic_play_menu_talking));
        list.add(new PlayMenu(PlayMenu.LISTENER, App.getAppContext().getString(R.string.play_menu_hm_listen), R.mipmap.ic_play_menu_listener));
        list.add(new PlayMenu(PlayMenu.CARD_VIDEO, App.getAppContext().getString(R.string.play_menu_hm_card_record), R.mipmap.ic_play_menu_card));
        list.add(new PlayMenu(PlayMenu.LOCAL_VIDEO, App.getAppContext().getString(R.string.play_menu_hm_local_record), R.mipmap.ic_play_menu_local));
        return list;
    }

    /**
     * Only capture, talk and listen, reusing the hm title strings, so these titles match the first
     * three entries of getHMPlayMenuList.
     */
    public static List<PlayMenu> getDetPlayMenuList(){
        List<PlayMenu> list = new ArrayList<>();
        list.add(new PlayMenu(PlayMenu.CAPTURE, App.getAppContext().getString(R.string.play_menu_hm_capture), R.mipmap.ic_play_menu_capture));
        list.add(new PlayMenu(PlayMenu.TALKING, App.getAppContext().getString(R.string.play_menu_hm_talk), R.mipmap.ic_play_menu_talking));
        list.add(new PlayMenu(PlayMenu.LISTENER, App.getAppContext().getString(R.string.play_menu_hm_listen), R.mipmap.ic_play_menu_listener));
        return list;
    }

    /**
     * The value to compare with the action constants when an entry is selected.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
