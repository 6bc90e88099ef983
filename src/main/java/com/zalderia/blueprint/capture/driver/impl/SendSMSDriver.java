/*
 * Opens a messaging app's compose screen with the page's recipients and text filled in. It fails
 * when the context or the numbers are missing, or when no app handles the intent.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.ExceptionHandler;

import org.json.JSONObject;

/**
 * 打开短信编辑界面并填入号码和内容, 由用户确认发送。
 * <p>
 * args: {phoneNumber (多个号码以 ; 分隔), content}
 */
public class SendSMSDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "sendSMS";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        if (pageContext == null || pageContext.context() == null) {
            callback.onFailed(null);
            return;
        }
        String phoneNumber = args.optString("phoneNumber");
        if (TextUtils.isEmpty(phoneNumber)) {
            callback.onFailed("号码为空！");
            return;
        }
        // The smsto scheme with ACTION_SENDTO limits the choice to messaging apps, and fromParts
        // encodes the number text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phoneNumber, null));
        // sms_body is the extra that messaging apps commonly read for the pre-filled text. Without
        // content, it is still set from optString's default.
        intent.putExtra("sms_body", args.optString("content"));
        try {
            pageContext.context().startActivity(intent);
            callback.onSuccess();
        } catch (ActivityNotFoundException e) {
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed("没有可以发送短信的应用!");
        }
    }
}
