/*
 * Adds nothing to ICallbackCode, giving these error-code-only result callbacks their own type.
 */
package com.welnonor.secom.push.honor.push.handler;

import com.welnonor.secom.push.honor.common.handler.ICallbackCode;

public interface DeleteTokenHandler extends ICallbackCode{
}
