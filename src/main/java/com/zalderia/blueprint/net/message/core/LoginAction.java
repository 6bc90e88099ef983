/*
 * An immutable event carrying the unique id of the user who logged in; it has no other state.
 */
package com.zalderia.blueprint.net.message.core;

/**
 * 登录成功后通过 RxBus 发出的事件，带登录用户的唯一 ID。
 */
public class LoginAction {

	public final String userUniId;

	public LoginAction(String userUniId) {
		this.userUniId = userUniId;
	}

	public String getUserUniId() {
		return userUniId;
	}

	@Override
	public String toString() {
		return "LoginAction{userUniId='" + userUniId + "'}";
	}
}
