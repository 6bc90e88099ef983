/*
 * Supplies one value; ThreadUtil runs it on a background thread.
 */
package com.zalderia.blueprint.util.inter;

/**
 * 生产一个结果（一般在后台线程执行）。
 */
public interface Producer<T> {

	T produce();
}
