/*
 * Session reply carrying a list of user ids in userUniIds; the setter keeps the caller's list
 * reference and the getter returns that same reference, so null and empty lists pass through
 * unchanged.
 */
package com.zalderia.blueprint.net.message.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;

@WithoutProguard
public class RoleTagUsersOperationResponse extends SessionNetResponse {

    public List<String> userUniIds;

    public List<String> getUserUniIds() {
        return userUniIds;
    }

    public void setUserUniIds(List<String> userUniIds) {
        this.userUniIds = userUniIds;
    }
}
