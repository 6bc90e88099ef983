package com.zalderia.blueprint.database;

import android.text.TextUtils;

import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.ArrayList;
import java.util.List;

/**
 * RxBus event: a user's app data changed. The page of an app gets it as "dataChanged" (after
 * {@link #filterByApp}) when something of its own changed.
 */
@WithoutProguard
public class AppDataChangeAction {

	public String userUniId;

	public int appInfoChanged;

	public int appSettingChanged;

	public int roleTagsChanged;

	/**
	 * How many of the changed data ids belong to the app given to filterByApp.
	 */
	public int dataChanged;

	/**
	 * The model ids and collection names of those data ids.
	 */
	public List<String> models = new ArrayList<String>();

	/**
	 * Every changed data id (AppDBUtil), whatever app it belongs to.
	 */
	private final List<String> dataIds = new ArrayList<String>();

	/**
	 * @param dataId the data id (plain table name, AppDBUtil) whose rows changed
	 */
	public static AppDataChangeAction newInstance(String userUniId, String dataId) {
		AppDataChangeAction action = new AppDataChangeAction();
		action.userUniId = userUniId;
		if (!TextUtils.isEmpty(dataId)) {
			action.dataIds.add(dataId);
		}
		return action;
	}

	/**
	 * Keeps, in dataChanged and models, the changed data of one app: its models and the collections
	 * of its server. The event itself is shared by all pages, so this starts from all changed ids
	 * each time.
	 */
	public void filterByApp(String appIdWithDomainServer) {
		String serverId = AppID.fromFormatString(appIdWithDomainServer).getServerID();
		List<String> matched = new ArrayList<String>();
		for (String dataId : dataIds) {
			String suffix = AppDBUtil.getTableNameSuffix(dataId);
			AppID owner = AppID.fromFormatString(suffix);
			boolean ownModel = TextUtils.equals(suffix, appIdWithDomainServer);
			boolean serverCollection = TextUtils.isEmpty(owner.getAppId())
					&& TextUtils.equals(owner.getServerID(), serverId);
			if (ownModel || serverCollection) {
				matched.add(AppDBUtil.getTableNamePrefix(dataId));
			}
		}
		models = matched;
		dataChanged = matched.size();
	}

	public String getUserUniId() {
		return userUniId;
	}

	public int getAppInfoChanged() {
		return appInfoChanged;
	}

	public void setAppInfoChanged(int appInfoChanged) {
		this.appInfoChanged = appInfoChanged;
	}

	public int getAppSettingChanged() {
		return appSettingChanged;
	}

	public void setAppSettingChanged(int appSettingChanged) {
		this.appSettingChanged = appSettingChanged;
	}

	public int getRoleTagsChanged() {
		return roleTagsChanged;
	}

	public int getDataChanged() {
		return dataChanged;
	}

	public List<String> getModels() {
		return models;
	}
}
