/*
 * Turns a notification request pushed from the server as JSON into a system notification. handle
 * parses the operation data into a NotifyMessageRequest, passes it to showNotification, and
 * answers with an empty session response. showNotification first makes sure the channel exists,
 * then builds the notification and posts it under an ID taken from the counter field. The counter
 * lives on the instance, so reusing one instance for every message keeps the IDs distinct.
 */
package com.norvaza.kuaixiao.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.norvaza.kuaixiao.MainActivity;
import com.norvaza.kuaixiao.R;
import com.zalderia.blueprint.net.message.core.handler.IOperation;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.netnotify.model.NotifyMessageRequest;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.JsonUtil;

/***
 * 具体推送消息的构造实现类
 *
 */
public class NotifyMessageOperation implements IOperation {

    /**
     * Incremented before each post, so the first notification gets ID 2 and the next gets 3. A
     * fresh ID per call keeps earlier notifications from being replaced.
     */
    public int notificationCounter = 1;
    public boolean channelCreated = false;  // 为 true 时不再创建频道

    @Override
    public NetResponse handle(String userId, String operationData) {
        NotifyMessageRequest request = JsonUtil.fromJson(operationData, NotifyMessageRequest.class);
        showNotification(request);
        // The response carries no data, so the outcome of showing the notification is not reported
        // back to the sender.
        return SessionNetResponse.newSessionNetResponse();
    }

    public final void createNotificationChannel() {
        // 创建一个通知频道（Android O 及以上需要）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelCreated) {
            String channelId = "yjx";
            CharSequence channelName = "示例应用";
            String channelDescription = "示例应用通知";

            // On Android O and later this importance, not the builder's setPriority, decides how
            // the notification sounds and whether it pops up. Default importance plays a sound but
            // does not show a heads-up.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);

            NotificationManager notificationManager = ContextUtil.getContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public final void showNotification(NotifyMessageRequest request) {
        // 创建通知频道（如果需要）
        createNotificationChannel();

        // On Android O and later, a notification posted to a channel that was never created is not
        // shown, so this ID must stay equal to the one in createNotificationChannel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ContextUtil.getContext(), "yjx")
                .setSmallIcon(R.drawable.bp_logo) // 设置图标
                .setContentTitle(request.getTitle()) // 设置标题
                .setContentText(request.getContent()) // 设置内容
                .setSubText("这是摘要") // 设置摘要
                .setAutoCancel(true)
                .setCategory("Info")
                .setNumber(2)
                .setTicker("在状态栏上显示的文本") // 设置通知文本
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setWhen(System.currentTimeMillis() - 3600000L) // 设置时间戳
                .setOngoing(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND);

        Intent intent = new Intent(ContextUtil.getContext(), MainActivity.class);

        // Request code 0 and an identical explicit intent are used every time, so all these
        // notifications share one PendingIntent and tapping any of them opens MainActivity.
        builder.setContentIntent(PendingIntent.getActivity(ContextUtil.getContext(), 0, intent, 0));

        NotificationManager notificationManager = (NotificationManager) ContextUtil.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(++notificationCounter, builder.build()); // 使用唯一通知 ID
    }
}
