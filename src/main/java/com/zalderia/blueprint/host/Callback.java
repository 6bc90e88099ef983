/*
 * Receives the result of an execFunc call; the result's type depends on the called function.
 */
package com.zalderia.blueprint.host;

/**
 * 宿主与SDK之间互相调用功能（execFunc）时的结果回调
 */
public interface Callback {

	void onCallback(Object result);
}
