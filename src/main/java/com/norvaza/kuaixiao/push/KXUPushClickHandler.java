/*
 * Handles taps on push notifications that have a custom action by opening MainActivity and passing
 * the message's raw "extra" object along as a JSON string under appExtraData.
 */
package com.norvaza.kuaixiao.push;

import android.content.Context;
import android.content.Intent;

import com.norvaza.kuaixiao.MainActivity;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class KXUPushClickHandler extends UmengNotificationClickHandler {

    @Override
    public void dealWithCustomAction(Context context, UMessage msg) {
        Intent intent = new Intent(context, MainActivity.class);
        // The context given here need not be an Activity, and starting an activity from a context
        // that is not an Activity requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (msg.getRaw() != null) {
            // optJSONObject returns null when "extra" is absent or is not an object, and in that
            // case MainActivity starts without appExtraData.
            JSONObject extra = msg.getRaw().optJSONObject("extra");
            if (extra != null) {
                intent.putExtra("appExtraData", extra.toString());
            }
        }
        context.startActivity(intent);
    }

}
