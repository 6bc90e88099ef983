/*
 * Plays one voice attachment at a time through a single MediaPlayerCenter and reports its state
 * changes to registered listeners, tagged with the voice id and extras passed to play. The
 * constructor hooks the player's state callback. play records the current Bean before starting
 * playback, so each callback reports the most recent play call. The listener list and currentBean
 * are guarded by the instance lock. getInstance lazily creates one shared instance, although the
 * public constructor also allows separate ones.
 */
package com.zalderia.blueprint.capture.util;

import android.os.Bundle;

import com.zalderia.blueprint.util.ExceptionHandler;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class VoicePlayer {
    public final MediaPlayerCenter mediaPlayerCenter = new MediaPlayerCenter();
    /**
     * Guarded by this instance's lock; addListener keeps out null and duplicate entries.
     */
    public List<IVoicePlayerListener> listeners = new LinkedList<>();
    /**
     * Only play assigns this and nothing clears it, so state changes after playback ends still
     * carry the last voice id.
     */
    public VoicePlayer.Bean currentBean;
    public static VoicePlayer instance;

    public VoicePlayer() {
        this.mediaPlayerCenter.setOnMediaPlayerListener(new MediaPlayerCenter.OnMediaPlayerListener() {
            @Override
            public void onPlayStateChanged(MediaPlayerCenter.PlayState status) {
                VoicePlayer.Bean bean = null;
                List<IVoicePlayerListener> listeners = new LinkedList<>();
                // The snapshot is taken under the lock, but listeners run outside it. A listener
                // may then call addListener, removeListener or play without modifying the list
                // being iterated and without the lock held during callbacks.
                synchronized(VoicePlayer.this) {
                    // 创建一个列表并把listeners复制进去
                    listeners.addAll(VoicePlayer.this.listeners);
                    bean = VoicePlayer.this.currentBean;
                }

                // 处理新建的列表
                if(bean != null) {
                    for(IVoicePlayerListener listener : listeners) {
                        listener.onVoiceStateChanged(bean.voiceId, bean.extras, status);
                    }
                }

            }
        });
    }

    public static synchronized VoicePlayer getInstance() {
        if(instance == null) {
            instance = new VoicePlayer();
        }

        return instance;
    }

    public synchronized void addListener(IVoicePlayerListener listener) {
        if(listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }

    }

    /**
     * Acts only while Playing; in any other state the call does nothing.
     */
    public synchronized void pause() {
        if(this.mediaPlayerCenter.getPlayState() == MediaPlayerCenter.PlayState.Playing) {
            this.mediaPlayerCenter.pause();
        }

    }

    public synchronized void removeListener(IVoicePlayerListener listener) {
        if(listener != null && this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }

    }

    public synchronized void stop() {
        if(this.mediaPlayerCenter.getPlayState() == MediaPlayerCenter.PlayState.Playing) {
            this.mediaPlayerCenter.stop();
        }

    }

    public synchronized void play(long voiceId, File voiceAttachment, Bundle extras) {
        if(this.mediaPlayerCenter.getPlayState() == MediaPlayerCenter.PlayState.Playing) {
            // A playing voice is stopped before the new one starts, so only one plays at a time.
            this.stop();
        }

        try {
            // The bean is set before playback starts, so callbacks fired from
            // mediaPlayerCenter.play already carry the new id.
            this.currentBean = new VoicePlayer.Bean(voiceId, extras);
            this.mediaPlayerCenter.play(voiceAttachment);
        } catch (Exception e) {
            // On failure currentBean still points at the new voice, and the exception goes to
            // ExceptionHandler instead of the caller.
            ExceptionHandler.getInstance().handle(e);
        }

    }

    public interface IVoicePlayerListener {
        void onVoiceStateChanged(long voiceId, Bundle extras, MediaPlayerCenter.PlayState state);
    }

    /**
     * Inner class, so each Bean holds a reference to the VoicePlayer that created it.
     */
    public class Bean {
        public final long voiceId;
        public final Bundle extras;

        public Bean(long voiceId, Bundle extras) {
            this.voiceId = voiceId;
            this.extras = extras;
        }
    }
}
