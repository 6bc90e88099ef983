/*
 * Carries the identity and address of one app server used by an account: app id, version, server
 * id, domain, server address and port, and web url. The two valid methods rewrite one field in
 * place and return this, so they can be chained once the fields are filled.
 */
package com.zalderia.blueprint.host.model;

import android.webkit.URLUtil;

import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.WithoutProguard;

/**
 * 应用服务信息
 *
 */
@WithoutProguard
public class BpAppServerInfo {
    /**
     * 应用标识
     */
    public String appId;
    /**
     * 版本号
     */
    public int version;
    /**
     * 集群标识，在同一个域下（domain标识），一个应用的多个集群服务ID是相同的
     */
    public String serverId;
    /**
     * 集群所属域（只需要是一个标识，标记服务器是哪个公司）
     */
    public String domain;
    /**
     * 应用服务器地址
     */
    public String bpServerAddress;
    /**
     * 应用服务器端口
     */
    public int bpServerPort;
    /**
     * web节点的地址
     */
    public String bpWebUrl;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getBpServerAddress() {
        return bpServerAddress;
    }

    public void setBpServerAddress(String bpServerAddress) {
        this.bpServerAddress = bpServerAddress;
    }

    public int getBpServerPort() {
        return bpServerPort;
    }

    public void setBpServerPort(int bpServerPort) {
        this.bpServerPort = bpServerPort;
    }

    public String getBpWebUrl() {
        return bpWebUrl;
    }

    public void setBpWebUrl(String bpWebUrl) {
        this.bpWebUrl = bpWebUrl;
    }

    /**
     * 检查和修改serverId是否正确，如果错误就重新生成
     * @param accountDomain account info中的domain
     */
    public BpAppServerInfo validServerId(String accountDomain) {
        // AppID is built from the current appId, domain and serverId; serverId is then replaced by
        // the id that validServerIDWithAccountDomain returns for the account's domain, while appId
        // and domain keep their values.
        AppID appID = AppID.build(appId, domain, serverId);
        serverId = appID.validServerIDWithAccountDomain(accountDomain).getServerID();
        return this;
    }

    /**
     * 传过来的地址的格式可能有问题
     */
    public BpAppServerInfo validBpServerAddress() {
        // An https address loses its first 8 characters and an http address its first 7, leaving
        // what follows the scheme; any other value, such as a bare host, is kept unchanged.
        if (URLUtil.isHttpsUrl(bpServerAddress)) {
            bpServerAddress = bpServerAddress.substring(8);
        } else if (URLUtil.isHttpUrl(bpServerAddress)) {
            bpServerAddress = bpServerAddress.substring(7);
        }

        return this;
    }
}
