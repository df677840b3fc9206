/*
 * Runs a full-screen intercom call screen for one device whose id comes from the fragment
 * arguments. onActivityCreated sizes the layout and loads the device record, onStart requests
 * microphone permission and builds a fresh player pointed at an intranet or external server, and
 * onResume plays the device's intercom stream. Player callbacks are posted as messages to
 * mHandler, whose handleMessage updates the call flags and views. isPlaying is set on prepare and
 * cleared on completion or error, and it gates the hands-free, hold, voice and switch buttons.
 * Teardown releases the player, drops queued messages, restores audio mode and clears full screen.
 */
package com.welnonor.secom.intercom;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnonor.detector.entity.Error;
import com.welnonor.detector.entity.Info;
import com.welnonor.detector.entity.Node;
import com.welnonor.detector.listener.OnPlayListener;
import com.welnonor.detector.listener.OnTalkerListener;
import com.welnonor.detector.player.DetPlayer;
import com.welnonor.detector.player.Player;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.stream.Stream;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.FileUtils;
import com.lyx.frame.permission.Permission;
import com.lyx.frame.permission.PermissionManager;

public class IntercomFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, OnPlayListener, OnTalkerListener {
    /**
     * Argument key that newInstance writes and onCreate reads back into mTid.
     */
    public static final String TID = "TID";
    @Id(id = R.id.rl_intercom)
    private RelativeLayout mRelativeLayout;

    @Id(id = R.id.root_intercom)
    private ConstraintLayout mConstraintLayout;

    @Id(id = R.id.iv_intercom_hangup, onClick = true, onTouch = true)
    private ImageView mHangupIV;

    @Id(id = R.id.tv_intercom_hand_free, onClick = true, onTouch = true)
    private TextView mFreeTV;

    @Id(id = R.id.tv_intercom_hold, onClick = true, onTouch = true)
    private TextView mHoldTV;

    @Id(id = R.id.tv_intercom_voice, onClick = true, onTouch = true)
    private TextView mVoiceTV;

    @Id(id = R.id.tv_intercom_switch, onClick = true, onTouch = true)
    private TextView mSwitchTV;

    @Id(id = R.id.iv_intercom_avatar)
    private ImageView mAvatarIV;

    @Id(id = R.id.tv_intercom_name)
    private TextView mNameTV;

    @Id(id = R.id.tv_intercom_status)
    private TextView mStatusTV;

    @Id(id = R.id.iv_intercom_background)
    private ImageView mBackgroundIV;

    @Id(id = R.id.fl_intercom_video)
    private FrameLayout mFrameLayout;

    /**
     * Null until the first onStart and again after onDestroyView, so every use outside initPlayer
     * checks for null first.
     */
    private Player mPlayer;
    private String mTid;
    /**
     * Set by init from mTid; play and the hangup-free paths dereference it, so init in
     * onActivityCreated must run before onResume.
     */
    private Things mThings;
    /**
     * Filled by play from mThings; switchMode reads its stream id and video track id, so it is
     * only valid after a play that found a stream.
     */
    private Stream mStream;
    private boolean isTalking;
    private boolean isOpenVideo;
    private boolean isHandFree;
    private boolean isListen;
    /**
     * play sets this true before each play and nothing in this class sets it false, so the switch
     * button shows the not-supported message instead of calling switchMode.
     */
    private boolean isOnlyTalk;
    /**
     * True only between an onPrepared message and the next onComplete or onError message.
     */
    private boolean isPlaying;
    private PermissionManager permissionManager;

