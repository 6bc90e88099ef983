/*
 * Decodes a base64 data URL sent by a page, writes the bytes to an image file named by the page's
 * guid, and returns that file's url. Input is checked first, then the payload after the first
 * comma is decoded. The file is written through a buffered stream, and both streams are closed in
 * finally whatever the outcome.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class SaveDataURLDriver extends AbsDriver{

    @Override
    public String getSign() {
        return "saveDataURL";
    }

    /**
     * True only for a bare name: File.getName keeps just the last path part, so "a/b" gives "b"
     * and is rejected, as are "." and "..".
     */
    private static boolean isPlainFileName(String name) {
        return name.equals(new File(name).getName())
                && !".".equals(name) && !"..".equals(name);
    }

    @Override
    public void exec(IPageContext iPageContext, JSONObject jsonObject,DriverCallback callback) {
        String guid = jsonObject.optString("guid");
        String base64Data = jsonObject.optString("dataURL");
        // Missing values, or a guid with path parts, fail before any file is touched.
        if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(base64Data) || !isPlainFileName(guid)) {
            callback.onFailed("参数错误");
            return;
        }
        File file = LantuFileLocationConfig.newInstance().getImageFile(guid);
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        // When there is no comma, indexOf gives -1 and decoding starts at index 0, so a bare
        // base64 string is accepted too.
        try {
            // Decoding starts after the "data:<type>;base64," header of "dataURL".
            byte[] imageData = Base64.decode(base64Data.substring(base64Data.indexOf(',') + 1),Base64.DEFAULT);
            fileOutputStream = new FileOutputStream(file);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bufferedOutputStream.write(imageData);
            bufferedOutputStream.flush();
            JSONObject resultJSON = new JSONObject();
            // The returned url is the file: form of the written file, not an http url.
            JsonUtil.put(resultJSON,"url", Uri.fromFile(file).toString());
            callback.onSuccess(resultJSON);
        } catch (IOException e) {
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed("操作失败");
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    ExceptionHandler.getInstance().handle(e);
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    ExceptionHandler.getInstance().handle(e);
                }
            }
        }
    }
}
