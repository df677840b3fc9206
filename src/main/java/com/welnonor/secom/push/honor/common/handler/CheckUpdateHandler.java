/*
 * Adds no members to ICallbackCode; a separate type for callbacks that report only an integer
 * error code.
 */
package com.welnonor.secom.push.honor.common.handler;

public interface CheckUpdateHandler extends ICallbackCode {
}
