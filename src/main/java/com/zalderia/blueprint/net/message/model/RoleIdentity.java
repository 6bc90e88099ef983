/*
 * Plain holder of one role tag and its display name; the accessors read and write the public
 * fields with no checks.
 */
package com.zalderia.blueprint.net.message.model;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * 用户在应用里的一个角色标签：tag 是标签（RoleTagUsersOperationRequest.tagList 里用的值），name 是显示名。
 */
@WithoutProguard
public class RoleIdentity {
    public String tag;
    public String name;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // For logs and debugging; null fields print as the text null rather than throwing.
        return "RoleIdentity{tag='" + tag + "', name='" + name + "'}";
    }
}
