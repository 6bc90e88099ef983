/*
 * Makes upright, down-scaled thumbnails of image files and copies a fixed set of EXIF tags between
 * local files. compressToThumbnail decodes twice, first for the size only and then at a
 * power-of-two sample. One Matrix then finishes the scaling and the rotation from
 * readRotationDegrees, and the result is written as PNG or as JPEG at quality 80. Bitmap.compress
 * writes no EXIF, so the thumbnail file carries none of these tags unless readExifAttributes and
 * writeExifAttributes copy them over.
 */
package com.zalderia.blueprint.capture.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片缩略图与 EXIF 信息。
 */
public class ImageCompressUtil {

    /**
     * 重新编码图片时要带过去的 EXIF 标签 (拍摄时间、设备、方向、GPS)。
     */
    public static final String[] EXIF_TAGS = new String[]{
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD
    };

    /**
     * 生成 src 的缩略图写入 dst: 长边缩到 size 像素 (size<=0 或原图更小时不放大), 按 EXIF 方向摆正。
     * dst 以 .png 结尾时存 PNG, 否则存 JPEG。原图不变。图片无法解码或写入失败时抛出 RuntimeException。
     */
    public static void compressToThumbnail(File src, File dst, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only decode allocates no pixels and only fills outWidth and outHeight. For
        // an unreadable file, the real decode below returns null and throws.
        BitmapFactory.decodeFile(src.getPath(), options);
        int longSide = Math.max(options.outWidth, options.outHeight);

        int sampleSize = 1;
        if (size > 0) {
            // Doubles the sample while half of it still keeps the long side at or above size. For
            // example, with longSide 4000 and size 500: 2000, 1000 and 500 pass but 250 fails, so
            // sampleSize is 8 and the decode is 500 px.
            while (longSide / (sampleSize * 2) >= size) {
                sampleSize *= 2;
            }
        }
        // A fresh Options clears inJustDecodeBounds, so this decode returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(src.getPath(), options);
        if (bitmap == null) {
            throw new RuntimeException("无法读取图片: " + src.getName());
        }

        Matrix matrix = new Matrix();
        int bitmapLongSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Sampling only halves, so the decoded side can still exceed size and the rest is scaled
        // exactly. For example, 3000 with size 500 samples by 4 to 750, then scales by 0.667 to
        // 500. A bitmap already at or under size is never enlarged.
        if (size > 0 && bitmapLongSide > size) {
            float scale = (float) size / bitmapLongSide;
            matrix.postScale(scale, scale);
        }
        int degrees = readRotationDegrees(src);
        if (degrees != 0) {
            // The rotation follows the scale in the same matrix, so one createBitmap does both.
            matrix.postRotate(degrees);
        }
        // When no scaling or rotation is needed, the decoded bitmap itself is written.
        Bitmap thumbnail = matrix.isIdentity() ? bitmap
                : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is unchecked, but a missing folder still surfaces as the
            // FileNotFoundException from FileOutputStream, which becomes a RuntimeException below.
            parent.mkdirs();
        }
        Bitmap.CompressFormat format = dst.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            // The quality of 80 only affects JPEG; PNG ignores it.
            if (!thumbnail.compress(format, 80, out)) {
                throw new RuntimeException("生成缩略图失败: " + dst.getName());
            }
        } catch (IOException e) {
            throw new RuntimeException("生成缩略图失败: " + dst.getName(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // 已写完, 关闭失败可忽略
                }
            }
            // This check avoids recycling one object twice when no matrix was applied. Both
            // bitmaps are freed on success and failure alike.
            if (thumbnail != bitmap) {
                thumbnail.recycle();
            }
            bitmap.recycle();
        }
    }

    /**
     * EXIF 方向换算成需要旋转的角度, 读不到时为 0。
     */
    public static int readRotationDegrees(File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            // A missing tag reads as ORIENTATION_NORMAL and gives 0. Flipped and transposed
            // orientations also give 0, because only pure rotations are handled.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file counts as no rotation, so the thumbnail is still made.
            return 0;
        }
    }

    /**
     * 读出 uri (本地文件) 的 EXIF_TAGS 中有值的标签。
     */
    public static Map<String, String> readExifAttributes(Uri uri) throws IOException {
        ExifInterface exif = new ExifInterface(uri.getPath());
        Map<String, String> attributes = new HashMap<>();
        for (String tag : EXIF_TAGS) {
            String value = exif.getAttribute(tag);
            // Tags without a value are left out, so writing this map back never clears a tag on
            // the target.
            if (value != null) {
                attributes.put(tag, value);
            }
        }
        return attributes;
    }

    /**
     * 把标签写入 uri (本地 JPEG/PNG/WebP 文件)。没有标签时不改动文件。
     */
    public static void writeExifAttributes(Uri uri, Map<String, String> attributes) throws IOException {
        if (attributes == null || attributes.isEmpty()) {
            return;
        }
        ExifInterface exif = new ExifInterface(uri.getPath());
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            exif.setAttribute(entry.getKey(), entry.getValue());
        }
        // Nothing reaches the file until this call, which rewrites it in place.
        exif.saveAttributes();
    }
}
