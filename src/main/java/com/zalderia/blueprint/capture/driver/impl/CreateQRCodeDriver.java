/*
 * Makes a QR code image for the codeValue string and returns where it was saved. exec builds the
 * bitmap with Capture.createQrCode, writes it as PNG to a new GUID-named image file, and reports
 * {localId: file Uri} only when that file then exists. An empty value, a null bitmap, a missing
 * file or any exception all fall through to the single onFailed(null) at the end.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.storage.GuidController;
import com.zalderia.blueprint.util.BitmapUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.LogUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * des ：生成二维码
 * Format：
 * {
 * codeValue: 值(必填)
 * }
 * <p>
 */

public class CreateQRCodeDriver extends AbsDriver {

    public static String codeValueKey = "codeValue";

    @Override
    public String getSign() {
        return "makeCode";
    }

    @Override
    public void exec(IPageContext context, JSONObject input, DriverCallback callback) {
        String value = input.optString(codeValueKey);
        try {
            // A missing or empty codeValue goes straight to the shared failure report below.
            if (!TextUtils.isEmpty(value)) {
                Bitmap bitmap = Capture.createQrCode(value);
                if (bitmap != null) {
                    String guid = GuidController.newGuid();
                    File file = LantuFileLocationConfig.newInstance().getImageFile(guid);
                    BitmapUtil.saveBitmap(bitmap, file, Bitmap.CompressFormat.PNG);
                    // A save that produced no file also ends in the failure report.
                    if (file.exists()) {
                        JSONObject jsonObject = new JSONObject();
                        JsonUtil.put(jsonObject, "localId", Uri.fromFile(file));
                        callback.onSuccess(jsonObject);
                        LogUtil.info("BLUEPRINT_JS", "makeCode return :" + jsonObject);
                        // This return skips the shared failure report below.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
        }
        callback.onFailed(null);
        LogUtil.info("BLUEPRINT_JS", "makeCode return : failed ");
    }
}
