/*
 * Request built on SessionNetRequest that carries a list of tags and an appId, with operationCode
 * fixed at 0x1008.
 */
package com.zalderia.blueprint.net.message.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;

@WithoutProguard
public class RoleTagUsersOperationRequest extends SessionNetRequest {

    /**
     * The list reference is stored as given, so a caller that changes the list after setTagList
     * also changes this request; null is kept as null.
     */
    public List<String> tagList;
    public String appId;

    public String getAppId() {
        return appId;
    }

    public List<String> getTagList() {
        return tagList;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setTagList(List<String> tagList) {
        this.tagList = tagList;
    }

    @Override
    public int operationCode() {
        return 0x1008;
    }
}
