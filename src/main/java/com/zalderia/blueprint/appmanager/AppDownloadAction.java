package com.zalderia.blueprint.appmanager;

import com.zalderia.blueprint.database.AppInfo;
import com.zalderia.blueprint.util.WithoutProguard;

/**
 * A newer version of an app that can be downloaded: the server's app info and the storage the
 * package goes to.
 */
@WithoutProguard
public class AppDownloadAction {

    public String storage;
    public AppInfo appInfo;

    public AppDownloadAction(String storage, AppInfo appInfo) {
        this.storage = storage;
        this.appInfo = appInfo;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Downloads and checks the package for the user (blocking).
     *
     * @return as AppUtil.downloadPackage: 1 done, -1 download failed, -2 signature check failed
     */
    public int download(String userId) {
        return AppUtil.downloadPackage(userId, appInfo);
    }
}
