/*
 * Callbacks a channel uses to report its state changes and any packages it did not request.
 */
package com.zalderia.blueprint.net.message.core.channelv2;

import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;

/**
 * 通道状态和服务端主动发来的包（推送、服务端请求）的监听者。
 */
public interface IChannelListener {

	/**
	 * In GDChannel, ChannelInit leads to ChannelConnected or ChannelConnectFail, and ChannelClosed
	 * is never left.
	 */
	enum State {
		ChannelInit,
		ChannelConnected,
		ChannelConnectFail,
		ChannelClosed
	}

	/**
	 * errCode 为 0 表示正常（例如主动关闭），负数见 IChannel 的错误码
	 */
	void onChannelStateChanged(IChannel channel, int errCode, String errDesc, State state);

	/**
	 * 收到不是对本端请求的应答的包
	 */
	void onReceive(IChannel channel, GdpPackage pkg);
}
