/*
 * Callback that receives one Message through its issue method.
 */
package com.welnonor.secom.frame.service.listener;

import com.welnonor.secom.frame.service.entity.Message;

public interface IssueMessageListener {
    public void issue(Message message);
}
