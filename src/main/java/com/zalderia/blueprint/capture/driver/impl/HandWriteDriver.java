/*
 * Opens the hand-writing capture for "handWrite" and returns the signature image URL and an
 * optional star rating. exec keeps the callback and watermark settings in fields and starts the
 * capture. The outcome comes back later through onActivityResult, matched on request code 11011,
 * which reports success or cancel and then clears the callback.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;

import org.json.JSONObject;

/**
 * 调用手写板
 */
public class HandWriteDriver extends AbsDriver {


    public DriverCallback callback;

    public String watermarkMode;   //水印模式
    public String watermarkContent;    //水印内容模式

    @Override
    public String getSign() {
        return "handWrite";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        if (pageContext == null || !(pageContext.context() instanceof Activity)){
            callback.onFailed(null);
            return;
        }
        Activity activity = (Activity) pageContext.context();

        this.callback = callback;
        watermarkMode = args.optString("watermarkMode", "No");//默认无水印
        watermarkContent = args.optString("watermarkContent", "TimeAddress");//默认时间+地址
        // optInt yields 0 when "maxStars" is absent, and that 0 is passed on unchanged.
        int maxStars = args.optInt("maxStars");//是否需要评分,数量
        try{
            Capture.captureHandWrite(activity, getVisualName(),watermarkMode,watermarkContent,maxStars);
        }catch (Exception e){
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed("失败!");
        }
    }

    @Override
    public boolean onActivityResult(IPageContext pageContext, int requestCode, int resultCode, Intent data) {
        // A null callback means no capture from this driver is pending, so the result is left for
        // other handlers.
        if (this.callback == null){
            return false;
        }
        if (requestCode == 11011){
            if (resultCode == Activity.RESULT_OK){
                // Each key is added only when present: an empty URL or zero stars is left out, so
                // success may carry an empty object.
                JSONObject result = new JSONObject();
                String imgUrl = data.getStringExtra("handWriteUrl");
                int stars = data.getIntExtra("stars",0);
                if (!TextUtils.isEmpty(imgUrl)){
                    JsonUtil.put(result,"handWriteUrl",imgUrl);
                }
                if (stars != 0){
                    JsonUtil.put(result,"stars",stars);
                }
                this.callback.onSuccess(result);
            }else if (resultCode == Activity.RESULT_CANCELED){
                callback.onCanceled();
            }
            // Cleared for every result code under 11011, including ones other than OK and CANCELED
            // that notify nothing.
            this.callback = null;
            return true;
        }
        return false;
    }

}
