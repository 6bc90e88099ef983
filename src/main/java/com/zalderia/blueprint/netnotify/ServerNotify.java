/*
 * Data holder that a sync notice's JSON body is parsed into. The public fields and accessors keep
 * syncType and serverId as received.
 */
package com.zalderia.blueprint.netnotify;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * 同步通知：syncType 为 "syncBehavior"（同步数据）、"application"（同步应用）或其它（全部同步），serverId 是要同步的服务。
 */
@WithoutProguard
public class ServerNotify {
    /**
     * Values are not checked here, so an unknown type is stored like a known one.
     */
    public String syncType;
    public String serverId;

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
