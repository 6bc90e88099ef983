/*
 * Calls a method by name through reflection, including non-public and inherited methods. invoke
 * splits the TypedObject arguments into a type array for the lookup and a value array for the
 * call. findMethod then resolves the method, and invoke runs it with access checks switched off.
 */
package com.zalderia.blueprint.util;

import java.lang.reflect.Method;

/**
 * 通过反射调用方法（包括非 public 的和父类中的）。调用失败时记录日志并返回 null，不抛出异常。
 */
public class Reflector {

	/**
	 * 参数值和它声明的类型（用于按类型查找方法，例如基本类型 int.class）。
	 */
	public static class TypedObject {
		public final Object value;
		public final Class<?> type;

		public TypedObject(Object value, Class<?> type) {
			this.value = value;
			this.type = type;
		}
	}

	/**
	 * 调用 target 的 methodName 方法，返回方法的返回值；target 为 null 或调用失败时返回 null。
	 */
	public static Object invoke(Object target, String methodName, TypedObject... args) {
		if (target == null || methodName == null) {
			return null;
		}
		int count = args == null ? 0 : args.length;
		Class<?>[] types = new Class<?>[count];
		Object[] values = new Object[count];
		for (int i = 0; i < count; i++) {
			// The declared type, not value.getClass(), drives the lookup, so a primitive parameter
			// needs int.class here while the value stays boxed.
			types[i] = args[i].type;
			values[i] = args[i].value;
		}
		try {
			Method method = findMethod(target.getClass(), methodName, types);
			method.setAccessible(true);
			return method.invoke(target, values);
		} catch (Exception e) {
			ExceptionHandler.getInstance().handle(e);
			return null;
		}
	}

	/**
	 * 同 invoke，不关心返回值。
	 */
	public static void invokeMethod(Object target, String methodName, TypedObject... args) {
		invoke(target, methodName, args);
	}

	private static Method findMethod(Class<?> clazz, String name, Class<?>[] types) throws NoSuchMethodException {
		// Walks from the runtime class up through each superclass, so a private method of a parent
		// is found, and the match nearest the runtime class wins.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, types);
			} catch (NoSuchMethodException ignored) {
				// 继续在父类中找
			}
		}
		// Reached only when no class in the chain declares the method; getMethod also covers
		// public interface methods, and its NoSuchMethodException is logged by invoke, which then
		// returns null.
		return clazz.getMethod(name, types);
	}
}
