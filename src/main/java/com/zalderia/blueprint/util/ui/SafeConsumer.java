/*
 * Delivers each accepted value to a weakly held target, calling dispatch only when the target is
 * still reachable and isValid approves it.
 */
package com.zalderia.blueprint.util.ui;

import com.zalderia.blueprint.util.inter.Consumer;

import java.lang.ref.WeakReference;

public abstract class SafeConsumer<S, T> implements Consumer<T> {
	public WeakReference<S> target;

	@Override
	public void accept(T t) {
		S s = target.get();
		if (isValid(s)) {
			dispatch(s, t);
		}
	}

	public boolean isValid(S s) {
		return s != null;
	}

	public abstract void dispatch(S s, T t);

}
