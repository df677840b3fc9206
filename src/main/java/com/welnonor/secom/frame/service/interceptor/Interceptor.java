/*
 * Generic contract that turns a condition and a value into display text using an Android Context.
 */
package com.welnonor.secom.frame.service.interceptor;

import android.content.Context;

public interface Interceptor<T> {
    public String intercept(Context ctx, T condition, String value);
}
