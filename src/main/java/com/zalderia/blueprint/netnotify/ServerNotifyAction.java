/*
 * Immutable RxBus event that hands a sync notice's body to pages as the JSONObject it was given.
 */
package com.zalderia.blueprint.netnotify;

import org.json.JSONObject;

/**
 * 收到服务端的同步通知后通过 RxBus 发出，页面收到 "serverNotify" 事件（参数为通知内容）。
 */
public class ServerNotifyAction {

    public final JSONObject data;

    public ServerNotifyAction(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
