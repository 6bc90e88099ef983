/*
 * Builds the system notification for each incoming push message, picking a channel and a sound
 * from the message's builder_id. getNotification logs the message and maps builder_id 1, 2 and 3
 * to the default, order and customer builders; any other value falls back to the superclass. Those
 * three builders differ only in channel ID, channel name, description and sound URI. Each of them
 * goes through buildNotification, which creates the channel on first use, builds a max-priority
 * notification, and applies the badge count from the message extras before returning it.
 */
package com.norvaza.kuaixiao.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.norvaza.kuaixiao.R;
import com.zalderia.blueprint.util.BadgeUtil;
import com.zalderia.blueprint.util.LogUtil;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

public class KXUPushMessageHandler extends UmengMessageHandler {

    public final Notification buildNotification(Context context, UMessage msg, String channelId,
                                           String channelName, String channelDesc, Uri soundUri) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's sound cannot be changed after the channel is created, so only missing
            // channels are created here. Passing a different soundUri for an existing channel ID
            // has no effect on that channel until a new ID is used or the app's data is cleared.
            NotificationChannel channel = nm.getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(channelDesc);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(soundUri, audioAttributes);
                nm.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.bp_logo);
        builder.setContentTitle(msg.title);
        builder.setContentText(msg.text);

        // The pattern means a 0 ms delay, 500 ms of vibration, then a 1000 ms pause. On Android O
        // and later the channel's settings govern sound and vibration instead.
        builder.setVibrate(new long[]{0, 500, 1000});
        builder.setDefaults(Notification.FLAG_INSISTENT);
        builder.setSound(soundUri);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        Notification notification = builder.build();

        // Called after build() so the badge helper works on the finished Notification object it
        // may modify.
        applyBadge(context, msg, notification);

        return notification;
    }

    public final Notification buildDefaultNotification(Context context, UMessage msg) {
        String packageName = context.getPackageName();
        // The sound URI points into this package's own resources by a fixed numeric path. The
        // order and customer builders below use the same pattern with other numbers.
        Uri soundUri = Uri.parse("android.resource://" + packageName + "/2131689473");
        // Channel ID 1001. The order and customer builders use 1002 and 1003, so each kind of
        // message keeps its own channel and sound.
        return buildNotification(context, msg, "1001", "default", "\u9ed8\u8ba4", soundUri);
    }

    public final Notification buildOrderNotification(Context context, UMessage msg) {
        String packageName = context.getPackageName();
        Uri soundUri = Uri.parse("android.resource://" + packageName + "/2131689475");
        return buildNotification(context, msg, "1002", "\u65b0\u8ba2\u5355", "\u65b0\u8ba2\u5355", soundUri);
    }

    public final Notification buildCustomerNotification(Context context, UMessage msg) {
        String packageName = context.getPackageName();
        Uri soundUri = Uri.parse("android.resource://" + packageName + "/2131689474");
        return buildNotification(context, msg, "1003", "\u65b0\u5ba2\u6237", "\u65b0\u5ba2\u6237", soundUri);
    }

    public final void applyBadge(Context context, UMessage msg, Notification notification) {
        try {
            // A null extra map, or a badge that is not a number such as "abc", throws here and
            // ends in the catch, so a bad badge never keeps the notification from being returned.
            // A badge of "5" sets the count to 5.
            String badge = msg.extra.get("badge");
            if (badge == null || badge.isEmpty()) {
                return;
            }
            int badgeCount = Integer.parseInt(badge);
            // Launcher badges take precedence and the badge on the notification itself is the
            // fallback. If neither is supported, the count is dropped.
            if (BadgeUtil.supportsLauncherBadge()) {
                BadgeUtil.setLauncherBadge(badgeCount, context);
            } else if (BadgeUtil.supportsNotificationBadge()) {
                BadgeUtil.setNotificationBadge(badgeCount, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Notification getNotification(Context context, UMessage msg) {
        LogUtil.info("BLUEPRINT_PUSH", "\u6536\u5230\u6d88\u606f:" + msg.toString());
        int builderId = msg.builder_id;
        if (builderId == 1) {
            return buildDefaultNotification(context, msg);
        } else if (builderId == 2) {
            return buildOrderNotification(context, msg);
        } else if (builderId == 3) {
            return buildCustomerNotification(context, msg);
        } else {
            return super.getNotification(context, msg);
        }
    }
}
