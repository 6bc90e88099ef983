/*
 * Forwards each value by reflection to a method on an IActive target, only while that target
 * reports its page active, then hands the same value to an optional callback.
 */
package com.zalderia.blueprint.util.ui;

import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.inter.Consumer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SimpleActiveConsumer<T> extends SafeConsumer<IActive, T> {
	public Consumer<T> callback;
	public Method method;

	@Override
	public boolean isValid(IActive s) {
		return s != null && s.isPageActive();
	}

	@Override
	public void dispatch(IActive s, T t) {
		if (method != null) {
			try {
				method.setAccessible(true);
				// The callback runs only if invoke returns normally; either reflective exception
				// goes to ExceptionHandler and the callback is skipped.
				method.invoke(s, t);
				if (callback != null) {
					callback.accept(t);
				}
			} catch (IllegalAccessException e) {
				ExceptionHandler.getInstance().handleException(e);
			} catch (InvocationTargetException e) {
				ExceptionHandler.getInstance().handleException(e);
			}
		}
	}
}
