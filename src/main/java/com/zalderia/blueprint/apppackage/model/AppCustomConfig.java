/*
 * Models an app's custom configuration: a message section holding a red-flag switch and a list of
 * named configs, each with a model id and SQL text. jsonDecode on the root walks down the tree. It
 * always creates a Message, which decodes the config array into one Config per element. Message
 * and Config are non-static inner classes, so they can only be created through an enclosing
 * AppCustomConfig instance.
 */
package com.zalderia.blueprint.apppackage.model;

import com.zalderia.blueprint.util.IJsonEncode;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@WithoutProguard
public class AppCustomConfig implements IJsonEncode<AppCustomConfig> {
    public Message message;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    @WithoutProguard
    public class Message implements IJsonEncode<Message> {
        //判断是否展示红点
        public boolean isShowRedFlag;
        public List<Config> config;

        public List<Config> getConfig() {
            return config;
        }

        public boolean isShowRedFlag() {
            return isShowRedFlag;
        }

        public void setConfig(List<Config> config) {
            this.config = config;
        }

        public void setShowRedFlag(boolean showRedFlag) {
            isShowRedFlag = showRedFlag;
        }

        @Override
        public void jsonDecode(String sourceJson) throws JSONException {
            JSONObject rootJsonObject = new JSONObject(sourceJson);
            isShowRedFlag = rootJsonObject.optBoolean("isShowRedFlag", false);
            JSONArray configArray = rootJsonObject.optJSONArray("config");
            if (configArray != null) {
                config = new ArrayList<>(configArray.length());
                for (int i = 0; i < configArray.length(); i++) {
                    // Every element of config must be a JSON object. For any other element,
                    // optJSONObject gives null and the toString call below fails.
                    JSONObject configObject = configArray.optJSONObject(i);
                    Config entry = new Config();
                    // The element goes back through a string because Config.jsonDecode takes JSON
                    // text, not a JSONObject.
                    entry.jsonDecode(configObject.toString());
                    config.add(entry);
                }
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Message{");
            sb.append("config=").append(config);
            sb.append(", isShowRedFlag=").append(isShowRedFlag);
            sb.append('}');
            return sb.toString();
        }
    }

    @WithoutProguard
    public class Config implements IJsonEncode<Config> {
        public String name;
        public String modelId;
        public String sql;


        public String getModelId() {
            return modelId;
        }

        public String getName() {
            return name;
        }

        public String getSql() {
            return sql;
        }

        public void setModelId(String modelId) {
            this.modelId = modelId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        @Override
        public void jsonDecode(String sourceJson) throws JSONException {
            JSONObject jsonObject = new JSONObject(sourceJson);
            name = jsonObject.optString("name");
            modelId = jsonObject.optString("modelId");
            sql = jsonObject.optString("sql");
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Config{");
            sb.append("name='").append(name).append('\'');
            sb.append(", modelId='").append(modelId).append('\'');
            sb.append(", sql='").append(sql).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    @Override
    public void jsonDecode(String sourceJson) throws JSONException {
        JSONObject rootJsonObject = new JSONObject(sourceJson);
        JSONObject messageJsonObject = rootJsonObject.optJSONObject("message");
        message = new Message();
        if (messageJsonObject != null) {
            message.jsonDecode(messageJsonObject.toString());
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AppCustomConfig{");
        sb.append("message=").append(message);
        sb.append('}');
        return sb.toString();
    }

}
