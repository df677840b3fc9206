/*
 * Turns a command key and its comma-separated value into a localized description from Android
 * string resources. It returns null for unknown keys and for a "get" whose value is not exactly
 * "get,status,all".
 */
package com.welnonor.secom.frame.service.interceptor;

import android.content.Context;

import com.welnonor.secom.R;

public class CmdInterceptor
        implements Interceptor<String> {
    @Override
    public String intercept(Context ctx, String key, String value) {
        String descript = null;

        // Switching on a String throws NullPointerException when key is null.
        switch (key) {
            case "away":
                descript = ctx.getString(R.string.service_request_away);
                break;
            case "open":
                descript = ctx.getString(R.string.service_request_open);
                break;
            case "bypass":
                // The value must have at least two fields. "bypass,1,Front" appends "Front", and
                // "bypass,5" appends "5".
                String[] split = value.split(",");
                if (split.length > 2) {
                    descript = ctx.getString(R.string.service_request_bypass) + split[2];
                } else {
                    descript = ctx.getString(R.string.service_request_bypass) + split[1];
                }
                break;
            case "unbypass":
                split = value.split(",");
                if (split.length > 2) {
                    descript = ctx.getString(R.string.service_request_unbypass) + split[2];
                } else {
                    descript = ctx.getString(R.string.service_request_unbypass) + split[1];
                }
                break;
            case "output-action":
                split = value.split(",");
                // The second field is optional here; without it only the surrounding texts remain.
                descript = ctx.getString(R.string.interceptor_output) +
                        (split.length > 1 ? split[1] : "") +
                        ctx.getString(R.string.interceptor_output_open);
                break;
            case "output-reset":
                split = value.split(",");
                descript = ctx.getString(R.string.interceptor_output) +
                        (split.length > 1 ? split[1] : "") +
                        ctx.getString(R.string.interceptor_output_close);
                break;
            case "query":
                descript = ctx.getString(R.string.device_zone_refresh);
                break;
            case "get":
                if (value != null) {
                    // Only this exact value maps to the same refresh text as "query".
                    if (value.equals("get,status,all")) {
                        descript = ctx.getString(R.string.device_zone_refresh);
                    }
                }
                break;
            case "capture":
                // The value needs at least three fields. The literal text "*.ch" is removed from
                // the third field before it is appended after the channel label.
                split = value.split(",");
                descript = ctx.getString(R.string.service_capture)
                        + "  " + ctx.getString(R.string.service_channel) +
                        split[2].replace("*.ch", "");
                break;
        }

        return descript;
    }
}
