/*
 * Holds process-wide long-connection settings in one shared instance reached through shared(). The
 * setters store the default server, the heartbeat operation and the session-close callback in
 * volatile fields, so a value written on one thread is seen on others. startHeartbeat and
 * stopHeartbeat pair an AlarmManager alarm that starts PushService with a JobScheduler job that
 * runs BlueprintPushJobService. The account-removal methods stop both before closing the default
 * server.
 */
package com.zalderia.blueprint.net.message.core.channelv2.buz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zalderia.blueprint.net.message.service.BlueprintPushJobService;
import com.zalderia.blueprint.net.message.service.PushService;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.LogUtil;

import rx.Single;
import rx.functions.Func0;

/**
 * 长连接的全局设置：默认服务（收发、应答推送都经过它）、心跳的安排、会话被动关闭的回调和宿主长连接开关。
 * <p>
 * 心跳：startHeartbeat 用 AlarmManager 每分钟启动一次 PushService，并用 JobScheduler 安排
 * BlueprintPushJobService（系统限制最短 15 分钟，设备休眠时由它补上）；两者都执行 getHeartBeatOperation()。
 * 使用宿主长连接时由宿主保持会话，不安排心跳。
 */
public class GDChannelMaintainer {

    public static final String TAG = "BLUEPRINT_NET";

    /**
     * 心跳间隔（毫秒）
     */
    public static final long HEARTBEAT_INTERVAL = 60 * 1000L;

    /**
     * 心跳任务（JobScheduler）的周期（毫秒）
     */
    public static final long HEARTBEAT_JOB_INTERVAL = 15 * 60 * 1000L;

    public static final int HEARTBEAT_JOB_ID = 0x47445001;

    public static final int HEARTBEAT_REQUEST_CODE = 0x4744;

    public static GDChannelMaintainer instance = new GDChannelMaintainer();

    /**
     * Every getServer lookup and both account-removal methods use this one server. Until it is
     * set, getServer returns null.
     */
    public volatile IGDServerNetMaintainer defaultServer;

    public volatile boolean useHostLongSession = false;

    public volatile Func0<Single<Boolean>> heartBeatOperation;

    public volatile ISessionClose sessionClose;

    public static GDChannelMaintainer shared() {
        return instance;
    }

    public void setDefaultServer(IGDServerNetMaintainer server) {
        this.defaultServer = server;
    }

    /**
     * 账户（或服务 serKey）所用的服务。本应用只连一个服务端，都是默认服务。
     */
    public IGDServerNetMaintainer getServer(String accountId) {
        // accountId is ignored: every caller gets defaultServer, or null if none has been set.
        return defaultServer;
    }

    public boolean isUseHostLongSession() {
        return useHostLongSession;
    }

    /**
     * 打开后由宿主保持会话：停掉本 SDK 的心跳，之后新建的连接全空闲 180 秒后关闭（GDOioChannelBuilder）。
     */
    public void setUseHostLongSession(boolean useHostLongSession) {
        this.useHostLongSession = useHostLongSession;
        // Turning the flag off does not restart heartbeats. startHeartbeat must be called again.
        if (useHostLongSession) {
            stopHeartbeat();
        }
    }

    public Func0<Single<Boolean>> getHeartBeatOperation() {
        return heartBeatOperation;
    }

    public void setHeartBeatOperation(Func0<Single<Boolean>> heartBeatOperation) {
        this.heartBeatOperation = heartBeatOperation;
    }

    public void setSessionClose(ISessionClose sessionClose) {
        this.sessionClose = sessionClose;
    }

    /**
     * 服务端使会话失效或连接断开（不是本端关闭）时由服务调用
     */
    public void onSessionClosedPassively(String userId) {
        ISessionClose callback = sessionClose;
        // Calls with an empty userId are dropped. An exception from the callback is logged and
        // does not reach the caller.
        if (callback != null && !TextUtils.isEmpty(userId)) {
            try {
                callback.onSessionClosedPassively(userId);
            } catch (Exception e) {
                LogUtil.error(TAG, "onSessionClosedPassively failed", e);
            }
        }
    }

    /**
     * 安排周期心跳（重复调用只会替换原来的安排）
     */
    public void startHeartbeat() {
        // Returns before scheduling anything while the host keeps the session. Without an
        // application context there is nothing to schedule with either.
        if (useHostLongSession) {
            LogUtil.info(TAG, "host long session in use, no heartbeat");
            return;
        }
        Context context = ContextUtil.getContext();
        if (context == null) {
            return;
        }
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first alarm fires one interval (60 s) after now on the elapsed-realtime clock,
            // waking the device, and then repeats every 60 s. Each scheduler is tried separately,
            // so if one fails the other is still scheduled.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL, heartbeatIntent(context));
        } catch (Exception e) {
            LogUtil.error(TAG, "schedule PushService failed", e);
        }
        try {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo jobInfo = new JobInfo.Builder(HEARTBEAT_JOB_ID, new ComponentName(context, BlueprintPushJobService.class))
                    .setPeriodic(HEARTBEAT_JOB_INTERVAL)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            // Scheduling with the same job id replaces any existing job, so repeated calls keep a
            // single periodic job.
            jobScheduler.schedule(jobInfo);
        } catch (Exception e) {
            LogUtil.error(TAG, "schedule BlueprintPushJobService failed", e);
        }
        LogUtil.info(TAG, "heartbeat started");
    }

    public void stopHeartbeat() {
        Context context = ContextUtil.getContext();
        if (context == null) {
            return;
        }
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent intent = heartbeatIntent(context);
            // Cancels the alarm first and then the PendingIntent itself, so the intent no longer
            // matches later lookups.
            alarmManager.cancel(intent);
            intent.cancel();
        } catch (Exception e) {
            LogUtil.error(TAG, "cancel PushService failed", e);
        }
        try {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(HEARTBEAT_JOB_ID);
        } catch (Exception e) {
            LogUtil.error(TAG, "cancel BlueprintPushJobService failed", e);
        }
        LogUtil.info(TAG, "heartbeat stopped");
    }

    private static PendingIntent heartbeatIntent(Context context) {
        // The same request code, target and flags give back an equal PendingIntent each time. That
        // is what lets setRepeating replace, and cancel match, the earlier alarm. FLAG_IMMUTABLE
        // is added from API 23, where it exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getService(context, HEARTBEAT_REQUEST_CODE, new Intent(context, PushService.class), flags);
    }

    /**
     * 移除账户：账户的会话是默认服务的会话时停心跳并关闭连接
     */
    public void removeAccount(String userId) {
        IGDServerNetMaintainer server = defaultServer;
        // Only a GDServerNetMaintainer can match. userId may equal either its serKey or its userId
        // field, and a server of any other type is left running.
        if (server instanceof GDServerNetMaintainer
                && (TextUtils.equals(((GDServerNetMaintainer) server).getSerKey(), userId)
                || TextUtils.equals(((GDServerNetMaintainer) server).userId, userId))) {
            stopHeartbeat();
            server.close();
        }
    }

    /**
     * 移除全部账户：停心跳并关闭默认服务的连接
     */
    public void removeAllAccount() {
        // Heartbeats stop even when no default server is set.
        stopHeartbeat();
        IGDServerNetMaintainer server = defaultServer;
        if (server != null) {
            server.close();
        }
    }
}
