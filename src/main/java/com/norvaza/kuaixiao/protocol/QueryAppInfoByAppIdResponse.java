/*
 * Response type that holds one AppInfo record, exposed both as a public field and through its
 * getter and setter.
 */
package com.norvaza.kuaixiao.protocol;

import com.zalderia.blueprint.database.AppInfo;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class QueryAppInfoByAppIdResponse extends NetResponse {
    public AppInfo appInfo;

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }
}
