/*
 * Shows the toolbox page: inflates its layout and titles the toolbar from a string resource once
 * the activity is created. The toolbar field is bound through the @Id annotation and handed back
 * to BaseFragment through getToolbar.
 */
package com.welnonor.secom.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.view.BaseToolBar;

/**
 * 工具箱页面（首页基础功能 202 打开）
 */
public class ToolBoxFragment extends BaseFragment {

    @Id(id = R.id.tb_tool_box) private BaseToolBar mToolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tool_box, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set here rather than in onCreateView, after BaseFragment's own
        // onActivityCreated has run.
        setTitle(getString(R.string.home_tool_box_title));
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }
}
