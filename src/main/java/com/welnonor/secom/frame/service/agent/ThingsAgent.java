/*
 * Connects the Things SDK to the app: initialize registers this object as the SDK's callback
 * target and builds the shared Arguments, ThingsManager and MessageManager. login starts a
 * connection, and onConnect reports the result to the current LoginListener; when the object flow
 * ends, onFlowedEnd fetches the user profile and server info and signals login completion.
 * addRequest records each SDK request id with its Request so onResponse can route the matching
 * reply, while pushed messages and variable notifications go to MessageManager and ThingsManager.
 * initialize must run first, since the request list and managers are created there.
 */
package com.welnonor.secom.frame.service.agent;

import android.app.Application;
import android.util.Log;

import com.welnonor.sdk.ThingsImp;
import com.welnonor.sdk.ThingsSDK;
import com.welnonor.secom.frame.service.constant.Api;
import com.welnonor.secom.frame.service.constant.Keys;
import com.welnonor.secom.frame.service.entity.user.ServerInfo;
import com.welnonor.secom.frame.service.entity.user.UserProfileResult;
import com.welnonor.secom.frame.service.listener.FlowedUpdateCallback;
import com.welnonor.secom.frame.service.listener.LoginListener;
import com.welnonor.secom.frame.service.listener.OnLoginCompleteCallback;
import com.welnonor.secom.frame.service.manager.MessageManager;
import com.welnonor.secom.frame.service.manager.ThingsManager;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.frame.service.request.RequestNode;
import com.welnonor.secom.frame.service.utils.SPUtils;
import com.welnonor.secom.frame.usage.UsageManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Things SDK 层代理，统一处理回调和调用接口
 */
public class ThingsAgent implements ThingsImp, FlowedUpdateCallback {
    private static final String TAG = "ThingsAgent";

    private static ThingsAgent mInstance;
    private Application app;
    /**
     * Replaced on every login call, so only the latest caller hears connect and completion
     * results; while it is null, onConnect ignores every result.
     */
    private LoginListener mLoginListener;
    private OnLoginCompleteCallback mOnLoginCompleteCallback;
    private Arguments mArguments;
    private ThingsManager mThingsManager;
    private MessageManager mMessageManager;
    /**
     * Requests sent by addRequest that are still awaiting a reply; onResponse removes an entry
     * once its id is matched.
     */
    private List<RequestNode> mRequestNodeList;

    /**
     * Double-checked lazy creation: the outer test skips locking after the first call, and the
     * inner test under the class lock stops two threads that both saw null from each building an
     * instance.
     */
    public static ThingsAgent getInstance() {
        if (mInstance == null) {
            synchronized (ThingsAgent.class) {
                if (mInstance == null) {
                    mInstance = new ThingsAgent();
                }
            }
        }
        return mInstance;
    }

    /**
     * 初始化 Things SDK 代理
     *
     * @param app 应用程序对象
     */
    public void initialize(Application app) {
        this.app = app;
        ThingsSDK.init();
        ThingsSDK.setDebug(true);
        // Registers this object so the SDK's connect, response, post and notify events reach the
        // overridden callbacks below.
        ThingsSDK.setThingsImp(this);
        mRequestNodeList = new ArrayList<>();
        mArguments = new Arguments(app);
        mThingsManager = new ThingsManager(app, this);
        mMessageManager = new MessageManager(app);
    }

    /**
     * 设置登录结束时回调
     *
     * @param callback  回调函数
     */
    public void setOnLoginComplete(OnLoginCompleteCallback callback) {
        this.mOnLoginCompleteCallback = callback;
    }

    /**
     * 获取参数对象
     *
     * @return Arguments 对象
     */
    public Arguments getArguments() {
        return mArguments;
    }

    /**
     * 获取 Things 管理器对象
     *
     * @return  ThingsManager 对象
     */
    public ThingsManager getThingsManager() {
        return mThingsManager;
    }

    /**
     * 获取消息管理器对象
     *
     * @return  MessageManager 对象
     */
    public MessageManager getMessageManager() {
        return mMessageManager;
    }

    /**
     * 开始登录流程
     *
     * @param account   账号
     * @param password  密码
     * @param ip        服务器ip
     * @param port      服务器端口
     * @param loginListener 登录回调
     */
    public void login(String account, String password, String ip, String port, LoginListener loginListener) {
        mLoginListener = loginListener;
        // A fresh thing is created before the login info is set and the connection started; the
        // result comes back through onConnect.
        ThingsSDK.newThing();
        ThingsSDK.setLoginInfo("host:" + ip + ";port:" + port, account, password);
        ThingsSDK.connectServer();
        // 更新数据
        UsageManager.getInstance().saveCenterIp(ip);
        if (mArguments != null) {
            mArguments.setAccount(account);
            mArguments.setPassword(password);
            mArguments.setIp(ip);
            mArguments.setPort(port);
        }
    }

