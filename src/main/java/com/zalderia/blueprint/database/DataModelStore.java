package com.zalderia.blueprint.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalderia.blueprint.storage.GuidController;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.IDatabaseDAO;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.WithoutProguard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A behaviour record a page hands over (uploadBehaviorData): one row of an app model (data, with
 * its _guid, _modelId and _status) and its upload state. Kept in the _dataModelStore table of the
 * user's database until the server has it (state 1).
 * <p>
 * Its JSON (fromJsonObject / toJsonObject): {guid, appId, appIdWithDomainServer, serverId, state,
 * noCache, createTime, data:{_guid, _modelId, _status, ...}}; appId is the app's AppID string
 * (appIdWithDomainServer as the page's host environment gives it).
 */
@WithoutProguard
public class DataModelStore implements JsonUtil.IToJsonObject {

	public static final int STATE_UNSYNCED = 0;
	public static final int STATE_SYNCED = 1;

	/**
	 * This record's own id.
	 */
	public String guid;

	/**
	 * The _guid of the data row.
	 */
	public String dataGuid;

	public String appId;

	public String appIdWithDomainServer;

	public String serverId;

	public int state;

	/**
	 * 1: the data row is not kept in the local model table.
	 */
	public int noCache;

	public JSONObject data;

	public long createTime;

	/**
	 * @throws IllegalArgumentException when json is null
	 */
	public static DataModelStore fromJsonObject(JSONObject json) {
		if (json == null) {
			throw new IllegalArgumentException("DataModelStore: no data");
		}
		DataModelStore ds = new DataModelStore();
		ds.guid = JsonUtil.getString(json, "guid", GuidController.newGuid());
		ds.appId = JsonUtil.getString(json, "appId", null);
		ds.appIdWithDomainServer = JsonUtil.getString(json, "appIdWithDomainServer", null);
		ds.serverId = JsonUtil.getString(json, "serverId", null);
		ds.state = json.optInt("state", STATE_UNSYNCED);
		ds.noCache = json.optInt("noCache", 0);
		ds.createTime = json.optLong("createTime", System.currentTimeMillis());
		ds.data = json.optJSONObject("data");
		ds.dataGuid = JsonUtil.getString(json, "dataGuid",
				ds.data == null ? null : JsonUtil.getString(ds.data, "_guid", null));
		return ds;
	}

	@Override
	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		JsonUtil.put(json, "guid", guid);
		JsonUtil.put(json, "dataGuid", dataGuid);
		JsonUtil.put(json, "appId", appId);
		JsonUtil.put(json, "appIdWithDomainServer", getAppIdWithDomainServer());
		JsonUtil.put(json, "serverId", serverId);
		JsonUtil.put(json, "state", state);
		JsonUtil.put(json, "noCache", noCache);
		JsonUtil.put(json, "createTime", createTime);
		JsonUtil.put(json, "data", data);
		return json;
	}

	/**
	 * The model of the data row (its _modelId).
	 */
	public String doGetDataModelId() {
		return data == null ? null : JsonUtil.getString(data, "_modelId", null);
	}

	public String getGuid() {
		return guid;
	}

	public String getDataGuid() {
		return dataGuid;
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * As given, or else appId with the server id filled in when it has none.
	 */
	public String getAppIdWithDomainServer() {
		if (!TextUtils.isEmpty(appIdWithDomainServer)) {
			return appIdWithDomainServer;
		}
		AppID id = AppID.fromFormatString(appId);
		if (TextUtils.isEmpty(id.getServerID())) {
			id.setServerID(serverId);
		}
		return id.getAppIdWithDomainServer();
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getNoCache() {
		return noCache;
	}

	public void setNoCache(int noCache) {
		this.noCache = noCache;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public long getCreateTime() {
		return createTime;
	}

	/**
	 * Columns of _dataModelStore (created by DBController.createSyncTables).
	 */
	@WithoutProguard
	public static final IDatabaseDAO.IEasyDBIO<DataModelStore> EasyIO = new IDatabaseDAO.IEasyDBIO<DataModelStore>() {

		@Override
		public void toContentValues(ContentValues values, DataModelStore object) {
			if (object == null) {
				return;
			}
			values.put("_guid", object.getGuid());
			values.put("_dataGuid", object.getDataGuid());
			values.put("_appId", object.getAppId());
			values.put("_appIdWithDomainServer", object.getAppIdWithDomainServer());
			values.put("_serverId", object.getServerId());
			values.put("_state", object.getState());
			values.put("_noCache", object.getNoCache());
			values.put("_data", object.getData() == null ? null : object.getData().toString());
			values.put("_createTime", object.getCreateTime());
		}

		@Override
		public void fromCursor(Cursor cursor, DataModelStore object) {
			if (object == null) {
				return;
			}
			object.guid = cursor.getString(cursor.getColumnIndexOrThrow("_guid"));
			object.dataGuid = cursor.getString(cursor.getColumnIndexOrThrow("_dataGuid"));
			object.appId = cursor.getString(cursor.getColumnIndexOrThrow("_appId"));
			object.appIdWithDomainServer = cursor.getString(cursor.getColumnIndexOrThrow("_appIdWithDomainServer"));
			object.serverId = cursor.getString(cursor.getColumnIndexOrThrow("_serverId"));
			object.state = cursor.getInt(cursor.getColumnIndexOrThrow("_state"));
			object.noCache = cursor.getInt(cursor.getColumnIndexOrThrow("_noCache"));
			object.createTime = cursor.getLong(cursor.getColumnIndexOrThrow("_createTime"));
			String data = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			try {
				object.data = data == null ? null : new JSONObject(data);
			} catch (JSONException e) {
				// _data is only ever written from a JSONObject
				object.data = null;
			}
		}
	};
}
