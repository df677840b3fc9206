/*
 * Records audio at a sample rate chosen in a radio group and plays the last recording back
 * ("audition"). Each resume asks for the read-storage and record-audio permissions, and the
 * AudioRecorder is created only when record-audio is granted, so every action first checks it for
 * null. Taps on the record and audition views start or stop recording or playback. The recorder
 * reports state changes through onRecord and onAudition, which post numbered messages to the
 * Handler; the Handler then updates the button text, the elapsed-time label, the file path label
 * and the animated image. mIsRecording tracks whether this fragment started a recording, and
 * onPause stops everything and clears it.
 */
package com.welnonor.secom.personal;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welnonor.detector.utils.AudioRecorder;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.RxTimerUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.lyx.frame.permission.Permission;
import com.lyx.frame.permission.PermissionManager;

public class AudioRecordFragment extends BaseFragment implements View.OnTouchListener, View.OnClickListener, AudioRecorder.RecordListener {

    @Id(id = R.id.tb_audio_record)
    private BaseToolBar mToolbar;
    @Id(id = R.id.rg_audio_record)
    private RadioGroup mRadioGroup;
    /**
     * The views marked onClick and onTouch are the two whose ids onClick switches on and which get
     * the press animation in onTouch.
     */
    @Id(id = R.id.tv_audio_record, onClick = true, onTouch = true)
    private TextView mRecordTV;
    @Id(id = R.id.tv_audio_record_time)
    private TextView mRecordTimeTV;
    @Id(id = R.id.tv_audio_record_file)
    private TextView mFileTV;
    @Id(id = R.id.iv_audio_record_audition, onClick = true, onTouch = true)
    private ImageView mAuditionTV;
    @Id(id = R.id.iv_audio_record)
    private SimpleDraweeView mSimpleDraweeView;

    /**
     * Null until the RECORD_AUDIO grant callback creates it, and it stays null if that permission
     * is refused.
     */
    private AudioRecorder mAudioRecorder;
    /**
     * Set only after startRecord is called from audioRecord, and cleared by a stop tap or onPause;
     * it decides whether a record tap starts or stops, and whether audition is blocked.
     */
    private boolean mIsRecording;
    private PermissionManager permissionManager;

