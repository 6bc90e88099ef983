/*
 * Connection factory and event router for channels. GDChannel calls connect, registers the
 * returned Netty channel once it is connected, and unregisters it before closing, so a local close
 * is not also reported as a disconnect.
 */
package com.zalderia.blueprint.net.message.core.channelv2;

import java.net.InetSocketAddress;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;

/**
 * 建立通道并把 Netty 连接上的事件交给登记了它的 IChannel（GDOioChannelBuilder / GDNioChannelBuilder）。
 */
public interface IChannelManager {

	/**
	 * connectType 为 1 时内层是安全通道，否则是普通 GDChannel
	 */
	IChannel buildBindChannel(IChannelListener channelListener, int connectType, String serverKey);

	IChannel buildSecureChannel(IChannelListener channelListener, String serverKey);

	ChannelFuture connect(InetSocketAddress addr);

	void registerChannel(IChannel channel, Channel innerChannel);

	void unregisterChannel(IChannel channel, Channel innerChannel);
}
