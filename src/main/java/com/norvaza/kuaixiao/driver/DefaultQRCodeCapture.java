package com.norvaza.kuaixiao.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalderia.blueprint.capture.capture.IQrcodeCapture;

import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫与生成二维码（zxing）。扫描由 QRCodeScanActivity 完成，结果在 extra "resultStr" 中返回。
 */
public class DefaultQRCodeCapture implements IQrcodeCapture {

    /**
     * 生成的二维码图片边长（像素）
     */
    public static final int QR_CODE_SIZE = 400;

    @Override
    public void scanQRCode(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, QRCodeScanActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public Bitmap createQRCode(String content) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE, hints);

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
