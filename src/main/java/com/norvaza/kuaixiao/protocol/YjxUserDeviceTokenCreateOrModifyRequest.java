/*
 * Session request carrying a single UserDeviceToken, which can be reached through the public field
 * or its getter and setter.
 */
package com.norvaza.kuaixiao.protocol;

import com.norvaza.kuaixiao.model.UserDeviceToken;
import com.zalderia.blueprint.net.message.core.protocol.SessionNetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class YjxUserDeviceTokenCreateOrModifyRequest extends SessionNetRequest {
    public UserDeviceToken userDeviceToken;

    public UserDeviceToken getUserDeviceToken() {
        return userDeviceToken;
    }

    public void setUserDeviceToken(UserDeviceToken userDeviceToken) {
        this.userDeviceToken = userDeviceToken;
    }

    /**
     * Fixed for this type: every instance returns the same code, whatever token it holds.
     */
    @Override
    public int operationCode() {
        return 106199;
    }
}
