/*
 * Shows a modal progress dialog that runs a login through ThingsAgent and reports each stage in a
 * tip text. login() shows the window, starts an animated image, sizes the window, registers itself
 * for list-loading updates, then logs in either directly or after looking up host and port over
 * HTTPS. Every LoginListener and FlowedUpdateListener callback becomes a message on the handler,
 * so text changes and OnLoginListener calls run on the handler's thread, not the caller's. The
 * cancel button is the only way out, since back and outside touches are disabled.
 */
package com.welnonor.secom.frame.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.entity.UserInfo;
import com.welnonor.secom.frame.network.HttpsApiRequest;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.listener.FlowedUpdateListener;
import com.welnonor.secom.frame.service.listener.LoginListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * 登录弹出框
 *
 */

public class LoginDialog extends Dialog implements LoginListener, FlowedUpdateListener {
    /**
     * Message codes, one per callback; handleMessage switches on them, so the values must stay
     * distinct.
     */
    private static final int onSucceed = 101;
    private static final int onFailed = 102;
    private static final int onLoginComplete = 103;
    private static final int onStart = 104;
    private static final int onNew = 105;
    private static final int onEnd = 106;

    private TextView tipTV;
    private SimpleDraweeView imageView;

    /**
     * May stay null; every use checks it, and then only the tip text changes.
     */
    private OnLoginListener mOnLoginListener;

    public LoginDialog(Context context) {
        super(context);
        init(context);
    }

    public LoginDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    protected LoginDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_login, null);
        setContentView(view);
        tipTV = (TextView) view.findViewById(R.id.tv_dialog_login_tip);
        imageView = (SimpleDraweeView) view.findViewById(R.id.iv_dialog_loading);
        // Cancels the agent's login before telling the listener; the dialog is not dismissed here,
        // so the listener must do it.
        view.findViewById(R.id.tv_dialog_login_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThingsAgent.getInstance().cancelLogin();
                if (mOnLoginListener != null) {
                    mOnLoginListener.onCancel(LoginDialog.this);
                }
            }
        });
        // With both turned off, only the cancel button can end the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * Loads the resource URI into the image view; when the final image is set, an animated image
     * arrives as a non-null Animatable and is started, while a still image gives null and nothing
     * starts.
     */
    private void startAnimation() {
        String uri = "res://com.welnonor.secom/2131492878";
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                        if (anim != null) {
                            anim.start();
                        }
                    }
                })
                .build();
        imageView.setController(controller);
    }

    /**
     * The info decides the route: with domain login its server address is looked up first,
     * otherwise its address and port go straight to the agent.
     */
    public void login(final UserInfo info) {
        show();
        startAnimation();
        if (getWindow() != null) {
            // Width is three quarters of the screen in integer math, e.g. 1080 px gives 810;
            // height wraps the content.
            int width = getContext().getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = width * 3 / 4;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
        }
        // Registered before login starts so the list-loading callbacks (onStart, onNew, onEnd)
        // reach this dialog.
        ThingsAgent.getInstance().getThingsManager().setFlowedUpdateListener(this);
        if (info.isDomainLogin()) {
            HttpsApiRequest<HttpsDomain> request = new HttpsApiRequest<HttpsDomain>("https://api.cloud-service.example/opid2host") {
                @Override
                public void onSuccess(HttpsDomain domain) {
                    super.onSuccess(domain);
                    // A null domain starts no login, and the dialog stays on its current text
                    // until cancelled.
                    if (domain != null) {
                        // The int port is turned into a string to match the direct-login call
                        // below.
                        ThingsAgent.getInstance().login(info.getUserName(), info.getPasswordName(),
                                domain.getHost(), domain.getPort() + "", LoginDialog.this);
                    }
                }
            };
            // The server address is sent as the "opid" parameter, and get() sends the request only
            // after the parameter is added.
            request.addParam("opid", info.getServerAddress()).get();
        } else {
            ThingsAgent.getInstance().login(info.getUserName(), info.getPasswordName(),
                    info.getServerAddress(), info.getPort(), this);
        }
    }

    /**
     * Response type of the lookup request; only host and port are read by login().
     */
    private class HttpsDomain {
        private String name;
        private String host;
        private int port;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }

    public void setOnLoginListener(OnLoginListener onLoginListener) {
        mOnLoginListener = onLoginListener;
    }

    /**
     * The agent's onSucceed means the connection is up and maps to OnLoginListener.onConnect; full
     * login success comes later through onLoginComplete.
     */
    @Override
    public void onSucceed() {
        handler.sendEmptyMessage(onSucceed);
    }

    @Override
    public void onFailed(int error) {
        // The error code rides in arg1 and reaches OnLoginListener.onFailed unchanged.
        Message msg = handler.obtainMessage();
        msg.what = onFailed;
        msg.arg1 = error;
        handler.sendMessage(msg);
    }

    @Override
    public void onLoginComplete() {
        handler.sendEmptyMessage(onLoginComplete);
    }

    @Override
    public void onStart() {
        handler.sendEmptyMessage(onStart);
    }

    @Override
    public void onNew(String type, String message) {
        Message msg = handler.obtainMessage();
        msg.what = onNew;
        // Type and message are joined with a comma to fit in one obj; the handler splits them
        // apart again.
        msg.obj = type + "," + message;
        handler.sendMessage(msg);
    }

    @Override
    public void onEnd() {
        handler.sendEmptyMessage(onEnd);
    }

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that constructs the
     * dialog, and all UI work below runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case onSucceed:
                    tipTV.setText(getContext().getString(R.string.login_dialog_connect_succeed));
                    if (mOnLoginListener != null) {
                        mOnLoginListener.onConnect();
                    }
                    break;
                case onFailed:
                    tipTV.setText(getContext().getString(R.string.login_dialog_connect_failed));
                    if (mOnLoginListener != null) {
                        mOnLoginListener.onFailed(LoginDialog.this, msg.arg1);
                    }
                    break;
                case onLoginComplete:
                    tipTV.setText(getContext().getString(R.string.login_dialog_login_succeed));
                    if (mOnLoginListener != null) {
                        mOnLoginListener.onSucceed(LoginDialog.this);
                    }
                    break;
                case onStart:
                    tipTV.setText(getContext().getString(R.string.login_dialog_load_list));
                    break;
                // E.g. onNew("device", "Cam 1") arrives as "device,Cam 1", splits into two parts,
                // the first becomes the localized device label, and the text shows the prefix, the
                // label, a space and "Cam 1".
                case onNew:
                    String after = (String) msg.obj;
                    String[] strings = after.split(",");
                    // With fewer than two parts the text is left as it was; an unknown type keeps
                    // its raw string as the label.
                    if (strings.length > 1) {
                        switch (strings[0]) {
                            case "device":
                                strings[0] = getContext().getString(R.string.constant_type_device);
                                break;
                            case "user":
                                strings[0] = getContext().getString(R.string.constant_type_user);
                                break;
                            case "group":
                                strings[0] = getContext().getString(R.string.constant_type_group);
                                break;
                        }
                        tipTV.setText(getContext().getString(R.string.login_dialog_load_prefix) +
                                strings[0] + " " + strings[1]);
                    }
                    break;
                case onEnd:
                    tipTV.setText(getContext().getString(R.string.login_dialog_load_list_complete));
                    break;
            }
        }
    };

    /**
     * Every method except onConnect gets the dialog, so the listener can dismiss it.
     */
    public interface OnLoginListener {
        void onConnect();

        void onSucceed(LoginDialog dialog);

        void onFailed(LoginDialog dialog, int error);

        void onCancel(LoginDialog dialog);
    }
}
