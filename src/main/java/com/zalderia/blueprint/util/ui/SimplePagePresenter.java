/*
 * Default presenter whose lifecycle hooks all do nothing; it keeps a reference to its page from
 * attachPage until release, reports itself active while that page is, and shows toasts through
 * UIUtil.
 */
package com.zalderia.blueprint.util.ui;

import android.os.Bundle;

import com.zalderia.blueprint.util.UIUtil;

public class SimplePagePresenter<T extends IPage> implements PagePresenter<T>, IActive, IToast {

	public T page;

	@Override
	public void onPreCreate(Bundle savedInstanceState) {}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {}

	@Override
	public boolean isPageActive() {
		// Returns false after release, because page is then null, even if the page itself is still
		// active.
		return page != null && page.isPageActive();
	}

	@Override
	public void onPreDestroy() {

	}

	@Override
	public void onPostDestroy() {

	}

	@Override
	public void onPreResume() {

	}

	@Override
	public void onPostResume() {

	}

	@Override
	public void onPrePause() {

	}

	@Override
	public void onPostPause() {

	}


	@Override
	public void onPreStart() {

	}

	@Override
	public void onPostStart() {

	}

	@Override
	public void onPreStop() {

	}

	@Override
	public void onPostStop() {

	}

	@Override
	public void onPreSaveState(Bundle outState) {

	}

	@Override
	public void onPostSaveState(Bundle outState) {

	}

	@Override
	public void attachPage(T t) {
		this.page = t;
	}

	@Override
	public void release() {
		page = null;
	}

	@Override
	public void toast(String msg) {
		UIUtil.showToast(msg);
	}

}
