/*
 * Lazily created singleton that writes the current user's id into the SDK settings store under the
 * key "userUniId".
 */
package com.norvaza.kuaixiao;

import com.zalderia.blueprint.storage.DBController;

public class KXSettingDB {
	public static KXSettingDB getInstance() {
		return ClassHolder.instance;
	}

	/**
	 * The JVM creates the instance when this holder class first loads, on the first getInstance()
	 * call, and class loading makes that thread-safe.
	 */
	public static class ClassHolder {
		public static KXSettingDB instance = new KXSettingDB();
	}


	public void saveUserUniId(String userUniId) {
		DBController.getInstance().getSettings().putString("userUniId", userUniId);
	}
}
