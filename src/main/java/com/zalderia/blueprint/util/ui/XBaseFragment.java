/*
 * Base fragment that logs lifecycle steps and mirrors each stage to a presenter, running its own
 * onPage hook between the presenter's pre and post calls. A SimplePagePresenter is attached at
 * construction. initPresenter later replaces it with createPresenter's result, or with a fresh
 * SimplePagePresenter when that result is null. Progress display and finishing are passed to the
 * host activity when it is an IPage.
 */
package com.zalderia.blueprint.util.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.UIUtil;

/**
 *
 * 项目基础Fragment。
 *
 */
public class XBaseFragment<T extends PagePresenter> extends Fragment implements IPage {
	/**
	 * Initialised here and set to a non-null value again in initPresenter, so the field is never
	 * null, but it holds only the placeholder until onActivityCreated.
	 */
	public PagePresenter presenter = new SimplePagePresenter<>();

	public XBaseFragment() {
		presenter.attachPage(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.log(toString() + "---onActivityCreated() ");
		// The presenter built by createPresenter is attached and created only at this point, so
		// the start, resume, pause, stop and destroy calls that follow reach that presenter rather
		// than the placeholder.
		initPresenter(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.log(toString() + "---onActivityResult() ");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtil.log(toString() + "---onAttach() ");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.log(toString() + "---onCreate() ");
	}

	/**
	 * 创建页面的Presenter，默认返回null
	 */
	@SuppressWarnings("rawtypes")
	public PagePresenter createPresenter() {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.log(toString() + "---onDestroy() ");

		presenter.onPreDestroy();
		onPageDestroy();
		presenter.onPostDestroy();
		// release runs last, after onPostDestroy, so the presenter keeps its page through every
		// destroy hook; afterwards a SimplePagePresenter reports isPageActive as false.
		presenter.release();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.log(toString() + "---onDestroyView() ");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LogUtil.log(toString() + "---onDetach() ");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		LogUtil.log(toString() + "---onHiddenChanged(): " + hidden);

	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.log(toString() + "---onPause() ");

		presenter.onPrePause();
		onPagePause();
		presenter.onPostPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.log(toString() + "---onResume() ");

		presenter.onPreResume();
		onPageResume();
		presenter.onPostResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LogUtil.log(toString() + "---onSaveInstanceState() ");
		// The presenter gets one hook before the superclass writes its state into outState and one
		// after, so it sees the bundle both before and after the framework adds to it.
		presenter.onPreSaveState(outState);
		super.onSaveInstanceState(outState);
		presenter.onPostSaveState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		presenter.onPreStart();
		onPageStart();
		presenter.onPostStart();

	}

	@Override
	public void onStop() {
		super.onStop();

		presenter.onPreStop();
		onPageStop();
		presenter.onPostStop();
	}

	public void initPresenter(Bundle savedInstanceState) {
		presenter = createPresenter();
		// A null from createPresenter falls back to a new SimplePagePresenter, dropping the
		// placeholder from construction, so presenter stays non-null.
		if (presenter == null) {
			presenter = new SimplePagePresenter<>();
		}

		presenter.attachPage(this);

		// onPageInit is wrapped by onPreCreate and onPostCreate, matching the pre/page/post order
		// used for every other lifecycle stage.
		presenter.onPreCreate(savedInstanceState);
		onPageInit(savedInstanceState);
		presenter.onPostCreate(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see com.zalderia.blueprint.util.ui.IPage#finish()
	 */
	@Override
	public void finish() {
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	/* (non-Javadoc)
	 * @see com.zalderia.blueprint.util.ui.IPage#getIntentData()
	 */
	@Override
	public Bundle getIntentData() {
		return getArguments();
	}

	public T getPresenter() {
		// Before onActivityCreated this returns the placeholder SimplePagePresenter, not the one
		// from createPresenter.
		return (T) presenter;
	}

	/* (non-Javadoc)
	 * @see com.zalderia.blueprint.util.ui.IPage#isPageActive()
	 */
	@Override
	public boolean isPageActive() {
		// False once the fragment has no activity, as after detaching, or once that activity is
		// finishing.
		return getActivity() != null && !getActivity().isFinishing();
	}

	public void onPageDestroy() {

	}

	public void onPageInit(Bundle savedInstanceState) {

	}

	public void onPageResume() {

	}

	public void onPagePause() {

	}

	public void onPageStart() {

	}

	public void onPageStop() {

	}

	/* (non-Javadoc)
	 * @see com.zalderia.blueprint.util.ui.IPage#dismissProgress()
	 */
	@Override
	public void dismissProgress() {
		FragmentActivity activity = getActivity();
		// Does nothing when the fragment is detached or the host activity does not implement
		// IPage; showIndeterminateProgress follows the same rule.
		if(activity!=null&&activity instanceof IPage){
			((IPage) activity).dismissProgress();
		}
	}

	/* (non-Javadoc)
	 * @see com.zalderia.blueprint.util.ui.IPage#showIndeterminateProgress()
	 */
	@Override
	public void showIndeterminateProgress() {
		FragmentActivity activity = getActivity();
		if(activity!=null&&activity instanceof IPage){
			((IPage) activity).showIndeterminateProgress();
		}
	}

	@Override
	public void toast(String msg) {
		UIUtil.showToast(msg);
	}

}
