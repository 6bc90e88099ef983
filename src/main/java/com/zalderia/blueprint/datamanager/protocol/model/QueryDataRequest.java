/*
 * Request model with operation code 3101 that names an app, a domain and a model. It also carries
 * a conditions JSON object and a limitId, and a field left unset stays null.
 */
package com.zalderia.blueprint.datamanager.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

import org.json.JSONObject;

@WithoutProguard
public class QueryDataRequest extends SessionNetRequest {

    public String appId;

    /**
     * A single JSONObject that is sent as it is; this class neither checks nor copies it.
     */
    public JSONObject conditions;

    public String domain;

    public String limitId;

    public String modelId;

    public String getAppId() {
        return appId;
    }

    public JSONObject getConditions() {
        return conditions;
    }

    public String getDomain() {
        return domain;
    }

    public String getLimitId() {
        return limitId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setConditions(JSONObject conditions) {
        this.conditions = conditions;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setLimitId(String limitId) {
        this.limitId = limitId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    @Override
    public int operationCode() {
        // Identifies this request as 3101; it is the only value the class returns for
        // operationCode.
        return 3101;
    }
}
