/*
 * Reply model holding result rows as maps from field name to value, together with an int version
 * number.
 */
package com.zalderia.blueprint.datamanager.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;
import java.util.Map;

@WithoutProguard
public class QueryDataResponse extends SessionNetResponse {

    public List<Map<String, Object>> result;
    public int version;

    public List<Map<String, Object>> getResult() {
        return result;
    }

    public int getVersion() {
        return version;
    }

    public void setResult(List<Map<String, Object>> result) {
        this.result = result;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
