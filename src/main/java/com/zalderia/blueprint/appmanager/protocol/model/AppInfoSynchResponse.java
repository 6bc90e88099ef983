/*
 * Defines a session-scoped response holding a list of AppInfo records, a long timestamp and an int
 * hasUpdate field, all read and written through plain accessors.
 */
package com.zalderia.blueprint.appmanager.protocol.model;

import com.zalderia.blueprint.database.AppInfo;
import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;

@WithoutProguard
public class AppInfoSynchResponse extends SessionNetResponse {
    /**
     * This is the hasUpdate value to compare against. Nothing in this class sets or checks
     * hasUpdate, which stays 0 until a setter or direct assignment changes it.
     */
    public static final int HAS_UPDATE = 1;
    public List<AppInfo> appInfoList;
    public long timestamp;
    public int hasUpdate;

    public List<AppInfo> getAppInfoList() {
        return appInfoList;
    }

    public int getHasUpdate() {
        return hasUpdate;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setAppInfoList(List<AppInfo> appInfoList) {
        this.appInfoList = appInfoList;
    }

    public void setHasUpdate(int hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
