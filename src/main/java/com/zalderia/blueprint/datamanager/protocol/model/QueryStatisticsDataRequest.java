/*
 * Request model with operation code 3112 that carries an app id, view id, domain and SQL text.
 * DataProtocol fills it and sets the server id, and in one path the account id, through the
 * inherited setters.
 */
package com.zalderia.blueprint.datamanager.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class QueryStatisticsDataRequest extends SessionNetRequest {

    public String appId;

    public String viewId;

    public String domain;

    /**
     * The SQL text is stored and sent exactly as the caller passes it.
     */
    public String sql;

    public String getAppId() {
        return appId;
    }


    public String getViewId() {
        return viewId;
    }

    public String getDomain() {
        return domain;
    }

    public String getSql() {
        return sql;
    }


    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }



    @Override
    public int operationCode() {
        return 3112;
    }
}
