/*
 * A single liveness query, inherited by IPage so presenters can check it.
 */
package com.zalderia.blueprint.util.ui;

/**
 * 页面是否仍处于活动状态（未销毁、未结束）。
 */
public interface IActive {

	boolean isPageActive();
}
