/*
 * One method that shows a message string to the user.
 */
package com.zalderia.blueprint.util.ui;

/**
 * 可以弹出提示的对象。
 */
public interface IToast {

	void toast(String msg);
}
