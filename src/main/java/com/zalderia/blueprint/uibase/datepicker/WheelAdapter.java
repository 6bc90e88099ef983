package com.zalderia.blueprint.uibase.datepicker;

/**
 * 滚轮的数据。
 */
public interface WheelAdapter {

	int getItemsCount();

	/**
	 * 第 index 项显示的文字。
	 */
	String getItem(int index);

	/**
	 * 最长一项的字符数（用于估算滚轮宽度）。
	 */
	int getMaximumLength();
}
