/*
 * Opens the system content picker for any openable item of any type; the choice comes back to the
 * activity's onActivityResult under requestCode.
 */
package com.zalderia.blueprint.capture.capture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.zalderia.blueprint.capture.driver.exception.BpCaptureException;

/**
 * 通过系统文件选择器选取一个文件, 选中内容的 Uri 在结果 Intent 的 data 中。
 */
public class DefaultFileCapture {

    public void selectFile(Activity activity, int requestCode) throws BpCaptureException {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            throw new BpCaptureException(e);
        }
    }
}