    public static IntercomFragment newInstance(String tid) {
        IntercomFragment fragment = new IntercomFragment();
        Bundle args = new Bundle();
        args.putString(TID, tid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mTid stays null and that null is what init passes to getThings.
        if (getArguments() != null) {
            mTid = getArguments().getString(TID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intercom, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Full screen is added here and in onRestart, and cleared in onDestroyView and onSwitch.
        getBase().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        init();
        UsageManager.getInstance().pageUsage(213);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        getBase().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void init() {
        // Height is a 16:9 box over the screen width, with integer division first: a width of 1080
        // gives 1080 / 16 = 67, then 67 * 9 = 603 pixels rather than 607.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, (DpiUtils.getWidth() / 16) * 9);
        mRelativeLayout.setLayoutParams(layoutParams);

        ConstraintSet set = new ConstraintSet();
        set.clone(mConstraintLayout);
        // Chains the video box vertically between the parent top and the switch button, so it sits
        // above the control row.
        set.addToVerticalChain(mRelativeLayout.getId(), ConstraintSet.PARENT_ID, mSwitchTV.getId());
        set.applyTo(mConstraintLayout);

        mThings = ThingsAgent.getInstance().getThingsManager().getThings(mTid);
        mNameTV.setText(mThings.getName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each onStart builds a new PermissionManager, replacing the one
        // onRequestPermissionsResult forwards to.
        checkPermission();
        initPlayer();
    }

    private void initPlayer() {
        // A new player is built on every onStart, and any earlier one is released first.
        if (mPlayer != null) mPlayer.release();
        mPlayer = DetPlayer.newInstance();
        mPlayer.setPlayWindow(mFrameLayout);
        mPlayer.setToken(getUserArguments().getSession());
        mPlayer.setOnPlayListener(this);
        mPlayer.setOnTalkerListener(this);
        String outIp;
        int outPort;
        // A true stream_protocol preference selects the intranet address and port; otherwise the
        // external ones are used, and either pair becomes an http server URL of the form ip:port.
        if (FileUtils.getBooleanPref("stream_protocol")) {
            outIp = getUserArguments().getIntranetIP();
            outPort = getUserArguments().getIntranetPort();
        } else {
            outIp = getUserArguments().getOutIP();
            outPort = getUserArguments().getOutPort();
        }
        mPlayer.setServer("http://" + outIp + ":" + outPort);
    }

    @Override
    public void onResume() {
        super.onResume();
        play();
    }

    private void play() {
        // The connecting text is shown before the null checks, so it stays on screen when there is
        // no player or no intercom stream.
        mStatusTV.setText(getString(R.string.intercom_status_connect));
        if (mPlayer == null) return;
        // Stops any earlier session before starting a new one, since onResume can run many times
        // on the same player.
        mPlayer.stop();
        mStream = mThings.getIntercomStream();
        // With no intercom stream nothing plays, isPlaying never becomes true and every button
        // except hangup stays inert.
        if (mStream == null) return;
        isOnlyTalk = true;
        mPlayer.play(mStream.getStreamId());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_intercom_hangup:
                // Hangup only acts after the Snackbar action is tapped; the confirm handler stops
                // the player when present and always leaves the screen.
                Snackbar.make(v, getString(R.string.intercom_close_intercom), Snackbar.LENGTH_LONG).setAction(getString(R.string.intercom_close_intercom_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPlayer != null) mPlayer.stop();
                        goBack();
                    }
                }).show();
                break;
            case R.id.tv_intercom_hand_free:
                // Each toggle below returns early until onPrepared has set isPlaying.
                if (!isPlaying) return;
                // isHandFree starts true after onPrepared, so the first tap turns the speakerphone
                // off.
                if (isHandFree) {
                    isHandFree = false;
                    closeSpeaker();
                    setTopDrawable(mFreeTV, R.drawable.ic_intercom_hand_free_normal);
                    mFreeTV.setTextColor(getResources().getColor(R.color.gray_66));
                } else {
                    isHandFree = true;
                    openSpeaker();
                    setTopDrawable(mFreeTV, R.drawable.ic_intercom_hand_free_checked);
                    mFreeTV.setTextColor(getResources().getColor(R.color.white));
                }
                break;
            case R.id.tv_intercom_hold:
                if (!isPlaying) return;
                // isListen true means listening is open; tapping closes it and shows the hold-on
                // status with the checked icon, so the checked look marks the held state.
                if (isListen) {
                    isListen = false;
                    mPlayer.closeListen();
                    mStatusTV.setText(R.string.intercom_status_hold_on);
                    setTopDrawable(mHoldTV, R.drawable.ic_intercom_hold_checked);
                    mHoldTV.setTextColor(getResources().getColor(R.color.white));
                } else {
                    isListen = true;
                    mPlayer.openListen();
                    mStatusTV.setText(R.string.intercom_status_talking);
                    setTopDrawable(mHoldTV, R.drawable.ic_intercom_hold_normal);
                    mHoldTV.setTextColor(getResources().getColor(R.color.gray_66));
                }
                break;
            case R.id.tv_intercom_voice:
                if (!isPlaying) return;
                // isTalking comes from onConnect or earlier taps; when true the tap closes talk
                // and shows the voice-on status with the white icon, otherwise it reopens talk.
                if (isTalking) {
                    isTalking = false;
                    mPlayer.closeIntercomTalk();
                    mStatusTV.setText(R.string.intercom_status_voice_on);
                    setTopDrawable(mVoiceTV, R.drawable.ic_intercom_voice_click);
                    mVoiceTV.setTextColor(getResources().getColor(R.color.white));
                } else {
                    isTalking = true;
                    mPlayer.openIntercomTalk();
                    mStatusTV.setText(R.string.intercom_status_talking);
                    setTopDrawable(mVoiceTV, R.drawable.ic_intercom_voice_normal);
                    mVoiceTV.setTextColor(getResources().getColor(R.color.gray_66));
                }
                break;
            case R.id.tv_intercom_switch:
                if (!isPlaying) return;
                if (isOnlyTalk) {
                    showToast(getString(R.string.intercom_switch_video_no_support));
                } else {
                    switchMode();
                }
                break;
            default:
                break;
        }
    }

    /**
     * setCompoundDrawables draws a drawable at its own bounds, so without setBounds the icon would
     * have empty bounds and not show.
     */
    private void setTopDrawable(TextView view, int resid) {
        Drawable top = getResources().getDrawable(resid);
        top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
        view.setCompoundDrawables(null, top, null, null);
    }

    /**
     * Acts only when the speakerphone is off: switches to in-call mode, turns the speaker on and
     * sets voice-call volume to its maximum with no flags, so no volume UI appears. Any exception
     * is printed and swallowed.
     */
    public void openSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) getBase().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return;
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of openSpeaker: acts only when the speaker is on, switches to in-communication mode
     * and still raises voice-call volume to the maximum.
     */
    public void closeSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) getBase().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return;
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips isOpenVideo, hiding or restoring the avatar, name, status and background so the video
     * in mFrameLayout shows through, then tells the server to turn the video track on or off.
     */
    private void switchMode() {
        String onoff;
        if (isOpenVideo) {
            isOpenVideo = false;
            mAvatarIV.setVisibility(View.VISIBLE);
            mNameTV.setVisibility(View.VISIBLE);
            mStatusTV.setVisibility(View.VISIBLE);
            mBackgroundIV.setVisibility(View.VISIBLE);
            mSwitchTV.setText(getString(R.string.intercom_switch_video));
            mSwitchTV.setTextColor(getResources().getColor(R.color.gray_66));
            setTopDrawable(mSwitchTV, R.drawable.ic_intercom_switch_normal);
            onoff = "off";
        } else {
            isOpenVideo = true;
            mAvatarIV.setVisibility(View.INVISIBLE);
            mNameTV.setVisibility(View.INVISIBLE);
            mStatusTV.setVisibility(View.INVISIBLE);
            mBackgroundIV.setVisibility(View.INVISIBLE);
            mSwitchTV.setText(getString(R.string.intercom_switch_audio));
            mSwitchTV.setTextColor(getResources().getColor(R.color.white));
            setTopDrawable(mSwitchTV, R.drawable.ic_intercom_switch_checked);
            onoff = "on";
        }
        // Builds a query such as id=s1&track-2=on for stream s1 and video track 2; the response is
        // not used beyond the base onSuccess.
        new Request<Object>("/stream/control?id=" + mStream.getStreamId() + "&track-" + mStream.getMeta().getVideoTrackId() + "=" + onoff) {
            @Override
            public void onSuccess(Object obj) {
                super.onSuccess(obj);
            }
        }.send();
    }

