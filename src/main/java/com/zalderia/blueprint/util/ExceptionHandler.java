/*
 * Shared singleton that passes a caught Throwable to LogUtil.error with its class name and
 * message; handleException does the same, and null is ignored.
 */
package com.zalderia.blueprint.util;

/**
 * 统一处理捕获到的异常：记录日志（包括堆栈）。
 */
public class ExceptionHandler {

	private static final String TAG = "BLUEPRINT_EXCEPTION";

	private static final ExceptionHandler INSTANCE = new ExceptionHandler();

	public static ExceptionHandler getInstance() {
		return INSTANCE;
	}

	public void handle(Throwable e) {
		if (e == null) {
			return;
		}
		LogUtil.error(TAG, e.getClass().getName() + ": " + e.getMessage(), e);
	}

	public void handleException(Throwable e) {
		handle(e);
	}
}
