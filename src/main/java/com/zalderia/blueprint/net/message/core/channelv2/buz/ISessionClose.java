/*
 * GDChannelMaintainer calls this only with a non-empty userId and logs any exception it throws.
 */
package com.zalderia.blueprint.net.message.core.channelv2.buz;

/**
 * 会话被动关闭（服务端使会话失效或断开连接，而不是本端关闭）时的回调。
 */
public interface ISessionClose {

    void onSessionClosedPassively(String userId);
}