    /**
     * The recorder callbacks post here instead of touching views, so the view updates run on the
     * thread that created the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 101 comes from onRecord(true): the button turns red with the stop label, the
                // timer restarts from zero, and the path of the previous file is cleared.
                case 101:
                    mRecordTV.setTextColor(0xffff0000);
                    mRecordTV.setText(getString(R.string.record_audio_stop_record));
                    startTimer();
                    startAnimation();
                    mFileTV.setText(null);
                    break;
                case 102:
                    mRecordTV.setTextColor(getResources().getColor(R.color.gray_33));
                    mRecordTV.setText(getString(R.string.record_audio_start_record));
                    stopTimer();
                    stopAnimation();
                    // The file name is read from the recorder only after it has reported that
                    // recording stopped.
                    mFileTV.setText(getString(R.string.record_audio_file_path) + "\n" + mAudioRecorder.getFileName());
                    break;
                // 201 and 202 come from onAudition; they drive only the timer and animation and
                // leave the record button text unchanged.
                case 201:
                    startTimer();
                    startAnimation();
                    break;
                case 202:
                    stopTimer();
                    stopAnimation();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_record, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.personal_item_record_audio));
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new manager is built on each resume, so the permissions are applied again every time,
        // and each grant replaces mAudioRecorder with a fresh instance.
        permissionManager = new PermissionManager(this);
        permissionManager.addPermission(new Permission() {
            @Override
            public String getPermission() {
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            }

            @Override
            public void onApplyResult(boolean grant) {

            }
        }).addPermission(new Permission() {
            @Override
            public void onApplyResult(boolean grant) {
                if (grant) {
                    mAudioRecorder = new AudioRecorder(getContext());
                    mAudioRecorder.setRecordListener(AudioRecordFragment.this);
                }
            }

            @Override
            public String getPermission() {
                return Manifest.permission.RECORD_AUDIO;
            }
        }).apply(getBase());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the results on so the manager can call each Permission's onApplyResult; skipped
        // if onResume has not created the manager yet.
        if (permissionManager != null) {
            permissionManager.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAnimation();
        // Same static cancel as stopTimer, so any running interval stops along with recording.
        RxTimerUtils.cancel();
        if (mAudioRecorder != null) {
            mAudioRecorder.stopAudition();
            mAudioRecorder.stopRecord();
        }
        // Cleared even when no recorder exists, so the next record tap always starts rather than
        // stops.
        mIsRecording = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_audio_record:
                //录制前先停止试听
                if (mAudioRecorder != null && mAudioRecorder.isAudition())
                    mAudioRecorder.stopAudition();
                if (mAudioRecorder != null) {
                    audioRecord();
                }
                break;
            case R.id.iv_audio_record_audition:
                //录制时不能试听
                if (mIsRecording) {
                    Snackbar.make(getView(), getString(R.string.record_audio_audition_tip), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.record_audio_audition_snack_bar_tip), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            })
                            .show();
                } else {
                    if (mAudioRecorder != null) {
                        if (mAudioRecorder.isAudition()) {
                            mAudioRecorder.stopAudition();
                        } else {
                            mAudioRecorder.startAudition();
                        }
                    }
                }
                break;
        }
    }

    private void audioRecord() {
        // After stopRecord, the UI reset comes later through onRecord(false) and message 102, not
        // from this method.
        if (mIsRecording) {
            mIsRecording = false;
            mAudioRecorder.stopRecord();
        } else {
            // Maps the checked button to 8000, 11025 or 22050 Hz; if none of the three is checked,
            // initSampleRateInHz is not called.
            int checkedRadioButtonId = mRadioGroup.getCheckedRadioButtonId();
            if (checkedRadioButtonId == R.id.rb_audio_record_8k) {
                mAudioRecorder.initSampleRateInHz(8000);
            } else if (checkedRadioButtonId == R.id.rb_audio_record_11k) {
                mAudioRecorder.initSampleRateInHz(11025);
            } else if (checkedRadioButtonId == R.id.rb_audio_record_22k) {
                mAudioRecorder.initSampleRateInHz(22050);
            }
            if (mAudioRecorder != null) {
                mAudioRecorder.startRecord();
                mIsRecording = true;
            }
        }
    }

    private void startTimer() {
        // RxTimerUtils cancels through a static call, so stopping first keeps only one interval
        // ticking the label.
        stopTimer();
        RxTimerUtils.interval(1, new RxTimerUtils.IRxNext() {
            @Override
            public void doNext(long number) {
                // number is the tick count at one-second intervals; 75 gives minute 1 and second
                // 15, shown as "01:15", and 600 gives "10:00".
                int minute = (int) (number / 60);
                int second = (int) (number % 60);
                String minuteStr = minute >= 10 ? (minute + "") : ("0" + minute);
                String secondStr = second >= 10 ? (second + "") : ("0" + second);
                mRecordTimeTV.setText(minuteStr + ":" + secondStr);
            }
        });
    }

    private void stopTimer() {
        RxTimerUtils.cancel();
    }

    private void startAnimation() {
        // Each start builds a new controller for this resource URI, so the image loads again from
        // its first frame.
        String uri = "res://com.welnonor.secom/2131492878";
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                        // anim is non-null only when the decoded image is animated; a still image
                        // is just shown.
                        if (anim != null)
                            anim.start();
                    }
                }).build();
        mSimpleDraweeView.setController(controller);
    }

    private void stopAnimation() {
        // Only stops the running animation; the controller stays set, so the current frame remains
        // visible.
        DraweeController controller = mSimpleDraweeView.getController();
        if (controller != null) {
            Animatable animatable = controller.getAnimatable();
            if (animatable != null)
                animatable.stop();
        }

    }

    @Override
    public void onRecord(boolean isRecord) {
        if (isRecord) {
            handler.sendEmptyMessage(101);
        } else {
            handler.sendEmptyMessage(102);
        }
    }

    @Override
    public void onAudition(boolean isAudition) {
        if (isAudition) {
            handler.sendEmptyMessage(201);
        } else {
            handler.sendEmptyMessage(202);
        }
    }

    /**
     * A press shrinks the view to 94% and back over 100 ms; returning false lets the touch
     * continue, so onClick still fires.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(v,
                    PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.94f, 1.0f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.94f, 1.0f));
            oa.setDuration(100);
            oa.start();
        }
        return false;
    }
}
