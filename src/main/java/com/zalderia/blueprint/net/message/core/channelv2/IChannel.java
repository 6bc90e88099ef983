/*
 * Contract shared by channel layers that pass calls down to an inner channel and events up to a
 * listener. It covers connecting, sending with a response listener and timeout array, and closing.
 * It also covers the callbacks a manager uses to deliver packages, receive progress and
 * disconnects. The error codes are negative, and 0 means success.
 */
package com.zalderia.blueprint.net.message.core.channelv2;

import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;

import java.net.InetSocketAddress;

public interface IChannel {
	enum Type{

		ChannelTemp,
		ChannelSession,
		ChannelLong,
		ChannelNoSession;
    }
	final static int ERR_CODE_SUCCESS = 0;
	final static int ERR_CODE_CONNECT_FAIL = -2; // 连接失败
	final static int ERR_CODE_NO_PLATFORM = -3; // 平台错误
	final static int ERR_CODE_DISCONNECT = -4; // 无连接，包括断线
	final static int ERR_CODE_OFF_LINE = -5; // 下线
	final static int ERR_CODE_CANCEL = -6; // TASK cancel error code.
	final static int ERR_CODE_OAUTH_FAIL = -10; //从服务器获取凭据信息失败
	final static int ERR_CODE_NO_OAUTH = -11; //本地无凭据信息
	final static int CODE_TIMEOUT = -12;

	void onReceivePackage(GdpPackage pkg);
	
	/**
	 * progress is the fraction of a package received so far, as the NIO decoder computes it.
	 */
	void onReceiveProgress(int packageId, double progress);
	
	void connect(InetSocketAddress addr);
	
	void close();
	
	void onDisconnected();
	
	/**
	 * timeout may be null; GDSecureChannel's handshake passes null.
	 */
	ISendTask sendPackage(GdpPackage pkg, IProtocolListener listener, int[] timeout);
	
	int getSendingTaskCount();
	
	IChannelListener.State state();
	
	InetSocketAddress connectAddress();

}