    /**
     * 取消登录流程
     */
    public void cancelLogin() {
        // Undoes login in reverse order: stop connecting, then release the thing, then drop cached
        // arguments; mArguments is used without a null check, so initialize must have run.
        ThingsSDK.cancelConnectServer();
        ThingsSDK.releaseThing();
        mArguments.clearCache();
        SPUtils.savePref(app, Keys.centerName, "");
    }

    /**
     * 连接回调
     *
     * @param retval    返回码
     * @param session   会话编号
     */
    @Override
    public void onConnect(final int retval, final byte[] session) {
        Log.d(TAG, "onConnect() code is " + retval);
        // With no listener set, every result is ignored, including storing the session.
        if (mLoginListener != null) {
            // Any positive code counts as success; -2 and -3 cancel the login and report 2 or 3,
            // and every other code (0, -1, below -3) produces no callback.
            if (retval > 0) {
                // 获取会话编号
                try {
                    if (mArguments != null) {
                        // If decoding throws, the exception is only logged and session and tid
                        // stay unset, but onSucceed still fires.
                        mArguments.setSession(new String(session, "UTF-8"));
                        mArguments.setTid(ThingsSDK.getSyncVar("", ""));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                mLoginListener.onSucceed();
            } else if (retval == -2) {
                cancelLogin();
                mLoginListener.onFailed(2);
            } else if (retval == -3) {
                cancelLogin();
                mLoginListener.onFailed(3);
            }
        }
    }

    /**
     * 异步消息回调
     *
     * @param subject  消息主题
     * @param message   消息体
     */
    @Override
    public void onThingsPost(byte[] subject, byte[] message) {
        if (mMessageManager != null) {
            mMessageManager.message(new String(subject), new String(message));
        }
    }

    /**
     * 接收对象流更新数据
     *
     * @param data  对象流数据
     */
    @Override
    public void onFlowedUpdate(final int id, final String data) {
        if (mThingsManager != null) {
            mThingsManager.onFlowedUpdate(id, data);
        }
    }

    /**
     * 对象流所有数据接收完成回调
     */
    @Override
    public void onFlowedEnd() {
        // Completion is signalled from the profile reply alone: on success the profile is parsed
        // first, then the login listener and the completion callback are called in that order.
        Request<UserProfileResult> request = new Request<UserProfileResult>(Api.GET_USER_PROFILE) {
            @Override
            public void onSuccess(UserProfileResult result) {
                super.onSuccess(result);
                if (result != null && mArguments != null) {
                    mArguments.parserProfile(result.getUserProfile());
                }
                if (mLoginListener != null) {
                    mLoginListener.onLoginComplete();
                }
                if (mOnLoginCompleteCallback != null) {
                    mOnLoginCompleteCallback.onLoginComplete();
                }
            }
        };
        request.send();
        // Handled apart from the profile reply; nothing in completion depends on the picture port
        // being set.
        Request<ServerInfo> infoRequest = new Request<ServerInfo>(Api.GET_SERVER_INFO) {
            @Override
            public void onSuccess(ServerInfo result) {
                super.onSuccess(result);
                if (result != null && mArguments != null) {
                    mArguments.setPicturePort(result.getDefaultJpgDownloadPort());
                }
            }
        };
        infoRequest.send();
    }

    /**
     * 请求回调
     *
     * @param retval    返回码
     * @param reqId 请求编号
     * @param payLoad 请求返回数据
     * @param context   请求上下文
     */
    @Override
    public void onResponse(int retval, int reqId, byte[] payLoad, byte[] context) {
        Log.d(TAG, "onResponse() statusCode:" + retval + "  reqId:" + reqId + "  body:" + new String(payLoad)
                + "  context:" + new String(context));
        if (mRequestNodeList != null && mRequestNodeList.size() > 0) {
            // Linear search by request id; only the first match is called and removed, and a reply
            // with no matching node is dropped.
            for (RequestNode node : mRequestNodeList) {
                if (node != null && node.getRequestId() == reqId) {
                    node.getRequestCallback().onCallback(retval, payLoad, context);
                    // The return right after the removal means the for-each iterator never
                    // advances past the change, so no ConcurrentModificationException is thrown.
                    mRequestNodeList.remove(node);
                    return;
                }
            }
        }
    }

    /**
     * 通知回调
     *
     * @param reqId 请求编号
     * @param notify    通知参数
     */
    @Override
    public void onVarsPost(int reqId, byte[] notify) {
        if (mThingsManager != null) {
            mThingsManager.onThingsUpdate(reqId, new String(notify));
        }
    }

    /**
     * 添加请求
     *
     * @param request 请求类
     */
    public void addRequest(Request request) {
        if (mRequestNodeList != null) {
            // The value ThingsSDK.request returns becomes the node's request id, which onResponse
            // compares with reqId; if the list is null, ThingsSDK.request is not called at all.
            mRequestNodeList.add(
                    new RequestNode(request, ThingsSDK.request(request.getAddress(), request.getCmd(),
                    request.getContext())));
        }
    }

}
