/*
 * Base activity that logs lifecycle steps, tracks started, resumed and destroyed flags, and
 * mirrors each stage to a presenter, running its own onPage hook between the presenter's pre and
 * post calls. onCreate picks the presenter from createPresenter, then createFallbackPresenter, or
 * else keeps the default SimplePagePresenter. It also builds the progress dialog that the IPage
 * progress methods and onDestroy use.
 */
package com.zalderia.blueprint.util.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.ProgressDialogHelper;
import com.zalderia.blueprint.util.UIUtil;

/**
 *
 * 项目基础Activity。
 *
 */
public class XBaseFragmentActivity<T extends PagePresenter> extends FragmentActivity implements IPage {

	/**
	 * Set to true in onDestroy and cleared in onCreate and onStart; isPageActive reads it through
	 * didDestroy.
	 */
	public boolean destroyed = false;
	public boolean started = false;
	public boolean resumed = false;
	/**
	 * Created in onCreate, so dismissProgress, showIndeterminateProgress and onDestroy need
	 * onCreate to have run first.
	 */
	public ProgressDialogHelper progressDialog;

	public PagePresenter presenter = new SimplePagePresenter<>();

	public boolean didResumed() {
		return resumed;
	}

	public boolean didStarted() {
		return started;
	}

	public boolean didDestroy() {
		return destroyed;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.log(getClass().getSimpleName() + "---onActivityResult() ");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.log(getClass().getSimpleName() + "---onCreate() ");
		super.onCreate(savedInstanceState);
		destroyed = false;
		progressDialog = new ProgressDialogHelper(this);

		PagePresenter pagePresenter = createPresenter();
		// Example: if both factories return null, the field's SimplePagePresenter stays in place;
		// if createPresenter returns a presenter, the fallback is never called.
		if (pagePresenter == null) {
			pagePresenter = createFallbackPresenter();
		}
		if (pagePresenter != null) {
			presenter = pagePresenter;
		}

		presenter.attachPage(this);

		presenter.onPreCreate(savedInstanceState);
		onPageInit(savedInstanceState);
		presenter.onPostCreate(savedInstanceState);
	}

	/**
	 * 创建页面的Presenter，默认返回null
	 */

	public PagePresenter createPresenter() {
		return null;
	}

	public PagePresenter createFallbackPresenter() {
		return null;
	}

	public void onPageInit(Bundle savedInstanceState) {

	}

	@Override
	public void onDestroy() {
		LogUtil.log(getClass().getSimpleName() + "---onDestroy() ");
		super.onDestroy();
		// Set before the presenter's destroy hooks, so isPageActive is already false while they
		// run.
		destroyed = true;

		presenter.onPreDestroy();
		onPageDestroy();
		presenter.onPostDestroy();
		presenter.release();

		// The dialog is dismissed last, after every destroy hook and the presenter's release have
		// run.
		progressDialog.dismiss();
	}

	public void onPageDestroy() {

	}

	@Override
	public void onPause() {
		LogUtil.log(getClass().getSimpleName() + "---onPause() ");
		super.onPause();
		resumed = false;

		presenter.onPrePause();
		onPagePause();
		presenter.onPostPause();
	}

	public void onPagePause() {

	}

	@Override
	public void onResume() {
		LogUtil.log(getClass().getSimpleName() + "---onResume() ");
		super.onResume();
		resumed = true;

		presenter.onPreResume();
		onPageResume();
		presenter.onPostResume();

	}

	public void onPageResume() {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		presenter.onPreSaveState(outState);
		super.onSaveInstanceState(outState);
		presenter.onPostSaveState(outState);
	}

	@Override
	public void onStart() {
		LogUtil.log(getClass().getSimpleName() + "---onStart() ");
		super.onStart();
		started = true;
		destroyed = false;

		// The activity's own onPreStart runs ahead of the presenter's onPreStart, and onStop calls
		// onPreStop in the same position.
		onPreStart();
		presenter.onPreStart();
		onPageStart();
		presenter.onPostStart();
	}

	public void onPreStart() {

	}

	public void onPageStart() {

	}

	@Override
	public void onStop() {
		LogUtil.log(getClass().getSimpleName() + "---onStop() ");
		super.onStop();
		started = false;

		onPreStop();
		presenter.onPreStop();
		onPageStop();
		presenter.onPostStop();
	}

	public void onPreStop() {

	}

	public void onPageStop() {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public T getPresenter() {
		return (T) presenter;
	}

	public Context context() {
		return this;
	}

	/* (non-Javadoc)
	 * @see com.zalderia.blueprint.util.ui.IPage#getIntentData()
	 */
	@Override
	public Bundle getIntentData() {
		return getIntent().getExtras();
	}

	/* (non-Javadoc)
	 * @see com.zalderia.blueprint.util.ui.IPage#isPageActive()
	 */
	@Override
	public boolean isPageActive() {
		// Example: after finish() is called, isFinishing makes this false even though destroyed is
		// still false; after onDestroy, the flag keeps it false.
		return !isFinishing() && !didDestroy();
	}

	@Override
	public void dismissProgress() {
		progressDialog.dismiss();
	}

	@Override
	public void showIndeterminateProgress() {
		// Each call resets the dialog to indeterminate and not cancelable before showing it.
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void toast(String msg) {
		UIUtil.showToast(msg);
	}

}
