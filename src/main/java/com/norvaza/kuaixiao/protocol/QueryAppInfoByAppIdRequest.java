package com.norvaza.kuaixiao.protocol;

import com.zalderia.blueprint.net.message.core.protocol.NetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

/**
 * Asks for the server's AppInfo of one app (used by the update check). It needs no session, so it
 * can be answered before login.
 */
@WithoutProguard
public class QueryAppInfoByAppIdRequest extends NetRequest {
    public String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Fixed per request type, next to the app info sync codes 2103/2104.
     */
    @Override
    public int operationCode() {
        return 2101;
    }
}
