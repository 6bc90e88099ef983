package com.zalderia.blueprint.database;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * One setting of an app (from the server's app settings sync, 2104): its key, a name to show and
 * its value. Handed to the page in HostEnv.appSetting.
 */
@WithoutProguard
public class AppConfigModel {

	public String key;

	public String name;

	public String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
