/*
 * Receives one value; ThreadUtil calls it on the UI thread, possibly with null.
 */
package com.zalderia.blueprint.util.inter;

/**
 * 接收一个结果。
 */
public interface Consumer<T> {

	void accept(T t);
}
