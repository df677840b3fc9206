/*
 * Shows a web page inside a dialog. init inflates the dialog layout, gives the WebView a default
 * WebViewClient and wires the close label to dismiss. setUrl starts loading into that WebView, and
 * show resizes the window each time the dialog appears.
 */
package com.welnonor.secom.frame.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welnonor.secom.R;

/**
 * 网页对话框：显示给定地址的网页（隐私政策、用户协议）
 */
public class WebDialog extends Dialog {

    private WebView mWebView;

    public WebDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(context, R.layout.dialog_web, null);
        setContentView(view);
        mWebView = (WebView) view.findViewById(R.id.wv_dialog_web);
        // With a WebViewClient set, links the page opens load inside this WebView instead of being
        // handed to another app.
        mWebView.setWebViewClient(new WebViewClient());
        TextView closeTV = (TextView) view.findViewById(R.id.tv_dialog_web_close);
        closeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Can be called before or after show, because the WebView already exists once the constructor
     * returns.
     */
    public void setUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Multiplying before dividing keeps the integer math from truncating 4/5 to 0. For
            // example, a 1920-pixel-high screen gives a 1536-pixel dialog.
            params.height = getContext().getResources().getDisplayMetrics().heightPixels * 4 / 5;
            window.setAttributes(params);
        }
    }
}
