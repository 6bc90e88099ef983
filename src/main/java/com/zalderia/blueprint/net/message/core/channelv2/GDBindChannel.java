/*
 * Stands between a caller and an inner IChannel. Every IChannel method is passed on unchanged to
 * innerChannel. Events that the inner channel reports to this object, acting as its
 * IChannelListener, go on to listener with this wrapper, not the inner channel, named as the
 * source. The inner channel is supplied after construction through setInnerChannel, so that call
 * must come before any forwarded call.
 */
package com.zalderia.blueprint.net.message.core.channelv2;

import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;

import java.net.InetSocketAddress;

/**
 * 包一层的通道：操作交给内层通道，内层通道的事件以本通道的名义报给监听者。
 */
public class GDBindChannel implements IChannel, IChannelListener {

	public IChannelListener listener;
	/**
	 * Null until setInnerChannel is called. Every forwarded method dereferences it, so an earlier
	 * call throws NullPointerException.
	 */
	public IChannel innerChannel;

	public GDBindChannel(IChannelListener listener) {
		this.listener = listener;
	}

	public void setInnerChannel(IChannel innerChannel) {
		this.innerChannel = innerChannel;
	}

	@Override
	public void onReceivePackage(GdpPackage pkg) {
		innerChannel.onReceivePackage(pkg);
	}

	@Override
	public void onReceiveProgress(int packageId, double progress) {
		innerChannel.onReceiveProgress(packageId, progress);
	}

	@Override
	public void connect(InetSocketAddress addr) {
		innerChannel.connect(addr);
	}

	@Override
	public void close() {
		innerChannel.close();
	}

	@Override
	public void onDisconnected() {
		innerChannel.onDisconnected();
	}

	@Override
	public ISendTask sendPackage(GdpPackage pkg, IProtocolListener protocolListener, int[] timeout) {
		return innerChannel.sendPackage(pkg, protocolListener, timeout);
	}

	@Override
	public int getSendingTaskCount() {
		return innerChannel.getSendingTaskCount();
	}

	@Override
	public State state() {
		return innerChannel.state();
	}

	@Override
	public InetSocketAddress connectAddress() {
		return innerChannel.connectAddress();
	}

	@Override
	public void onChannelStateChanged(IChannel channel, int errCode, String errDesc, State state) {
		if (listener != null) {
			listener.onChannelStateChanged(this, errCode, errDesc, state);
		}
	}

	@Override
	public void onReceive(IChannel channel, GdpPackage pkg) {
		if (listener != null) {
			listener.onReceive(this, pkg);
		}
	}
}
