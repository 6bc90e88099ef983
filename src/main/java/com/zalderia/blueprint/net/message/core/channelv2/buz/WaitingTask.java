/*
 * Stands in for a queued request until a channel send is attached, and fails it with a timeout
 * error if nothing attaches in time; one shared Timer checks every task.
 */
package com.zalderia.blueprint.net.message.core.channelv2.buz;

import com.zalderia.blueprint.net.message.core.channelv2.IChannel;
import com.zalderia.blueprint.net.message.core.channelv2.IProtocolListener;
import com.zalderia.blueprint.net.message.core.channelv2.ISendTask;
import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;
import com.zalderia.blueprint.util.TimerUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WaitingTask implements ISendTask {

    public GdpPackage request;
    public int []intervals;
    public IProtocolListener listener;

    public ISendTask actTask;
    public List<WaitingTask> waitingContainer;

    /**
     * Seconds shared by every task: each expiry adds 15 (30 becomes 45), and any attach resets the
     * value to 30. It is read when a task is built.
     */
    public static int timeout = 30;
    public static final Timer checkTimer = TimerUtil.newTimer("WaitingTaskChecker",true);

    private int getTimeOut(){
        return timeout*1000;
    }

    /**
     * Removal decides the outcome: the listener is failed only if the task was still queued, so a
     * task that was already drained or cancelled is not failed.
     */
    private void onTimeOut(){
        timeout += 15;
        if(waitingContainer.remove(this)){
            this.getListener().onError(this.getRequest(),IChannel.CODE_TIMEOUT,"请求超时");
        }
    }

    public WaitingTask(List<WaitingTask> waitingContainer,GdpPackage request, int[] intervals, IProtocolListener listener) {
        this.waitingContainer = waitingContainer;
        this.request = request;
        this.intervals = intervals;
        this.listener = listener;
        checkTimer.schedule(timeOutTask, getTimeOut());
    }

    public TimerTask timeOutTask = new TimerTask() {
        @Override
        public void run() {
            try{
                if(actTask == null){
                    onTimeOut();
                }
            }catch (Throwable e){
            }
        }
    };

    /**
     * Cancels the timer check before storing actTask; purge then drops cancelled entries from the
     * timer's queue.
     */
    public void attach(ISendTask actTask){
        timeOutTask.cancel();
        this.actTask = actTask;
        //将超时时间重置
        timeout = 30;
        checkTimer.purge();
    }


    @Override
    public void cancel() {
        timeOutTask.cancel();
        if(actTask != null){
            actTask.cancel();
        }
        waitingContainer.remove(this);
    }

    public int[] getIntervals() {
        return intervals;
    }

    public IProtocolListener getListener() {
        return listener;
    }

    public GdpPackage getRequest() {
        return request;
    }

}
