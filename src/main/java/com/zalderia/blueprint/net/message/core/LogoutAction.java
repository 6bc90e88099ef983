/*
 * An event with no fields; only its type and its fixed toString tell it apart.
 */
package com.zalderia.blueprint.net.message.core;

/**
 * 服务端拒绝身份认证（登录失效）时通过 RxBus 发出的事件。
 */
public class LogoutAction {

	@Override
	public String toString() {
		return "LogoutAction{}";
	}
}
