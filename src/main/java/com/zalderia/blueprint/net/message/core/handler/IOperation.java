package com.zalderia.blueprint.net.message.core.handler;

import com.zalderia.blueprint.net.message.core.protocol.NetResponse;

/**
 * 处理服务端发来的一类请求（推送），返回的结果作为应答发回服务端；返回 null 则不应答。
 */
public interface IOperation {

	/**
	 * @param userId        收到请求的连接所属的账户（服务的 serKey）
	 * @param operationData 请求包体（JSON 文本）
	 */
	NetResponse handle(String userId, String operationData);
}
