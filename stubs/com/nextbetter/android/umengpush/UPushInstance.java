/*
 * STAND-IN for com.nextbetter.android.umengpush.UPushInstance, a small wrapper around Umeng push
 * (com.umeng.umsdk:push) that no registry serves. Only the members the app calls are here:
 * getInstance, init(Application, UmengMessageHandler, UmengNotificationClickHandler, key, secret),
 * onAppStart, deviceToken, deviceTokenObservable.
 * It registers nothing remote and talks to no Umeng server: the device token is made from this
 * device (ANDROID_ID, package, app key), and a push message arrives only through
 * receiveMessage(UMessage), which hands the real UMessage to the registered handlers the way the
 * push service does (notification built by the message handler and shown; its click goes to the
 * click handler).
 */
package com.nextbetter.android.umengpush;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import rx.subjects.BehaviorSubject;

public class UPushInstance {

    public static final String TAG = "UPushInstance";
    public static final String EXTRA_MESSAGE = "umessage";

    private static final UPushInstance INSTANCE = new UPushInstance();

    /**
     * The device token, null until init has made it.
     */
    public String deviceToken;
    /**
     * Emits the device token once init has made it (and to later subscribers).
     */
    public final BehaviorSubject<String> deviceTokenObservable = BehaviorSubject.create();

    public Application application;
    public UmengMessageHandler messageHandler;
    public UmengNotificationClickHandler clickHandler;
    public String appKey;
    public String messageSecret;
    public BroadcastReceiver clickReceiver;
    public final AtomicInteger notificationId = new AtomicInteger(1);

    public static UPushInstance getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Application application, UmengMessageHandler messageHandler,
                                  UmengNotificationClickHandler clickHandler, String appKey, String messageSecret) {
        this.application = application;
        this.messageHandler = messageHandler;
        this.clickHandler = clickHandler;
        this.appKey = appKey;
        this.messageSecret = messageSecret;

        if (clickReceiver == null) {
            clickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        clickMessage(new UMessage(new JSONObject(intent.getStringExtra(EXTRA_MESSAGE))));
                    } catch (Exception e) {
                        Log.e(TAG, "click", e);
                    }
                }
            };
            application.registerReceiver(clickReceiver, new IntentFilter(clickAction()));
        }

        if (deviceToken == null) {
            deviceToken = makeDeviceToken();
            Log.i(TAG, "device token " + deviceToken);
            deviceTokenObservable.onNext(deviceToken);
        }
    }

    /**
     * Umeng counts app starts here; the stand-in only logs.
     */
    public void onAppStart(Activity activity) {
        Log.i(TAG, "onAppStart " + activity.getClass().getName());
    }

    /**
     * A push message arriving, as the push service hands it on: a notification message is built
     * by the message handler (the library's own plain one when the handler gives none) and
     * shown, its click routed to {@link #clickMessage}; a custom message goes to
     * dealWithCustomMessage.
     *
     * @return the id the notification was shown under, or -1 when none was shown
     */
    public int receiveMessage(UMessage msg) {
        Context context = application;
        if (UMessage.DISPLAY_TYPE_CUSTOM.equals(msg.display_type)) {
            messageHandler.dealWithCustomMessage(context, msg);
            return -1;
        }
        Notification notification = messageHandler.getNotification(context, msg);
        if (notification == null) {
            notification = defaultNotification(context, msg);
        }
        int id = notificationId.getAndIncrement();
        if (notification.contentIntent == null) {
            Intent click = new Intent(clickAction());
            click.setPackage(context.getPackageName());
            click.putExtra(EXTRA_MESSAGE, msg.getRaw().toString());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            notification.contentIntent = PendingIntent.getBroadcast(context, id, click, flags);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
        return id;
    }

    /**
     * The user tapping a pushed notification: the click handler acts on the message's
     * after_open.
     */
    public void clickMessage(UMessage msg) {
        Context context = application;
        if (UMessage.NOTIFICATION_GO_CUSTOM.equals(msg.after_open)) {
            clickHandler.dealWithCustomAction(context, msg);
        } else if (UMessage.NOTIFICATION_GO_URL.equals(msg.after_open)) {
            clickHandler.openUrl(context, msg);
        } else if (UMessage.NOTIFICATION_GO_ACTIVITY.equals(msg.after_open)) {
            clickHandler.openActivity(context, msg);
        } else {
            clickHandler.launchApp(context, msg);
        }
    }

    public String clickAction() {
        return application.getPackageName() + ".upush.CLICK";
    }

    public final Notification defaultNotification(Context context, UMessage msg) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "upush_default")
                : new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel("upush_default") == null) {
                nm.createNotificationChannel(new android.app.NotificationChannel("upush_default", "push",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return builder.setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(msg.title)
                .setContentText(msg.text)
                .setTicker(msg.ticker)
                .setAutoCancel(true)
                .build();
    }

    /**
     * 44 characters like a real token, the same on every start of this install.
     */
    public final String makeDeviceToken() {
        String androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId + ":" + application.getPackageName() + ":" + appKey;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
