/*
 * Adapts the shared maintainer's heartbeat into a Func0: each call returns the Single from
 * KXServerNetMaintainer.sendHeartBeat.
 */
package com.norvaza.kuaixiao.net;

import rx.Single;
import rx.functions.Func0;

public class HeartbeatOperation implements Func0<Single<Boolean>> {

    @Override
    public Single<Boolean> call() {
        return sendHeartbeat();
    }

    public final Single<Boolean> sendHeartbeat(){
        return KXServerNetMaintainer.getInstance().sendHeartBeat();
    }
}
