/*
 * Caches one resource manager per app id and version, and each manager lazily loads app.json,
 * dataModel.json and customConfig.json from its package path through AppFileUtil. obtain is where
 * a manager is created and cached. It reads app.json first, and only when the app id is non-empty
 * and app.json parsed does it cache the manager and preload the other two files. After that, each
 * getter reloads a file only while its field is still null.
 */
package com.zalderia.blueprint.apppackage;

import android.text.TextUtils;

import com.zalderia.blueprint.apppackage.model.AppCustomConfig;
import com.zalderia.blueprint.apppackage.model.AppDataModelInfo;
import com.zalderia.blueprint.database.AppJson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ApplicationResManager {

    /**
     * Shared cache keyed by buildKey(appId, version). obtain stores only valid managers. obtain
     * and clearInstances change it, and getAnyInstance reads it, under the class lock.
     */
    public static Map<String, ApplicationResManager> instances = new HashMap<>();

    public String appId;
    public String appPath;
    public AppJson appJson;
    public AppDataModelInfo dataModelInfo;
    public AppCustomConfig customConfig;

    /**
     * version is used only by obtain for the cache key, and the instance keeps no copy of it.
     */
    public ApplicationResManager(String appId, int version, String appPath) {
        this.appId = appId;
        this.appPath = appPath;
    }

    /**
     * The version comes first, so app "a" at version 3 gives the key 3&a.
     */
    public static String buildKey(String appId, int version) {
        return version + "&" + appId;
    }

    public static synchronized void clearInstances() {
        instances.clear();
    }

    /**
     * On a cache hit, appPath is ignored, so a later call with a different path still returns the
     * first instance. On a miss, it returns null when the app id is empty or app.json cannot be
     * read. Such failures are not cached, so the next call tries again.
     */
    public static synchronized ApplicationResManager obtain(String appId, int version, String appPath) {
        String key = buildKey(appId, version);
        ApplicationResManager resManager = instances.get(key);
        if (resManager == null) {
            resManager = new ApplicationResManager(appId, version, appPath);
            resManager.getAppJson();
            if (resManager.isValid()) {
                instances.put(key, resManager);
                // These files are loaded eagerly under the class lock, so a cached manager already
                // holds them unless they were missing or failed to parse.
                resManager.loadDataModel();
                resManager.loadCustomConfig();
            } else {
                resManager = null;
            }
        }
        return resManager;
    }

    /**
     * Returns whichever entry the HashMap yields first, which has no defined relation to insertion
     * order. Returns null when the cache is empty.
     */
    public static synchronized ApplicationResManager getAnyInstance() {
        if (!instances.isEmpty()) {
            return instances.values().iterator().next();
        }
        return null;
    }

    /**
     * Reads app.json on the first call, and again on every call while appJson stays null, so a
     * missing file is retried each time.
     */
    public AppJson getAppJson() {
        if (appJson == null) {
            readAppJson();
        }
        return appJson;
    }

    /**
     * A missing or invalid dataModel.json leaves the field null, so the file is read again on the
     * next call.
     */
    public AppDataModelInfo getDataModelInfo() {
        loadDataModel();
        return dataModelInfo;
    }


    public final String getAppId() {
        return appId;
    }

    /**
     * Uses the same lazy retry as getDataModelInfo, applied to customConfig.json.
     */
    public AppCustomConfig getCustomConfig() {
        loadCustomConfig();
        return customConfig;
    }

    /**
     * Always re-reads app.json and replaces appJson, setting it to null if the file is now gone or
     * invalid.
     */
    public final void readAppJson() {
        File appJsonFile = new File(appPath, "app.json");
        this.appJson = AppFileUtil.loadAppJson(appJsonFile);
    }

    public final synchronized void loadCustomConfig() {
        if (customConfig == null) {
            File customConfigFile = new File(appPath, "customConfig.json");
            customConfig = AppFileUtil.loadCustomConfig(customConfigFile);
        }
    }

    public final synchronized void loadDataModel() {
        if (dataModelInfo == null) {
            File dataModelFile = new File(appPath, "dataModel.json");
            dataModelInfo = AppFileUtil.loadDataModel(dataModelFile);
        }
    }

    public boolean hasAppJson() {
        return getAppJson() != null;
    }

    /**
     * Only the app id and app.json decide validity, so a missing data model or custom config does
     * not make a manager invalid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(this.appId) && hasAppJson();
    }
}
