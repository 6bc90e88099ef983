/*
 * Holds the server host and port, with built-in defaults. loadServerConfig replaces them with
 * values from the application's manifest meta-data.
 */
package com.norvaza.kuaixiao;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zalderia.blueprint.Constant;

/**
 * 应用相关从服务器配置的常量，有从配置项里来的
 */

public class KXConstant {
    public static final String appStorageDefault = Constant.APP_STORAGE_DEFAULT;
    public static String serverHost = "192.168.1.79";
    public static int serverPort = 62715;

    public static void loadServerConfig(Application application) {
        PackageManager pm = application.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            // GET_META_DATA is needed; without it, appInfo.metaData is not filled in.
            appInfo = pm.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key overwrites the default: getString gives null, and getInt below gives
            // 0.
            serverHost = appInfo.metaData.getString("server_host");
            serverPort = appInfo.metaData.getInt("server_port");
            appInfo.metaData.getString("web_server_url");
            appInfo.metaData.getString("debug_index_url");

        } catch (Exception e) {
            // Any failure, such as no meta-data block, is only printed. Fields assigned before the
            // failure keep their new values.
            e.printStackTrace();
        }

    }
}
