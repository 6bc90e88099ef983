package com.zalderia.blueprint.capture.capture;

import android.app.Activity;
import android.content.Intent;

import com.zalderia.blueprint.capture.activity.AudioRecorderActivity;
import com.zalderia.blueprint.capture.driver.exception.BpCaptureException;

/**
 * 录音 / 语音播放界面 (AudioRecorderActivity)。
 * option 0: 录音, 列出 dstPath 中已有的录音并可新录、删除, 完成时在结果 "pick_record" (String[], file:// 地址)
 * 中返回列表里的全部录音; option 1: 只播放 dstPath 中的录音, 不返回结果。
 * autoSelect 为驱动传入的 "自动选中" 标志: 录音界面总是返回列表中的全部录音。
 */
public class DefaultAudioCapture {

    public static final int OPTION_RECORD = 0;
    public static final int OPTION_PLAY = 1;

    public void recordAudio(Activity activity, int requestCode, String[] dstPath, boolean autoSelect, int option) throws BpCaptureException {
        Intent intent = new Intent(activity, AudioRecorderActivity.class);
        intent.putExtra(AudioRecorderActivity.EXTRA_URLS, dstPath);
        intent.putExtra(AudioRecorderActivity.EXTRA_OPTION, option);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            throw new BpCaptureException(e);
        }
    }
}
