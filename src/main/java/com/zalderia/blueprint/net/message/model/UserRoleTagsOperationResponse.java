/*
 * Session reply that maps each string key to a list of RoleIdentity values, stored and returned by
 * reference through plain accessors.
 */
package com.zalderia.blueprint.net.message.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;
import java.util.Map;

@WithoutProguard
public class UserRoleTagsOperationResponse extends SessionNetResponse {
    public Map<String, List<RoleIdentity>> userRoleTags;

    public Map<String, List<RoleIdentity>> getUserRoleTags() {
        return userRoleTags;
    }

    public void setUserRoleTags(Map<String, List<RoleIdentity>> userRoleTags) {
        this.userRoleTags = userRoleTags;
    }

    /**
     * Relies on the map's own toString for its contents, so a null map prints as null, then
     * appends SessionNetResponse's toString after the closing brace.
     */
    @Override
    public String toString() {
        return "UserRoleTagsOperationResponse{" +
                "userRoleTags=" + userRoleTags +
                "} " + super.toString();
    }
}
