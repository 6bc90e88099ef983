/*
 * Request model with operation code 3103. It carries the list of table sync positions, a batch
 * size and a user id.
 */
package com.zalderia.blueprint.datamanager.protocol.model;

import com.zalderia.blueprint.database.DownSyncControl;
import com.zalderia.blueprint.net.message.core.protocol.SessionNetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;

@WithoutProguard
public class DownSynchDataRequest extends SessionNetRequest {

    /**
     * Each entry pairs a table name with its pLogId, in the same form that DownSyncControlDB reads
     * and saves.
     */
    public List<DownSyncControl> synControl;

    // 批量拉取条数
    public int count;
    // 当前用户id
    public String userUniId;

    public int getCount() {
        return count;
    }

    public List<DownSyncControl> getSynControl() {
        return synControl;
    }

    public String getUserUniId() {
        return userUniId;
    }

    @Override
    public int operationCode() {
        return 3103;
    }

    public void setCount(int count) {
        this.count = count;
    }
    public void setSynControl(List<DownSyncControl> list)
    {
    	this.synControl=list;
    }

    public void setUserUniId(String userUniId) {
        this.userUniId = userUniId;
    }
}
