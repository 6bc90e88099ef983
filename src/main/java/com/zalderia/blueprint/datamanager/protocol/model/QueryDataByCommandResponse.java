/*
 * Reply model holding result rows as maps from field name to value, plus a total count.
 * DataProtocol.queryStatistics also parses its reply into this class.
 */
package com.zalderia.blueprint.datamanager.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;
import java.util.Map;

@WithoutProguard
public class QueryDataByCommandResponse extends SessionNetResponse {
    /**
     * 数据查询集
     */
    public List<Map<String, Object>> result;

    /**
     * Set separately from result, so it need not equal the number of rows in result.
     */
    public int total;

    public List<Map<String, Object>> getResult() {
        return result;
    }

    public int getTotal() {
        return total;
    }

    public void setResult(List<Map<String, Object>> result) {
        this.result = result;
    }

    public void setTotal(int total) {
        this.total = total;
    }

}
