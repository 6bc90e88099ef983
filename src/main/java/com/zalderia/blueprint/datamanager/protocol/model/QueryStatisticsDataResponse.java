/*
 * Reply model for the statistics query that holds data and state arrays and an int duration. It
 * extends NetResponse directly, unlike the session-based response models.
 */
package com.zalderia.blueprint.datamanager.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.util.WithoutProguard;

import org.json.JSONArray;

@WithoutProguard
public class QueryStatisticsDataResponse extends NetResponse {

    /**
     * Stays null unless it is set or filled when the reply is parsed.
     */
    public JSONArray data;
    public int duration;
    public JSONArray state;
    public JSONArray getData() {
        return this.data;
    }
    public int getDuration() {
        return this.duration;
    }
    public JSONArray getState() {
        return this.state;
    }
    public void setData(JSONArray data) {
        this.data = data;
    }
    public void setDuration(int duration) {
        this.duration = duration;
    }
    public void setState(JSONArray state) {
        this.state = state;
    }

}
