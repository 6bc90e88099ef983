/*
 * Operations one server session offers: queries for the address and session id, a connection
 * check, a local close, and sending packages or heartbeats with asynchronous results.
 * GDChannelMaintainer keeps one of these as the default server and calls close when accounts are
 * removed.
 */
package com.zalderia.blueprint.net.message.core.channelv2.buz;

import com.zalderia.blueprint.net.message.core.channelv2.IChannel;
import com.zalderia.blueprint.net.message.core.channelv2.IProtocolListener;
import com.zalderia.blueprint.net.message.core.channelv2.ISendTask;
import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;

import rx.Single;

/**
 * 与一个服务端之间的长连接会话（连接、握手、登录、心跳、收发）。
 */
public interface IGDServerNetMaintainer {

    String getServerIp();

    int getServerPort();

    String getSessionId();

    /**
     * 本端关闭连接（不会自动重连）
     */
    void close();

    void setSerKey(String serKey);

    ISendTask sendPackage(GdpPackage reqMsg, IProtocolListener protocolListener, int[] timeout, IChannel.Type channelType);

    boolean isSessionChannelConnected();

    /**
     * 发一次心跳，收到回应时为 true
     */
    Single<Boolean> sendHeartBeat();
}
