/*
 * Defines a session-scoped response carrying a map from a string key to a list of AppConfigModel
 * entries, exchanged as one whole map.
 */
package com.zalderia.blueprint.appmanager.protocol.model;

import com.zalderia.blueprint.database.AppConfigModel;
import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;
import java.util.Map;

@WithoutProguard
public class AppSettingsSyncResponse extends SessionNetResponse {
    /**
     * The getter and setter hand over this same map object without copying it, so changes made
     * through one reference are seen through the others.
     */
    public Map<String, List<AppConfigModel>> appSettings;

    public Map<String, List<AppConfigModel>> getAppSettings() {
        return appSettings;
    }

    public void setAppSettings(Map<String, List<AppConfigModel>> appSettings) {
        this.appSettings = appSettings;
    }
}
