/*
 * A callback that takes no arguments and returns nothing.
 */
package com.zalderia.blueprint.util.inter;

/**
 * 无参数、无返回值的动作。
 */
public interface Action0 {

	void call();
}
