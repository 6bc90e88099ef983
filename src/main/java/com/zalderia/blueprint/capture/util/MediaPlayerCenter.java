/*
 * Owns at most one MediaPlayer at a time, tracks its PlayState and tells an optional listener
 * after each change. Starting a new file, stop, completion and error each go through
 * releasePlayer, so no finished player is left behind. The player and the state are guarded by
 * this object's monitor. The listener is called after that lock is let go, so a slow listener does
 * not block other callers.
 */
package com.zalderia.blueprint.capture.util;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * 单个 MediaPlayer 的播放控制, 每次状态变化通知 OnMediaPlayerListener。
 */
public class MediaPlayerCenter {

    public enum PlayState {
        Idle, Playing, Paused, Stopped, Completed, Error
    }

    public interface OnMediaPlayerListener {
        void onPlayStateChanged(PlayState state);
    }

    public MediaPlayer mediaPlayer;
    /**
     * Only changeState both sets this and notifies. The failure branch in play sets Error without
     * a callback.
     */
    public PlayState playState = PlayState.Idle;
    public OnMediaPlayerListener listener;

    public MediaPlayerCenter() {
    }

    public void setOnMediaPlayerListener(OnMediaPlayerListener listener) {
        this.listener = listener;
    }

    public synchronized PlayState getPlayState() {
        return playState;
    }

    /**
     * 从头播放 file; 正在播放的内容先停止。文件无法打开时抛出异常, 状态为 Error。
     */
    public void play(File file) throws IOException {
        synchronized (this) {
            // Releasing first means a second play while one file is playing switches to the new
            // file and sends no Stopped.
            releasePlayer();
            MediaPlayer player = new MediaPlayer();
            mediaPlayer = player;
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Both completion and error end in changeState, which also releases the player.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    changeState(PlayState.Completed);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    changeState(PlayState.Error);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            try {
                player.setDataSource(file.getPath());
                // prepare is synchronous, so play blocks the caller until the file is ready.
                player.prepare();
                player.start();
            } catch (IOException | RuntimeException e) {
                releasePlayer();
                playState = PlayState.Error;
                throw e;
            }
        }
        changeState(PlayState.Playing);
    }

    public void pause() {
        synchronized (this) {
            // Pausing only works from Playing; any other state, including Paused, is a no-op with
            // no callback.
            if (mediaPlayer == null || playState != PlayState.Playing) {
                return;
            }
            mediaPlayer.pause();
        }
        changeState(PlayState.Paused);
    }

    public void stop() {
        synchronized (this) {
            // With no player (never played, or already released after stop, completion or error),
            // nothing is sent, so Stopped is not repeated.
            if (mediaPlayer == null) {
                return;
            }
            releasePlayer();
        }
        changeState(PlayState.Stopped);
    }

    public final void changeState(PlayState state) {
        synchronized (this) {
            playState = state;
            // Ending states drop the player here, so a later pause or stop sees null and does
            // nothing.
            if (state == PlayState.Completed || state == PlayState.Error) {
                releasePlayer();
            }
        }
        // The listener is read once into a local, so one that is swapped or cleared meanwhile is
        // not read twice.
        OnMediaPlayerListener l = listener;
        if (l != null) {
            l.onPlayStateChanged(state);
        }
    }

    /**
     * This method takes no lock itself; play, stop and changeState call it while holding this
     * object's monitor.
     */
    public final void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // 未开始播放时 stop 抛出, 可忽略
            }
            // release runs even when stop threw, and the field is nulled so the released player is
            // never touched again.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
