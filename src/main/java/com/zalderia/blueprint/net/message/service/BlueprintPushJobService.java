/*
 * JobService for Lollipop and later that runs one heartbeat per job, taking the heartbeat from the
 * shared GDChannelMaintainer. In host long session mode it stops the heartbeat and ends the job at
 * once; otherwise it starts the heartbeat Single and keeps the job open until that Single
 * terminates, then calls jobFinished.
 */
package com.zalderia.blueprint.net.message.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.zalderia.blueprint.net.message.core.channelv2.buz.GDChannelMaintainer;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.LogUtil;

import rx.Single;
import rx.functions.Action0;
import rx.functions.Func0;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BlueprintPushJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        // Nothing runs when ContextUtil.getContext() returns null. Returning false tells the system the job
        // is already done.
        if (ContextUtil.getContext() == null) {
            return false;
        }
        LogUtil.info("BLUEPRINT_NET", "BlueprintPushJobService.onStartJob");
        if (GDChannelMaintainer.shared().isUseHostLongSession()) {
            GDChannelMaintainer.shared().stopHeartbeat();
            return false;
        }
        Func0<Single<Boolean>> operation = GDChannelMaintainer.shared().getHeartBeatOperation();
        if (operation != null) {
            // doAfterTerminate fires after success or error alike, so jobFinished is reached on
            // both paths, and its false argument asks the system not to reschedule.
            operation
                    .call()
                    .doAfterTerminate(new Action0() {
                        @Override
                        public void call() {
                            jobFinished(params, false);
                            LogUtil.info("BLUEPRINT_NET", "BlueprintPushJobService.onStopJob");
                        }
                    })
                    .subscribe();
            // Returning true tells the system the work is still running, which holds the job open
            // until the callback above calls jobFinished.
            return true;
        } else {
            // With no heartbeat operation available there is nothing to wait for, so the job ends
            // at once.
            return false;
        }
    }

    /**
     * Returning false means a job that the system stops is not rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        LogUtil.info("BLUEPRINT_NET", "BlueprintPushJobService.onStopJob");
        return false;
    }
}
