package com.zalderia.blueprint.net.message.core.protocol;

/**
 * 请求：每类请求有固定的操作码（GDP 包头的 opcode）。
 */
public interface INetRequest {

	int operationCode();
}
