/*
 * Carries one connectivity change: whether the network is connected and an int connection type,
 * both mutable through public fields or setters, with type defaulting to -1.
 */
package com.zalderia.blueprint;

import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class ConnectionChangeAction {

    public boolean isConnected = false;
    public int type = -1;


    public ConnectionChangeAction(boolean isConnected, int type) {
        this.isConnected = isConnected;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public void setType(int type) {
        this.type = type;
    }
}
