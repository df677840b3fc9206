/*
 * Contract that returns a boolean verdict for each Message passed to issue.
 */
package com.welnonor.secom.frame.service.interceptor;

import com.welnonor.secom.frame.service.entity.Message;

public interface MessageIssueInterceptor {
    public boolean issue(Message message);
}
