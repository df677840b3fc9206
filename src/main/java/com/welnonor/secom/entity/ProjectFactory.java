/*
 * Supplies the constant ids for home-screen items and builds the item lists shown to a user. The
 * ids are grouped by hundreds: 1xx for functions, 2xx for basic data, 3xx for queries, and the
 * four-digit 300x values for main-page cards. getFunctionList filters function entries by the
 * flags of the Role held in Arguments. getMainList returns a fixed pair of cards, and getBasicList
 * returns an empty list.
 */
package com.welnonor.secom.entity;

import android.content.Context;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.service.agent.Arguments;
import com.welnonor.secom.frame.service.agent.Role;

import java.util.ArrayList;
import java.util.List;

public class ProjectFactory {

    // 功能类别
    public final static int function_police = 101;
    public final static int function_maintain = 102;
    public final static int inspection_maintain = 103;
    public final static int inspection_repair = 104;
    public final static int inspection_installed = 105;
    public final static int inspection_shift = 106;
    public final static int inspection_stop = 107;
    public final static int inspection_run = 108;

    // 基础信息
    public final static int base_police_title = 201;
    public final static int base_tool_box = 202;
    public final static int base_privilege = 203;

    // 查询
    public final static int query_linkage = 301;
    public final static int query_user = 302;
    public final static int query_police = 303;
    public final static int query_maintain = 304;
    public final static int query_inspection = 305;

    // 主页
    public final static int old_main_one = 3001;
    public final static int old_main_two = 3002;
    public final static int old_main_threee = 3003;
    public final static int old_main_four = 3004;

    /** 拿到功能项目列表 **/
    public static List<Project> getFunctionList(Arguments arguments, Context context){
        // Arguments must carry a non-null Role; otherwise the flag checks below throw
        // NullPointerException.
        Role role = arguments.getRole();
        List<Project> projects = new ArrayList<>();

        // Each flag adds at most one entry, in this fixed order; with every flag off, the list
        // still holds the repair entry alone.
        if (role.guard){
            // Each Project pairs an id with a localized title taken from context and an R.mipmap
            // icon.
            projects.add(new Project(function_police, context.getString(R.string.home_function_police), R.mipmap.ic_home_function_police));
        }
        if (role.worker){
            projects.add(new Project(function_maintain, context.getString(R.string.home_function_maintain), R.mipmap.ic_home_function_maintain));
        }
        if (role.inspect){
            projects.add(new Project(inspection_maintain, context.getString(R.string.home_function_inspection), R.mipmap.ic_home_inspection_maintain));
        }
        // Repair is added regardless of role, so the returned list is never empty.
        projects.add(new Project(inspection_repair, context.getString(R.string.home_function_repair), R.mipmap.ic_home_inspection_repair));
        if (role.panelInstaller){
            projects.add(new Project(inspection_installed, context.getString(R.string.home_function_panel_installed), R.mipmap.ic_home_inspection_installed));
        }
        if (role.panelShift){
            projects.add(new Project(inspection_shift, context.getString(R.string.home_function_panel_shift), R.mipmap.ic_home_inspection_shift));
        }
        if (role.panelStop){
            projects.add(new Project(inspection_stop, context.getString(R.string.home_function_panel_stop), R.mipmap.ic_home_inspection_stop));
        }
        if (role.panelRun){
            projects.add(new Project(inspection_run, context.getString(R.string.home_function_panel_run), R.mipmap.ic_home_inspection_run));
        }
        return projects;
    }

    /** 拿到基础数据列表 **/
    public static List<Project> getBasicList(Arguments arguments, Context context){
        // Ignores both parameters and returns a new empty list on each call.
        List<Project> projects = new ArrayList<>();
        return projects;
    }

    /** 拿到首页的列表 **/
    public static List<Project> getMainList(Arguments arguments, Context context){
        arguments.getAble();
        List<Project> projects = new ArrayList<>();
        // Builds exactly two cards, old_main_one and old_main_four, through the four-argument
        // Project constructor, each with a title, a tip line and an image; the role plays no part
        // in this list.
        projects.add(new Project(old_main_one, context.getString(R.string.home_one_title), context.getString(R.string.home_one_tip), R.mipmap.img_home_alarm));
        projects.add(new Project(old_main_four, context.getString(R.string.home_others_title), context.getString(R.string.home_others_tip), R.mipmap.img_home_other));
        return projects;
    }

}
