/*
 * Keeps an in-memory list of Things synced from the SDK and updates it as sync notifications
 * arrive. onFlowedUpdate drives a full sync: START clears the list, NEW and REMOVE add or drop one
 * entry, and END notifies the listener and the FlowedUpdateCallback. Each entry is built by
 * reading the tid's sync variable through ThingsSDK and parsing it with Gson. onThingsUpdate
 * re-reads one tid and replaces its entry in place, and the lookup methods read the same list.
 */
package com.welnonor.secom.frame.service.manager;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.welnonor.sdk.ThingsSDK;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.service.listener.FlowedUpdateCallback;
import com.welnonor.secom.frame.service.listener.FlowedUpdateListener;
import com.welnonor.secom.frame.service.listener.ThingsUpdateListener;
import com.welnonor.secom.frame.service.utils.SPUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 终端管理类
 *
 */
public class ThingsManager {

    private static final String TAG = "ThingsManager";

    private Application app;

    /**  MESSAGE  **/
    private static final int START = 17;
    /**
     * These are the notification codes that onFlowedUpdate matches; any other code is ignored.
     */
    private static final int END = 18;
    private static final int NEW = 19;
    private static final int REMOVE = 20;

    /**
     * Created empty in the constructor and never reassigned; START clears it, and NEW, REMOVE and
     * onThingsUpdate change it.
     */
    private List<Things> mThingsList;

    public List<Things> getThingsList() {
        // Returns the list itself, not a copy, so callers see later sync changes.
        return mThingsList;
    }

    public List<Things> getThingsList(String type) {
        if(mThingsList != null) {
            // A new list is built on each call, and entries of another type, such as "group" when
            // "user" was asked for, are left out.
            List<Things> list = new ArrayList<>();
            for (Things things : mThingsList) {
                if (things.getType().equals(type)) {
                    list.add(things);
                }
            }
            return list;
        }
        return new ArrayList<>();
    }

    public Things getThings(String id) {
        // This is a linear search by tid, and a miss returns an empty Things instead of null, so
        // callers cannot use null to detect an unknown tid.
        for (Things things : mThingsList) {
            if (things.getTid().equals(id)) {
                return things;
            }
        }
        return new Things();
    }

    /** 云同步list of tid 回调接口 **/
    private FlowedUpdateListener mFlowedUpdateListener;

    private FlowedUpdateCallback mFlowedUpdateCallback;

    public void setFlowedUpdateListener(FlowedUpdateListener flowedUpdateListener) {
        this.mFlowedUpdateListener = flowedUpdateListener;
    }

    /** 云同步数据回调接口 **/
    private ThingsUpdateListener mThingsUpdateListener;
    public void setThingsUpdateListener(ThingsUpdateListener task) {
        this.mThingsUpdateListener = task;
    }

    public ThingsManager(Application app, FlowedUpdateCallback callback) {
        this.app = app;
        this.mFlowedUpdateCallback = callback;
        mThingsList = new ArrayList<>();
    }
    public void onFlowedUpdate(int type, String tag) {
        Log.d(TAG, "onFlowedUpdate() msg:" + type + "  tid:" + tag);
        // A NEW for a tid already in the list adds a second entry, because addThings does not
        // check for duplicates.
        switch (type) {
            case START:
                mThingsList.clear();
                if(mFlowedUpdateListener != null) {
                    mFlowedUpdateListener.onStart();
                }
                break;
            case NEW:
                addThings(tag);
                break;
            case REMOVE:
                removeThings(tag);
                break;
            case END:
                if(mFlowedUpdateListener != null) {
                    mFlowedUpdateListener.onEnd();
                }
                if(mFlowedUpdateCallback != null) {
                    mFlowedUpdateCallback.onFlowedEnd();
                }
                break;
        }
    }

    private void addThings(String tid) {
        // An empty value, the default passed to getNode, means there is no data, so the tid is
        // skipped without notifying anyone.
        String data = getNode(tid, "");
        Things things = null;
        if(!TextUtils.isEmpty(data)) {
            try {
                things = new Gson().fromJson(data, Things.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // A parse error or a null parse result also skips the tid.
            if(things == null)  {
                return;
            }
            mThingsList.add(things);
            if(mFlowedUpdateListener != null) {
                // The listener gets the name, or the tid when the name is empty.
                mFlowedUpdateListener.onNew(things.getType(), TextUtils.isEmpty(things.getName()) ? tid : things.getName());
            }
            dispatchThings(things);
        }
    }

    private void dispatchThings(Things things) {
        if (things.getPartId() != null) {
            // The name of the Things whose partId is "100" is saved under the "centerName"
            // preference.
            if (things.getPartId().equals("100")) {
                SPUtils.savePref(app, "centerName", things.getName());
                Log.w(TAG, "解析出报警中心的名称：" + things.getName());
            }
        }
    }

    public void onThingsUpdate(int type, String tid) {
        Log.d(TAG, "onThingsUpdate() type:" + type + "  tid:" + tid);
        if (mThingsList == null) {
            return;
        }
        // Only an entry already in the list is refreshed; a tid that is not present is ignored,
        // not added.
        String data = getNode(tid, "");
        if (!TextUtils.isEmpty(data)) {
            try {
                Things things = new Gson().fromJson(data, Things.class);
                for(int i = 0; i < mThingsList.size(); i++) {
                    if(tid.equals(mThingsList.get(i).getTid())) {
                        // The fresh entry takes cmdPassword and HuaMaiTreeID over from the old
                        // one, so those values survive the refresh.
                        things.setCmdPassword(mThingsList.get(i).getCmdPassword());
                        things.setHuaMaiTreeID(mThingsList.get(i).getHuaMaiTreeID());
                        mThingsList.set(i, things);
                        if(mThingsUpdateListener != null) {
                            mThingsUpdateListener.onUpdate(tid);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception from parsing or replacing is caught and logged here and is not
                // rethrown.
                e.printStackTrace();
                Log.e(TAG, "onThingsPost()  返回的Things json数据格式有误！");
            }
        }
    }

    private void removeThings(String tag) {
        if(mThingsList != null) {
            Iterator<Things> iterator = mThingsList.iterator();
            while (iterator.hasNext()) {
                Things things = iterator.next();
                if(things != null && things.getTid() != null) {
                    if(things.getTid().equals(tag)) {
                        // The list is changed directly, not through the iterator, so the break
                        // right after is what stops the iterator from advancing over a modified
                        // list; only the first matching tid is removed.
                        mThingsList.remove(things);
                        // 更新UI
                        if(mThingsUpdateListener != null) {
                            mThingsUpdateListener.onRemove(tag);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Passes defaultValue through to ThingsSDK.getSyncVar; callers pass "" and treat an empty
     * result as no data.
     */
    private String getNode(String key, String defaultValue) {
        String value = ThingsSDK.getSyncVar(key, defaultValue);
        return value;
    }

}
