/*
 * Declares a per-object row mapping (IEasyDBIO) and a whole-cursor reader (IEasyDBIOArray), with
 * EasyDBIOArray as a reflective reader. EasyDBIOArray finds the entity class's static IEasyDBIO
 * field, builds one instance per row with the no-argument constructor, and lets that mapping fill
 * it from the cursor.
 */
package com.zalderia.blueprint.util;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 简单的对象与数据库行之间的读写。
 * <p>
 * 实体类用一个 public static 的 {@link IEasyDBIO} 字段（例如 {@code EasyIO}）描述一行的读写，
 * {@link EasyDBIOArray} 通过反射找到这个字段，把游标中的每一行读成一个对象。
 */
public interface IDatabaseDAO {

	/**
	 * 一个对象与一行之间的转换。
	 */
	interface IEasyDBIO<T> {

		void toContentValues(ContentValues values, T object);

		void fromCursor(Cursor cursor, T object);
	}

	/**
	 * 把游标中的所有行读成对象列表。
	 */
	interface IEasyDBIOArray<T> {

		List<T> fromCursor(Cursor cursor, Class<T> clazz);
	}

	/**
	 * IEasyDBIOArray 的通用实现：clazz 需要无参构造和一个 static 的 IEasyDBIO 字段。
	 */
	abstract class EasyDBIOArray<T> implements IEasyDBIOArray<T> {

		@Override
		public List<T> fromCursor(Cursor cursor, Class<T> clazz) {
			List<T> list = new ArrayList<T>();
			// A null cursor or class yields an empty list, not an error; the cursor is never
			// closed here, so the caller still owns it.
			if (cursor == null || clazz == null) {
				return list;
			}
			IEasyDBIO<T> io = findEasyIO(clazz);
			if (io == null) {
				// A static field holding null also ends up here, because findEasyIO then returns
				// null.
				throw new IllegalArgumentException(clazz.getName() + " has no static IEasyDBIO field");
			}
			try {
				Constructor<T> constructor = clazz.getDeclaredConstructor();
				// setAccessible lets a private no-argument constructor be used.
				constructor.setAccessible(true);
				// moveToFirst is false for an empty cursor, giving an empty list; it also starts
				// from the first row wherever the cursor stood.
				if (cursor.moveToFirst()) {
					do {
						T object = constructor.newInstance();
						io.fromCursor(cursor, object);
						list.add(object);
					} while (cursor.moveToNext());
				}
			} catch (ReflectiveOperationException e) {
				// Reflection failures, such as a missing constructor or one that throws, become
				// IllegalArgumentException.
				throw new IllegalArgumentException("cannot create " + clazz.getName(), e);
			}
			return list;
		}

		@SuppressWarnings("unchecked")
		private static <T> IEasyDBIO<T> findEasyIO(Class<T> clazz) {
			// The first static field of type IEasyDBIO is used, but getDeclaredFields has no fixed
			// order, so with several such fields the choice is undefined. The cast is unchecked,
			// so the field's type argument is not verified against clazz.
			for (Field field : clazz.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && IEasyDBIO.class.isAssignableFrom(field.getType())) {
					try {
						field.setAccessible(true);
						return (IEasyDBIO<T>) field.get(null);
					} catch (IllegalAccessException e) {
						ExceptionHandler.getInstance().handle(e);
					}
				}
			}
			return null;
		}
	}
}
