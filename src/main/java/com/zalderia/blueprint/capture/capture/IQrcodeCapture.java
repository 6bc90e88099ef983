package com.zalderia.blueprint.capture.capture;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.zxing.WriterException;
import com.zalderia.blueprint.util.WithoutProguard;

/**
 * 二维码扫描与生成(由宿主提供)
 */
@WithoutProguard
public interface IQrcodeCapture {

    /**
     * 启动扫描, 结果以 Intent extra "resultStr" 返回到 requestCode
     */
    void scanQRCode(Activity activity, int requestCode);

    /**
     * 生成二维码图片
     */
    Bitmap createQRCode(String content) throws WriterException;
}
