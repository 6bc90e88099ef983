/*
 * Switches voice playback between the loudspeaker and the earpiece, and reports whether a wired or
 * Bluetooth headset is connected. AudioPlayerMgr wraps the system AudioManager, and each switch
 * sets both the audio mode and the speakerphone flag, so the most recent call decides the route.
 */
package com.zalderia.blueprint.capture.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * 语音播放的声音通道切换: 扬声器 / 听筒, 以及耳机状态。
 */
public class AudioUtil {

    /**
     * 包装 AudioManager: 听筒播放用通话模式并关闭外放, 扬声器播放用普通模式并打开外放。
     */
    public static class AudioPlayerMgr {
        public final AudioManager audioManager;

        public AudioPlayerMgr(Context context) {
            // It uses the application context, so the manager keeps no reference to an Activity.
            this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }

        public void useSpeaker() {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }

        public void useEarpiece() {
            // Communication mode routes audio the way a call does, which sends it to the earpiece
            // while the speakerphone is off.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
        }

        /**
         * 恢复默认: 普通模式, 声音走系统默认通道 (插着耳机时即耳机)。
         */
        public void resetAudioMode() {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            // The speakerphone is left off so that the system picks the route.
            audioManager.setSpeakerphoneOn(false);
        }

        /**
         * 距离感应模式的起点: 先用扬声器, 贴近时由 VoiceSensorUtil 切到听筒。
         */
        public void prepareSensorMode() {
            useSpeaker();
        }

        public boolean isWiredHeadsetOn() {
            return audioManager.isWiredHeadsetOn();
        }

        public boolean isBluetoothHeadsetOn() {
            // A Bluetooth headset counts as connected when either A2DP (media) or SCO (call audio)
            // is active.
            return audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn();
        }
    }
}
