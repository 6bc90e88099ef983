/*
 * Immutable pair of a serverKey and a serverVersion, both set once by the constructor. The getters
 * and toString only read the two final fields.
 */
package com.zalderia.blueprint.net.message.core.channelv2;

/**
 * 安全通道握手成功后通过 RxBus 发出：哪个服务（serverKey）的服务端版本。
 */
public class ServerVersionAction {

	public final String serverKey;
	public final String serverVersion;

	public ServerVersionAction(String serverKey, String serverVersion) {
		this.serverKey = serverKey;
		this.serverVersion = serverVersion;
	}

	public String getServerKey() {
		return serverKey;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	@Override
	public String toString() {
		return "ServerVersionAction{serverKey='" + serverKey + "', serverVersion='" + serverVersion + "'}";
	}
}
