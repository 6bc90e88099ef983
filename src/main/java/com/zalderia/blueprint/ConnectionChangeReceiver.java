/*
 * Turns the system connectivity broadcast into a ConnectionChangeAction on the RxBus, after
 * logging it. Other broadcasts and a null intent are ignored.
 */
package com.zalderia.blueprint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.RxBus;

/**
 * 网络连接变化：把当前是否连接和网络类型（ConnectivityManager.TYPE_*，无网络为 -1）
 * 作为 ConnectionChangeAction 发到 RxBus
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        boolean isConnected = false;
        int type = -1;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network leaves the defaults, so listeners see
        // (false, -1). A network that exists but is not connected reports the same.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            isConnected = true;
            type = networkInfo.getType();
        }
        LogUtil.info("BLUEPRINT_NET", "connection changed: " + isConnected + ", type=" + type);
        RxBus.getInstance().post(new ConnectionChangeAction(isConnected, type));
    }
}