    @Override
    public void onPrepared(Info info) {
        // The Info argument is not forwarded; only the message code reaches the handler.
        mHandler.sendEmptyMessage(onPrepared);
    }

    @Override
    public void onComplete() {
        mHandler.sendEmptyMessage(onComplete);
    }

    @Override
    public void onError(Error error) {
        // Logs before posting, so the error text is recorded even if the view is gone when the
        // message is handled.
        mLog.e(error.getError());
        Message message = mHandler.obtainMessage();
        message.what = onError;
        message.obj = error;
        mHandler.sendMessage(message);
    }

    @Override
    public void onProgress(int time, Node node) {

    }

    @Override
    public void onConnect(boolean status) {
        Message message = mHandler.obtainMessage();
        message.what = onConnect;
        message.obj = status;
        // The status is boxed into msg.obj and unboxed into isTalking by the handler.
        mHandler.sendMessage(message);
    }

    @Override
    public void onTalkError(Error error) {
        Message message = mHandler.obtainMessage();
        message.what = onTalkError;
        message.obj = error;
        mHandler.sendMessage(message);
    }

    @Override
    public void onCacheComplete() {

    }

    @Override
    public void onBufferUpdate(int time, Node node) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Only stops here. The player object is kept until the next onStart or onDestroyView releases it.
        if (mPlayer != null) mPlayer.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Removing all queued messages keeps the handler from touching views after they are
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        AudioManager audioManager = (AudioManager) getBase().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Resets the speaker and audio mode whether or not openSpeaker ever ran.
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        getBase().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onSwitch() {
        super.onSwitch();
        getBase().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press; the confirm action leaves the screen only when a
        // player still exists.
        Snackbar.make(getView(), getString(R.string.intercom_close_intercom), Snackbar.LENGTH_LONG).setAction(getString(R.string.intercom_close_intercom_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    mPlayer.stop();
                    goBack();
                }
            }
        }).show();
        return true;
    }

    /**
     * Requests RECORD_AUDIO; a denial only shows a tip and playback still goes ahead in
     * initPlayer.
     */
    private void checkPermission() {
        permissionManager = new PermissionManager(this);
        permissionManager.addPermission(new Permission() {
            @Override
            public void onApplyResult(boolean grantResult) {
                if (!grantResult) showToast(getString(R.string.intercom_permission_audio_tip));
            }

            @Override
            public String getPermission() {
                return "android.permission.RECORD_AUDIO";
            }
        }).apply(getBase());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String params[], final int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, params, grantResult);
        // Results go to the manager from the latest checkPermission call.
        permissionManager.onPermissionsResult(requestCode, params, grantResult);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On press the view scales to 94% and back over 100 ms; returning false lets the click
        // listener still fire.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.94f, 1.0f), PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.94f, 1.0f)).setDuration(100).start();
        }
        return false;
    }

    /**
     * Message codes used by the listener callbacks and handleMessage; the values only need to be
     * distinct.
     */
    private static final int onPrepared = 102;
    private static final int onComplete = 103;
    private static final int onError = 104;
    private static final int onConnect = 105;
    private static final int onTalkError = 106;

    /**
     * Created with the fragment, so it runs on the Looper of the thread that constructed it, and
     * all callback-driven view updates go through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case onPrepared:
                    // Preparing opens listening, talk and the speakerphone together; isTalking is
                    // left alone here and is set by the onConnect message.
                    isPlaying = true;
                    if (mPlayer != null) {
                        mPlayer.openListen();
                        mPlayer.openIntercomTalk();
                    }
                    isListen = true;
                    mStatusTV.setText(getString(R.string.intercom_status_talking));
                    isHandFree = true;
                    openSpeaker();
                    setTopDrawable(mFreeTV, R.drawable.ic_intercom_hand_free_checked);
                    mFreeTV.setTextColor(getResources().getColor(R.color.white));
                    break;
                case onConnect:
                    isTalking = (Boolean) msg.obj;
                    break;
                case onComplete:
                    // Completion closes listening and talk but leaves the speakerphone and the
                    // button looks as they were.
                    isPlaying = false;
                    if (mPlayer != null) {
                        mPlayer.closeListen();
                        mPlayer.closeIntercomTalk();
                    }
                    mStatusTV.setText(R.string.intercom_status_end_of_talk);
                    break;
                case onError:
                    Error error = (Error) msg.obj;
                    // The code and text are joined with no separator.
                    if (error != null) showToast(error.getCode() + error.getError());
                    isPlaying = false;
                    if (mPlayer != null) {
                        mPlayer.closeListen();
                        mPlayer.closeIntercomTalk();
                    }
                    // getString needs the fragment attached to a context and throws
                    // IllegalStateException otherwise; the catch keeps a late error from crashing
                    // the handler.
                    try {
                        mStatusTV.setText(getString(R.string.intercom_status_failed));
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    break;
                case onTalkError:
                    // A talk error ends only the talk side; isPlaying stays set, so the toggles
                    // remain active.
                    isTalking = false;
                    Error talkError = (Error) msg.obj;
                    if (talkError != null) showToast(talkError.getCode() + talkError.getError());
                    mStatusTV.setText(R.string.intercom_status_failed);
                    break;
            }
        }
    };
}
