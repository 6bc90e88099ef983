/*
 * Posts a status-bar notification built from the page's title and content, then replies with the
 * id it used. It makes sure the notification channel exists and takes either the caller's id or
 * the next value of a shared counter. When the app has a launch intent, tapping the notification
 * opens the app.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.JsonUtil;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 在通知栏显示一条通知, 点击打开应用。
 * <p>
 * args: {title, content, id (可选, 相同 id 覆盖前一条)}; 返回 {id}
 */
public class NotifyDriver extends AbsDriver {

    public static final String CHANNEL_ID = "bp_notify";

    /**
     * Supplies ids for calls that pass none, counting up from 1000 across calls on this instance.
     * It is atomic so that concurrent calls get different ids.
     */
    public final AtomicInteger nextId = new AtomicInteger(1000);

    @Override
    public String getSign() {
        return "notify";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        if (pageContext == null || pageContext.context() == null) {
            callback.onFailed(null);
            return;
        }
        String title = args.optString("title");
        String content = args.optString("content");
        // Only fails when both are empty; a title alone or content alone is enough.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            callback.onFailed("参数为空！");
            return;
        }
        Context context = pageContext.context().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            callback.onFailed(null);
            return;
        }
        // Notification channels exist from Android 8. Creating a channel that already exists does
        // not add a second one, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Passing the same id again replaces the earlier notification. Without an id, the first
        // calls get 1000, 1001 and so on.
        int id = args.has("id") ? args.optInt("id") : nextId.getAndIncrement();
        // Falls back to a system icon when the app's icon resource is 0.
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // The id doubles as the request code, so each notification id gets its own
            // PendingIntent. FLAG_IMMUTABLE is added from Android 6, where it exists, because
            // newer Android versions require a mutability flag.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch, flags));
        }
        manager.notify(id, builder.build());

        // The returned id lets the page pass it back later to replace this notification.
        JSONObject result = new JSONObject();
        JsonUtil.put(result, "id", id);
        callback.onSuccess(result);
    }
}
