/*
 * Request that opens a connection, carrying a certificate serial number, a ClientInfo object and
 * an initSeq string, with operationCode returning the fixed value 0x1BC4 (7108 in decimal).
 */
package com.zalderia.blueprint.net.message.model;

import com.zalderia.blueprint.base.ClientInfo;
import com.zalderia.blueprint.net.message.core.protocol.NetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class InitConnectionRequest extends NetRequest {
    public String certSerialNo;

    /**
     * setClientInfo stores the reference it is given, so later changes to that ClientInfo object
     * show up in this request.
     */
    public ClientInfo clientInfo;

    public String initSeq;

    public String getCertSerialNo() {
        return certSerialNo;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public String getInitSeq() {
        return initSeq;
    }

    public void setCertSerialNo(String certSerialNo) {
        this.certSerialNo = certSerialNo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setInitSeq(String initSeq) {
        this.initSeq = initSeq;
    }

    @Override
    public int operationCode() {
        return 0x1BC4;
    }
}
