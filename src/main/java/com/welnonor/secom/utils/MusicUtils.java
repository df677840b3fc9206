/*
 * Plays one of the bundled ring sounds chosen by a number string. A single shared instance keeps
 * at most one SoundPool. Each playSound call releases the previous pool, loads the chosen sound
 * into a new one and plays it once loading completes. release frees the pool when sound is no
 * longer needed.
 */
package com.welnonor.secom.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.welnonor.secom.R;

/**
 * 声音工具类
 */
public class MusicUtils {
    private SoundPool mSoundPool;

    private static MusicUtils mInstance;

    /**
     * Creates the shared instance lazily, checking again inside the lock so two threads that both
     * pass the first check still make only one.
     */
    public static MusicUtils getInstance() {
        if (mInstance == null) {
            synchronized (MusicUtils.class) {
                if (mInstance == null) {
                    mInstance = new MusicUtils();
                }
            }
        }
        return mInstance;
    }

    public void playSound(String sound, Context mContext) {
        if (mSoundPool != null) {
            // Releasing stops whatever the old pool was playing, so a new call cuts off the
            // previous sound.
            mSoundPool.release();
        }
        // This pool plays at most one stream at a time, on the system audio stream.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // 第一个参数soundID
                // 第二个参数leftVolume为左侧音量值
                // 第三个参数rightVolume为右侧音量值
                // 第四个参数priority为流的优先级
                // 第五个参数loop为循环次数，0为不循环，-1为一直循环
                // 第六个参数rate为播放速率，1为正常频率
                soundPool.play(1, 1, 1, 0, 0, 1);
            }
        });
        // The new pool already exists when an unknown name ends the call here, so the earlier
        // sound has stopped and nothing new plays.
        int audioResIdByName = getAudioResIdByName(sound);
        if (audioResIdByName < 0) {
            return;
        }
        mSoundPool.load(mContext, audioResIdByName, 1);
    }

    /**
     * "8" and "9" both map to ring8. Any other string returns -1, which playSound takes as no
     * sound, and a null string throws NullPointerException from the switch.
     */
    public static int getAudioResIdByName(String alramRing) {
        switch (alramRing) {
            case "1":
                return R.raw.ring1;
            case "2":
                return R.raw.ring2;
            case "3":
                return R.raw.ring3;
            case "4":
                return R.raw.ring4;
            case "5":
                return R.raw.ring5;
            case "6":
                return R.raw.ring6;
            case "7":
                return R.raw.ring7;
            case "8":
            case "9":
                return R.raw.ring8;
            default:
                return -1;
        }
    }

    public void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            // Nulling the field stops a later playSound from releasing this pool a second time.
            mSoundPool = null;
        }
    }
}
