/*
 * Callback WheelView invokes with the previous and new current-item indices.
 */
package com.zalderia.blueprint.uibase.datepicker;

/**
 * 滚轮当前项改变的回调。
 */
public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
