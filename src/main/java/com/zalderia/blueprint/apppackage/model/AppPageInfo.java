/*
 * Describes a page to open: url, id, type, a list of string data, an optional JSON object, and an
 * action type that defaults to NewPage. fromJsonString builds one from JSON text. dataObject is
 * transient, so Java serialization drops it while keeping the other fields.
 */
package com.zalderia.blueprint.apppackage.model;

import android.text.TextUtils;

import com.zalderia.blueprint.util.WithoutProguard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@WithoutProguard
public class AppPageInfo implements Serializable {

    public static final String ACTION_TYPE_NEW_PAGE = "NewPage";
    public static final String ACTION_TYPE_NEW_DIALOG = "NewDialog";

    public String url;
    public String id;
    public int type;
    public List<String> data;
    public transient JSONObject dataObject;
    public String actionType;//NewPage 或 NewDialog，为空时按 NewPage

    /**
     * Returns null instead of throwing for any parse failure, including null or non-JSON input. id
     * is never read from the JSON, so it stays null until setId is called. A missing url becomes
     * "" and a missing type becomes 0.
     */
    public static AppPageInfo fromJsonString(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            AppPageInfo page = new AppPageInfo();
            page.url = json.optString("url");
            page.type = json.optInt("type");
            JSONArray dataJsonArray = json.optJSONArray("data");
            if (dataJsonArray != null) {
                page.data = new ArrayList<>(dataJsonArray.length());
                for (int i = 0; i < dataJsonArray.length(); i++) {
                    // Elements are stringified, so [1, true] becomes "1" and "true".
                    String value = dataJsonArray.optString(i);
                    page.data.add(value);
                }
            }
            // An absent actionType becomes "" here, and getActionType later turns that into
            // NewPage.
            page.actionType = json.optString("actionType");

            page.dataObject = json.optJSONObject("dataObject");

            return page;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the default back into the field, so after the first call the field itself holds
     * NewPage. "" or null in gives "NewPage" out, while any other value, such as NewDialog, is
     * returned unchanged.
     */
    public String getActionType() {
        if (TextUtils.isEmpty(actionType)) {
            actionType = ACTION_TYPE_NEW_PAGE;
        }
        return actionType;
    }

    public List<String> getData() {
        return data;
    }

    public JSONObject getDataObject() {
        return dataObject;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    public void setDataObject(JSONObject dataObject) {
        this.dataObject = dataObject;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
