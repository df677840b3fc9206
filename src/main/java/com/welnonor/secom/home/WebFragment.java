/*
 * Shows any web address inside the app. newInstance puts the address in the arguments, onCreate
 * reads it back, and onActivityCreated turns on JavaScript and loads it into the bound WebView.
 * Each page title the WebView reports is copied into the toolbar. A back press walks the WebView
 * history before leaving, and the WebView is destroyed when the view goes away.
 */
package com.welnonor.secom.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.view.BaseToolBar;

/**
 * 网页：显示参数 url 的页面
 */
public class WebFragment extends BaseFragment {
    private static final String TAG = "WebFragment";
    public static final String URL = "url";

    @Id(id = R.id.tb_web) private BaseToolBar mToolbar;
    @Id(id = R.id.wv_web) private WebView mWebView;

    private String mUrl;

    /**
     * Build the fragment through this method so the address survives in the arguments Bundle; a
     * plain constructor leaves mUrl null and nothing is loaded.
     */
    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUrl = getArguments().getString(URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 链接在本页面内打开
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Runs again on every page title the WebView reports, so the toolbar follows
                // navigation inside the page.
                setTitle(title);
            }
        });
        // A null or empty address loads nothing and leaves the WebView blank.
        if (!TextUtils.isEmpty(mUrl)) {
            mLog.d("load " + mUrl);
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    @Override
    public boolean onBackPressed() {
        // 先在网页内后退
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // Called before super.onDestroyView, while the bound reference still points at the
            // view being torn down.
            mWebView.destroy();
        }
        super.onDestroyView();
    }
}
