package com.zalderia.blueprint.util.inter;

/*
 * 回调。存在 callback 的时候。不在存在 返回值
 * 
 */
public interface Callback<T> {

	/**
	 * 完成一项任务。
	 */
	void onSuccess(T t);

	/**
	 * 完成一项任务以后的回调。
	 */
	void onComplete();

	/**
	 * 出现错误以后的回调。
	 */
	void onError(Throwable error);
}
