/*
 * A presenter contract bound to one IPage type. attachPage hands over the page, and every
 * lifecycle step, including state saving, has a paired pre and post callback around the page's own
 * handling.
 */
package com.zalderia.blueprint.util.ui;

import android.os.Bundle;

/**
 * MVP 中的 Presenter，页面在各生命周期前后回调它。
 */
public interface PagePresenter<T extends IPage> {

	void attachPage(T page);

	void release();

	void onPreCreate(Bundle savedInstanceState);

	void onPostCreate(Bundle savedInstanceState);

	void onPreDestroy();

	void onPostDestroy();

	void onPreResume();

	void onPostResume();

	void onPrePause();

	void onPostPause();

	void onPreStart();

	void onPostStart();

	void onPreStop();

	void onPostStop();

	void onPreSaveState(Bundle outState);

	void onPostSaveState(Bundle outState);
}
