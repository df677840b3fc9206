/*
 * Maps a fixed set of suggestion type codes to localized display names, both as an ordered list
 * for picking a type and as a single lookup by code. Both methods read the same five string
 * resources through the given Context, so adding or renaming a type means changing both in step.
 */
package com.welnonor.secom.entity.suggest;

import android.content.Context;

import com.welnonor.secom.R;

import java.util.ArrayList;
import java.util.List;

public class SuggestProvider {

    /**
     * Builds a new list on each call, in the fixed order app, pc, jx, hardware, other; each entry
     * pairs the code with its string resolved through ctx.
     */
    public static List<SuggestType> getSuggestTypeList(Context ctx) {
        List<SuggestType> list = new ArrayList<>();
        list.add(new SuggestType("app", ctx.getString(R.string.suggest_type_app)));
        list.add(new SuggestType("pc", ctx.getString(R.string.suggest_type_pc)));
        list.add(new SuggestType("jx", ctx.getString(R.string.suggest_type_jx)));
        list.add(new SuggestType("hardware", ctx.getString(R.string.suggest_type_hardware)));
        list.add(new SuggestType("other", ctx.getString(R.string.suggest_type_other)));
        return list;
    }

    /**
     * An unknown code yields an empty string rather than null, while a null type throws, as any
     * Java switch on a null String does.
     */
    public static String getTypeName(Context ctx, String type) {
        switch (type) {
            case "app":
                return ctx.getString(R.string.suggest_type_app);
            case "pc":
                return ctx.getString(R.string.suggest_type_pc);
            case "jx":
                return ctx.getString(R.string.suggest_type_jx);
            case "hardware":
                return ctx.getString(R.string.suggest_type_hardware);
            case "other":
                return ctx.getString(R.string.suggest_type_other);
            default:
                return "";
        }
    }
}
