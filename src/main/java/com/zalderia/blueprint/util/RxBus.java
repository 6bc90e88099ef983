/*
 * Holds one process-wide bus, where post delivers an event to whoever is subscribed at that
 * moment; a PublishSubject replays nothing, so late subscribers miss earlier events. The
 * serialized wrapper lets several threads call post without interleaving onNext.
 */
package com.zalderia.blueprint.util;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * 进程内事件总线：post 的事件发给所有 toObservable() 的订阅者。
 */
public class RxBus {

	private static final RxBus INSTANCE = new RxBus();

	private final Subject<Object, Object> bus = new SerializedSubject<Object, Object>(PublishSubject.create());

	public static RxBus getInstance() {
		return INSTANCE;
	}

	public void post(Object event) {
		bus.onNext(event);
	}

	public Observable<Object> toObservable() {
		return bus;
	}
}
