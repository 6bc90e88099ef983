/*
 * Keeps the app's record in a user's app storage. The record is created when missing, and its
 * stored version is raised when it is lower than the version field here.
 */
package com.norvaza.kuaixiao;

import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.database.AppInfo;

/**
 * app相关的工具类
 */

public class KXUtil {

    public static KXUtil getInstance() {
        return ClassHolder.instance;
    }

    /**
     * Starts at 0; the field is public, so callers may raise it before registerAppInfo.
     */
    public int version = 0;

    public static class ClassHolder {
        public static KXUtil instance = new KXUtil();
    }

    public int getVersion(){
        return version;
    }

    public void registerAppInfo(String userUuid) {
        AppInfo info = AppUtil.getAppInfo(userUuid, FlavorAppConfig.appIdWithDomain);
        if (info == null) {
            info = new AppInfo();
            info.setAppId("YOUR_BLUEPRINT_APP_ID");
            info.setAppIdWithDomain(FlavorAppConfig.appIdWithDomain);
            info.setAppIdWithDomainServer(FlavorAppConfig.appIdWithDomain);
            info.setDomain("0.blueprint");
            info.setName("kuaixiao");
            info.setVersion(getVersion());
            AppUtil.getAppInfoStorage(userUuid).save(info);
        } else {
            // The stored version is only raised, never lowered. For example, stored 1 against
            // current 0 saves nothing, and stored 0 against current 2 saves 2.
            if (info.getVersion() < getVersion()) {
                info.setVersion(getVersion());
                AppUtil.getAppInfoStorage(userUuid).save(info);
            }
        }

    }

}
