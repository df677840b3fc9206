/*
 * Keeps one process-wide MessageIssueInterceptor and asks it whether a Message should be
 * intercepted before it is issued. getInstance creates the single instance lazily under a class
 * lock, and every caller of that instance shares the one interceptor field.
 */
package com.welnonor.secom.frame.service.manager;

import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.frame.service.interceptor.MessageIssueInterceptor;

/**
 * 消息下发拦截管理器
 */
public class MessageIssueManager {

    private static final String TAG = MessageIssueManager.class.getSimpleName();

    private MessageIssueInterceptor mMessageIssueInterceptor;

    /** 单例模式 **/
    private static MessageIssueManager mInstance;

    public static MessageIssueManager getInstance() {
        if(mInstance == null) {
            synchronized (MessageIssueManager.class) {
                if(mInstance == null) {
                    mInstance = new MessageIssueManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Only one interceptor is kept, so registering a new one replaces any earlier one.
     */
    public void registerMessageIssueInterceptor(MessageIssueInterceptor interceptor) {
        mMessageIssueInterceptor = interceptor;
    }

    public void unregisterMessageIssueInterceptor() {
        mMessageIssueInterceptor = null;
    }

    /**
     * 调用拦截后下发Message数据
     * @param message 需要下发的Message
     * @return true::拦截, false::不拦截
     */
    public boolean interceptor(Message message) {
        // When no interceptor is registered, every message passes and the result is false.
        if(mMessageIssueInterceptor != null) {
            return mMessageIssueInterceptor.issue(message);
        } else {
            return false;
        }
    }
}
