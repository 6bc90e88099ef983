/*
 * Started service that runs one heartbeat from the shared GDChannelMaintainer for each start
 * command and holds a partial wake lock while the heartbeat Single is active; binding is not
 * supported because onBind throws.
 */
package com.zalderia.blueprint.net.message.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.zalderia.blueprint.net.message.core.channelv2.buz.GDChannelMaintainer;
import com.zalderia.blueprint.util.LogUtil;

import rx.Single;
import rx.functions.Action0;
import rx.functions.Func0;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.info("BLUEPRINT_NET", "PushService.onStartCommand");
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new wake lock is created on every start command, so overlapping commands each hold
        // their own lock rather than sharing one.
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "blueprint:push");
        Func0<Single<Boolean>> operation = GDChannelMaintainer.shared().getHeartBeatOperation();
        // When no heartbeat operation is available, no lock is acquired and the method only
        // returns.
        if (operation != null) {
            // Keep the CPU awake while the heartbeat runs
            operation
                    .call()
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            // Acquiring at subscription time with a 60 * 1000L = 60000 ms timeout
                            // means the lock lapses on its own after one minute if the Single has
                            // not finished by then.
                            wakeLock.acquire(60 * 1000L);
                        }
                    })
                    .doAfterTerminate(new Action0() {
                        // The release runs after success or error alike, pairing with the acquire
                        // in doOnSubscribe.
                        @Override
                        public void call() {
                            wakeLock.release();
                        }
                    })
                    .subscribe();
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed while
        // no start command is pending.
        return Service.START_NOT_STICKY;
    }
}
