package com.zalderia.blueprint.net.message.core.channelv2;

/**
 * 发出（或等待发出）的一次请求
 */
public interface ISendTask {

	/**
	 * 取消：不再等待应答
	 */
	void cancel();
}
