/*
 * Base for request payloads that carry account and server identifiers alongside their JSON fields;
 * both are transient, so Java serialization skips them, and the JSONType annotation excludes
 * accountId by name.
 */
package com.zalderia.blueprint.net.message.core.protocol;

import com.alibaba.fastjson.annotation.JSONType;
import com.zalderia.blueprint.util.WithoutProguard;

/**
 * 封装请求基本字段
 */
@JSONType(ignores = {"accountId"})
@WithoutProguard
public abstract class NetRequest implements INetRequest{

    public transient String accountId; //用户ID

    public transient String serverId; //服务器ID

    public String getAccountId() {

        return accountId;
    }

    public String getServerId() {

        return serverId;
    }

    public void setAccountId(String accountId) {

        this.accountId = accountId;
    }

    public void setServerId(String serverId) {

        this.serverId = serverId;
    }
}
