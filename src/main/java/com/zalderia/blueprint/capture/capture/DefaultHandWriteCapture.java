package com.zalderia.blueprint.capture.capture;

import android.app.Activity;
import android.content.Intent;

import com.zalderia.blueprint.capture.activity.HandWriteActivity;

/**
 * 手写签名界面 (HandWriteActivity)。结果: "handWriteUrl" 签名图片地址, "stars" 评分 (maxStars 为 0 时不评分)。
 */
public class DefaultHandWriteCapture {

    /**
     * @param watermarkMode    水印位置: "No" 无水印, "Edge" 底部一行, "Full" 平铺
     * @param watermarkContent 水印内容: "TimeAddress", "UserInfo", "All"
     * @param maxStars         评分的星数, 0 为不评分
     */
    public void startHandWrite(Activity activity, int requestCode, String watermarkMode, String watermarkContent, int maxStars) {
        Intent intent = new Intent(activity, HandWriteActivity.class);
        intent.putExtra(HandWriteActivity.EXTRA_WATERMARK_MODE, watermarkMode);
        intent.putExtra(HandWriteActivity.EXTRA_WATERMARK_CONTENT, watermarkContent);
        intent.putExtra(HandWriteActivity.EXTRA_MAX_STARS, maxStars);
        activity.startActivityForResult(intent, requestCode);
    }
}
