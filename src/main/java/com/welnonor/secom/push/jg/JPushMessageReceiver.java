/*
 * Receives JPush SDK callbacks. Every override calls the superclass implementation, and all but
 * one also log the event at warning level. Two callbacks do more. onRegister hands the
 * registration ID to FileUtils.savePref under JPUSH_ID. A successful alias result builds a token
 * from the alias and the device manufacturer and sends it to the set-profile endpoint through
 * Request. The class keeps no instance state between callbacks.
 */
package com.welnonor.secom.push.jg;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.utils.FileUtils;

/**
 * Jpush广播接收器
 */
public class JPushMessageReceiver extends cn.jpush.android.service.JPushMessageReceiver {

	/**
	 * Preference key under which onRegister saves the registration ID. It is public, so code
	 * outside this class can use the same key.
	 */
	public static final String JPUSH_ID = "JPushID";
	private static final String TAG = "PushMessageReceiver";

	@Override
	public void onMessage(Context context, CustomMessage customMessage) {
		super.onMessage(context, customMessage);
		// String concatenation turns a null title or message into the text "null" in the log.
		Log.w(TAG, "onMessage() " + customMessage.title + " -- " + customMessage.message);

	}

	@Override
	public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
		super.onAliasOperatorResult(context, jPushMessage);
		Log.w(TAG, "onAliasOperatorResult() " + jPushMessage.toString());
		// Runs on each successful alias result that carries an alias and reports the alias to the
		// server as this device's push token.
		String alias = jPushMessage.getAlias();
		// Only error code 0 goes on. The null check must come before isEmpty(), which would throw
		// on a null alias.
		if (jPushMessage.getErrorCode() != 0 || alias == null || alias.isEmpty()) {
			return;
		}
		// Example: alias "u42" on a device whose manufacturer is "Xiaomi" gives
		// "u42@android-jingyun@Xiaomi".
		String apnToken = alias + "@android-jingyun@" + Build.MANUFACTURER;
		Log.w(TAG, "apnToken:" + apnToken);
		String url = "/user/set-profile";
		// The token is stored in the user's profile under key "apn-token" in the "priv" location,
		// with the value URL-encoded into the query string.
		String params = "?location=priv&key=apn-token&value=" + Uri.encode(apnToken);
		// The query string is joined onto the path as plain text, so only the value is encoded;
		// location and key are fixed literals.
		Request<?> request = new Request<>(url + params);
		request.send();
	}

	@Override
	public Notification getNotification(Context context, NotificationMessage notificationMessage) {
		Log.w(TAG, "getNotification() " + notificationMessage.notificationTitle);
		// Returns the superclass's notification unchanged; only the title is logged.
		return super.getNotification(context, notificationMessage);
	}

	@Override
	public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
		Log.w(TAG, "onNotifyMessageOpened() " + notificationMessage.notificationTitle);
		super.onNotifyMessageOpened(context, notificationMessage);
	}

	@Override
	public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
		Log.w(TAG, "onNotifyMessageArrived() " + notificationMessage.notificationTitle + "  <<<" + notificationMessage.toString());
		super.onNotifyMessageArrived(context, notificationMessage);
	}

	@Override
	public void onNotifyMessageDismiss(Context context, NotificationMessage notificationMessage) {
		Log.w(TAG, "onNotifyMessageDismiss() " + notificationMessage.notificationTitle);
		super.onNotifyMessageDismiss(context, notificationMessage);
	}

	@Override
	public void onRegister(Context context, String s) {
		super.onRegister(context, s);
		Log.w(TAG, "onRegister() " + s);
		// Runs after the superclass call and the log line; s is passed on as is, with no null or
		// empty check.
		FileUtils.savePref(JPUSH_ID, s);
	}

	@Override
	public void onConnected(Context context, boolean b) {
		super.onConnected(context, b);
		Log.w(TAG, "onConnected() " + b);
	}

	@Override
	public void onCommandResult(Context context, CmdMessage cmdMessage) {
		// Only forwards to the superclass; unlike the other callbacks, it logs nothing.
		super.onCommandResult(context, cmdMessage);
	}

	@Override
	public void onMultiActionClicked(Context context, Intent intent) {
		super.onMultiActionClicked(context, intent);
		Log.w(TAG, "onMultiActionClicked() ");
	}

	@Override
	public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
		super.onTagOperatorResult(context, jPushMessage);
		Log.w(TAG, "onTagOperatorResult() ");
	}

	@Override
	public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
		super.onCheckTagOperatorResult(context, jPushMessage);
		Log.w(TAG, "onCheckTagOperatorResult() " + jPushMessage.toString());
	}

	@Override
	public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
		super.onMobileNumberOperatorResult(context, jPushMessage);
		Log.w(TAG, "onMobileNumberOperatorResult() " + jPushMessage.toString());
	}
}
