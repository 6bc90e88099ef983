/*
 * A checked exception with a fixed message, raised when the host lacks the requested capability.
 */
package com.zalderia.blueprint.host;

/**
 * 宿主没有注册对应的能力（Capture）时抛出
 */
public class HostNotSupportException extends Exception {

	public HostNotSupportException() {
		super("宿主不支持!");
	}
}
