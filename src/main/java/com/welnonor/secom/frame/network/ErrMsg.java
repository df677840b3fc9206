/*
 * Builds the local ApiMsg reported when server data cannot be parsed.
 */
package com.welnonor.secom.frame.network;

import com.welnonor.secom.App;
import com.welnonor.secom.R;

/**
 * 说明：客户端本地的错误信息
 */
public class ErrMsg {
    public static final int PARSE_ERROR = 60001;
    /**
     * This is resolved once at class load, so App's context must already exist before ErrMsg is
     * first used.
     */
    private static final String PARSE_ERROR_MSG = App.getAppContext().getString(R.string.network_date_parser_error);
    public static ApiMsg parseError() {
        return new ApiMsg(PARSE_ERROR, PARSE_ERROR_MSG);
    }
}
