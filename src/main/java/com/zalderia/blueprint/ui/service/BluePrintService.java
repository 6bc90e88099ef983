package com.zalderia.blueprint.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalderia.blueprint.BpInstance;
import com.zalderia.blueprint.apppackage.model.BpApp;
import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.syncmanager.AppManager;
import com.zalderia.blueprint.syncmanager.LantuController;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the sync requests of BpInstance and the app pages, one after another on a background
 * thread. Extras: userId, and serverId (without it every server of the user's apps is synced).
 * <ul>
 * <li>ACTION_SYNC_DOWN: data (records up, changed rows down);</li>
 * <li>ACTION_SYNC_APP_INFO: the user's apps and their settings;</li>
 * <li>ACTION_SYNC_ALL: apps, then data.</li>
 * </ul>
 * The apps are synced only while BpInstance.isSyncAppList() (a host may turn it off).
 */
public class BluePrintService extends Service {

    public static final String ACTION_SYNC_DOWN = "ACTION_SYNC_DOWN";
    public static final String ACTION_SYNC_APP_INFO = "ACTION_SYNC_APP_INFO";
    public static final String ACTION_SYNC_ALL = "ACTION_SYNC_ALL";

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(intent);
                } catch (Exception e) {
                    ExceptionHandler.getInstance().handle(e);
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    public void handle(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String userId = intent.getStringExtra("userId");
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        String serverId = intent.getStringExtra("serverId");
        List<String> serverIds = new ArrayList<>();
        if (intent.hasExtra("serverId")) {
            serverIds.add(serverId);
        } else {
            serverIds.addAll(getServerIds(userId));
        }
        LogUtil.info("BLUEPRINT_NET", "BluePrintService " + action + " " + userId + " " + serverIds);
        for (String sid : serverIds) {
            if ((ACTION_SYNC_APP_INFO.equals(action) || ACTION_SYNC_ALL.equals(action))
                    && BpInstance.getInstance().isSyncAppList()) {
                AppManager.getInstance().syncAppInfo(userId, sid, null);
            }
            if (ACTION_SYNC_DOWN.equals(action) || ACTION_SYNC_ALL.equals(action)) {
                LantuController.getInstance(userId, sid).sync().toBlocking().first();
            }
        }
    }

    /**
     * The servers of the user's apps; the default server (null) when the user has none.
     */
    public static Set<String> getServerIds(String userId) {
        Set<String> serverIds = new LinkedHashSet<>();
        for (BpApp app : AppUtil.getAppList(userId)) {
            serverIds.add(AppID.fromFormatString(app.getAppId()).getServerID());
        }
        if (serverIds.isEmpty()) {
            serverIds.add(null);
        }
        return serverIds;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
