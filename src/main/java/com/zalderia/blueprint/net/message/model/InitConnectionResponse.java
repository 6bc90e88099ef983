/*
 * Reply to the connection request, holding the certificate serial number and server version as
 * public fields with plain accessors.
 */
package com.zalderia.blueprint.net.message.model;

import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class InitConnectionResponse extends NetResponse {
    public String certSerialNo;
    public String serverVersion;

    public String getCertSerialNo() {
        return certSerialNo;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setCertSerialNo(String certSerialNo) {
        this.certSerialNo = certSerialNo;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    /**
     * The text names only certSerialNo, so serverVersion never appears in this output; a null
     * serial prints as null inside the quotes.
     */
    @Override
    public String toString() {
        return "InitConnectionResponse{" +
                "certSerialNo='" + certSerialNo + '\'' +
                '}';
    }
}
