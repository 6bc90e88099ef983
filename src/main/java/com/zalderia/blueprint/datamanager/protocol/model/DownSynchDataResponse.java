/*
 * Decodes the reply to the 3103 request into a list of DataInfo. Each DataInfo holds one table's
 * changed rows, the ids of deleted rows and a pLogId.
 */
package com.zalderia.blueprint.datamanager.protocol.model;

import android.text.TextUtils;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.util.IJsonEncode;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@WithoutProguard
public class DownSynchDataResponse extends SessionNetResponse implements
        IJsonEncode<DownSynchDataResponse> {
    /**
     * Describes one table's changes, filled in only by jsonDecode.
     */
    public static class DataInfo {
        // 是否有数据变化
        public boolean hasData;

        // 数据表名称
        public String tableName;

        // 更新了的数据
        public List<JSONObject> updates;

        // 删除的数据id
        public List<String> deletes;

        // 已下载最后一条数据的版本
        public long pLogId;

        public List<String> getDeletes() {
            return deletes;
        }

        public String getTableName() {
            return tableName;
        }

        public List<JSONObject> getUpdates() {
            return updates;
        }

        public long getPLogId() {
            return pLogId;
        }

        public boolean hasData() {
            return hasData;
        }

        public void setDeletes(List<String> deletes) {
            this.deletes = deletes;
        }

        public void setHasData(boolean hasData) {
            this.hasData = hasData;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public void setUpdates(List<JSONObject> updates) {
            this.updates = updates;
        }

        public void setPLogId(long pLogId) {
            this.pLogId = pLogId;
        }
    }

    public List<DataInfo> data;

    public List<DataInfo> getData() {
        return data;
    }

    @Override
    public void jsonDecode(String body) throws JSONException {
        if (TextUtils.isEmpty(body)) {
            throw new JSONException("json解析错误!");
        }
        JSONObject json = new JSONObject(body);
        JSONArray array = json.optJSONArray("data");
        data = new LinkedList<DataInfo>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped. Missing fields fall back to the
                // opt defaults: "" for tableName, false for hasData and 0 for pLogId.
                if (jsonObject != null) {
                    DataInfo dataInfo = new DataInfo();
                    dataInfo.setTableName(jsonObject.optString("tableName"));
                    dataInfo.setHasData(jsonObject.optBoolean("hasData"));
                    dataInfo.setUpdates(JsonUtil.toList(jsonObject
                            .optJSONArray("updates")));
                    dataInfo.setDeletes(JsonUtil.toList(jsonObject
                            .optJSONArray("deletes")));
                    dataInfo.setPLogId(jsonObject.optLong("pLogId"));
                    data.add(dataInfo);
                }
            }
        }
    }

    public void setData(List<DataInfo> data) {
        this.data = data;
    }
}
