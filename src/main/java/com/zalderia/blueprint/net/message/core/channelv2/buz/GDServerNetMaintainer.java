/*
 * Routes outgoing packages for one server either to a session worker, which logs in and stamps a
 * session id on requests, or to a worker for requests that need no session, created on first use.
 * Both workers queue each request as a WaitingTask until their secure channel reports connected.
 * Then they hand the queued tasks to the channel and attach the live send task to each. A close or
 * a failed connect fails every queued task with the channel's code. The session worker logs in
 * after each connect and holds session-bound requests until login sets sessionId; when a reply
 * says the session is invalid, it clears the id and sends the request again. Login parameters are
 * saved to settings, so a later login can use a returned token instead of the password.
 */
package com.zalderia.blueprint.net.message.core.channelv2.buz;

import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.zalderia.blueprint.net.message.core.MessageSendHelper;
import com.zalderia.blueprint.net.message.core.business.GdpDispatcher;
import com.zalderia.blueprint.net.message.core.channelv2.GDOioChannelBuilder;
import com.zalderia.blueprint.net.message.core.channelv2.IChannel;
import com.zalderia.blueprint.net.message.core.channelv2.IChannelListener;
import com.zalderia.blueprint.net.message.core.channelv2.IProtocolListener;
import com.zalderia.blueprint.net.message.core.channelv2.ISendTask;
import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;
import com.zalderia.blueprint.net.message.core.protocol.NetRequest;
import com.zalderia.blueprint.net.message.core.protocol.SessionNetRequest;
import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.net.message.model.AuthTokenLoginRequest;
import com.zalderia.blueprint.net.message.model.LoginParams;
import com.zalderia.blueprint.net.message.model.MobileDomainLoginResponse;
import com.zalderia.blueprint.net.message.model.MobileDomainLoginResquest;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.util.Base64Util;
import com.zalderia.blueprint.util.DeviceUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.MD5Util;
import com.zalderia.blueprint.util.ThreadUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Single;
import rx.SingleSubscriber;

/**
 * Holds the server address, the login state and the two workers; the inner worker classes read and
 * write these public fields directly.
 */
public class GDServerNetMaintainer implements IGDServerNetMaintainer {

    public ConnectivityManager connManager;

    public String appId;

    public LoginParams loginParams;

    public String getAppId() {
        return appId;
    }

    /**
     * Loads the parameters from the settings store as JSON only when the field is null; returns
     * null when neither holds any, and oAuthOperation then gives up without sending.
     */
    public LoginParams getLoginParams() {
        if(loginParams == null){
            String strLoginParams = DBController.getInstance().getSettings().getString("lgi",null);
            if(strLoginParams != null){
                loginParams = JsonUtil.fromJson(strLoginParams,LoginParams.class);
            }
        }
        return loginParams;
    }

    public boolean hostEncryption;

    public String serKey;

    /**
     * Builds a new unresolved address on each call, so a change to serverIp or serverPort takes
     * effect at the next connect that has no remembered last address.
     */
    public InetSocketAddress getServerAddress() {
        return InetSocketAddress.createUnresolved(serverIp, serverPort);
    }

    public String serverIp;
    public int serverPort;

    @Override
    public String getServerIp() {
        return serverIp;
    }

    @Override
    public int getServerPort() {
        return serverPort;
    }

    /**
     * Set by a successful login response; cleared on a session-invalid reply or on a login error
     * with a positive code. While it is null or empty, the session worker holds session requests
     * and starts a login.
     */
    public String sessionId;

    @Override
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Passed to GDChannelMaintainer whenever the session is reported as closed passively.
     */
    public String userId;


    public SessionChannelWorker sessionChannelWorker;
    /**
     * Filled on the first ChannelNoSession send; compareAndSet plus a re-read with get means that
     * if two threads race, both end up using the single worker that was stored.
     */
    public AtomicReference<TempChannelWorker> nosessionChannelWorker = new AtomicReference<>();


    /**
     * The session worker is built here but opens no channel until something is queued through it.
     */
    public GDServerNetMaintainer(String serKey, String ip, int port) {
        this.serKey = serKey;
        sessionChannelWorker = new SessionChannelWorker();
        this.serverIp = ip;
        this.serverPort = port;
    }

    public boolean isHostEncryption() {
        return hostEncryption;
    }

    public void setHostEncryption(boolean hostEncryption) {
        this.hostEncryption = hostEncryption;
    }

    /**
     * Closes only the session worker's channel; the no-session worker, if one exists, keeps its
     * channel.
     */
    @Override
    public void close() {
        try {
            sessionChannelWorker.close();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Called by the session worker after a successful login response has set sessionId and the
     * queue has been drained; it does nothing here.
     */
    public void onOauthSuccess(){

    }

    /**
     * Called by the session worker after a failed login, once the queued tasks have been
     * cancelled; it does nothing here.
     */
    public void onOauthFailed(int stateCode,String detailInfo){

    }

    @Override
    public void setSerKey(String serKey) {
        this.serKey = serKey;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Writes through to settings so that getLoginParams can reload the parameters later; null
     * params store a null string under the same key.
     */
    public void setLoginParams(LoginParams params){
        this.loginParams = params;
        DBController.getInstance().getSettings().putString("lgi",params == null ? null : JsonUtil.toJson(params));
    }

    public String getSerKey() {
        return serKey;
    }

    /**
     * Wraps each caller listener queued through the session worker, so that a session-invalid
     * reply is handled here instead of reaching the caller.
     */
    public class SessionProtocolListener implements IProtocolListener {

        public SessionChannelWorker sessionChannelWorker;
        public GdpPackage request;
        public IProtocolListener listener;
        public int[] intervals;

        public SessionProtocolListener(SessionChannelWorker sessionChannelWorker, GdpPackage request, IProtocolListener listener, int[] intervals) {
            this.sessionChannelWorker = sessionChannelWorker;
            this.request = request;
            this.listener = listener;
            this.intervals = intervals;
        }

        @Override
        public void onError(GdpPackage request, int stateCode, String desc) {
            if (listener != null) {
                listener.onError(request, stateCode, desc);
            }
        }

        @Override
        public void onResponse(GdpPackage request, GdpPackage response) {
            String strBody = response.getBodyText();
            // try to take off sessionId 104

            SessionNetResponse netResp = JsonUtil.fromJson(strBody, SessionNetResponse.class);
            // On session invalidation, sessionId is cleared so the next tryRun holds session
            // requests and starts a login. The original request is then queued again with the
            // caller's bare listener through sendPackageWithoutResend. Because that listener is
            // not wrapped again, a second invalid reply reaches the caller instead of looping.
            if (netResp != null && netResp.getStateCode() == SessionNetResponse.ERR_CODE_SESSION_ID_INVALIDATION) {
                sessionId = null;
                GDChannelMaintainer.shared().onSessionClosedPassively(userId);
                sessionChannelWorker.sendPackageWithoutResend(this.request, this.listener,intervals);
            } else if (listener != null) {
                listener.onResponse(request, response);
            }
        }

        @Override
        public void onProcess(GdpPackage request, double progress) {
            if (listener != null) {
                listener.onProcess(request, progress);
            }
        }
    }

    /**
     * Queues requests and owns at most one channel, created on demand. Queue-changing methods are
     * synchronized on the worker. The list is synchronized on its own as well, because WaitingTask
     * timeouts remove entries from the timer thread.
     */
    public class TempChannelWorker implements IChannelListener {

        public IChannel innerChannel;
        public List<WaitingTask> waitingTaskList = Collections.synchronizedList(new LinkedList<WaitingTask>());

        /**
         * The returned WaitingTask times out if no channel send is attached in time, and lets
         * callers cancel both before and after dispatch.
         */
        public synchronized ISendTask sendPackage(GdpPackage request, final IProtocolListener listener, int[] intervals) {
            WaitingTask task = new WaitingTask(waitingTaskList, request, intervals, listener);
            waitingTaskList.add(task);
            tryRun();
            return task;
        }

        public synchronized void tryRun() {
            checkChannel();
            if (innerChannel != null && innerChannel.state() == IChannelListener.State.ChannelConnected) {
                // Sends from a snapshot, then removeAll drops exactly the dispatched tasks rather
                // than clearing whatever else is in the list.
                List<WaitingTask> taskList = new ArrayList<>(waitingTaskList);
                for (WaitingTask task : taskList) {
                    ISendTask sendingTask = innerChannel.sendPackage(task.getRequest(), task.getListener(), task.getIntervals());
                    task.attach(sendingTask);
                }
                waitingTaskList.removeAll(taskList);
            }
        }

        /**
         * Creates a channel and starts connecting it only when none exists. If the channel is not
         * connected yet, tryRun leaves the tasks queued until onChannelStateChanged reports
         * ChannelConnected and calls tryRun again.
         */
        public synchronized void checkChannel() {
            if (innerChannel == null) {
                innerChannel = newChannel();
                innerChannel.connect(getServerAddress());
            }
        }

        /**
         * Returns -1 when there is no connected channel, so callers can tell that case apart from
         * zero tasks in flight.
         */
        public int getSendingTaskCount() {
            if (innerChannel != null && innerChannel.state() == IChannelListener.State.ChannelConnected) {
                return innerChannel.getSendingTaskCount();
            }
            return -1;
        }

        public int getWaitingTaskCount() {
            return waitingTaskList.size();
        }

        public IChannel newChannel() {
            return GDOioChannelBuilder.share().buildSecureChannel(this, serKey);
        }

        /**
         * Detaches the channel before closing it, so the next send builds a new channel and any
         * state event from the old one no longer matches innerChannel. The queued tasks are failed
         * on a ThreadUtil thread, so caller callbacks do not run while this worker's lock is held.
         */
        public synchronized void cancelAllTask(final int stateCode, final String desc) {
            IChannel channel = innerChannel;
            innerChannel = null;
            if (channel != null) {
                channel.close();
            }
            final List<WaitingTask> waitingTasks = new ArrayList<>(waitingTaskList);
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    for (WaitingTask task : waitingTasks) {
                        GdpPackage request = task.getRequest();
                        task.getListener().onError(request, stateCode, desc);
                    }
                }
            });
            waitingTaskList.removeAll(waitingTasks);
        }

        @Override
        public void onChannelStateChanged(IChannel channel, int stateCode, String detailDesc, IChannelListener.State newState) {
            // Events from any channel other than the current one are ignored, so a replaced
            // channel cannot drain or cancel the queue of its successor.
            if (channel == innerChannel) {
                if (newState == IChannelListener.State.ChannelConnected) {
                    tryRun();
                } else if (newState == IChannelListener.State.ChannelClosed || newState == IChannelListener.State.ChannelConnectFail) {
                    cancelAllTask(stateCode, detailDesc);
                }
            }
        }

        @Override
        public void onReceive(IChannel channel, GdpPackage pack) {
            // Every package received on this channel goes to GdpDispatcher under this server's
            // serKey.
            GdpDispatcher.getInstance().dispatch(serKey, pack);
        }

        /**
         * Unlike cancelAllTask, leaves the queue alone; the queued tasks wait for the next tryRun
         * or for their timeout.
         */
        public synchronized void close() {
            if (innerChannel != null) {
                innerChannel.close();
                innerChannel = null;
            }
        }
    }

    /**
     * Adds login, session-id stamping, reconnection to the last good address and heartbeats on top
     * of the plain queueing worker.
     */
    public class SessionChannelWorker extends TempChannelWorker  {

        public InetSocketAddress lastFailAddress;
        /**
         * Address of the last successful connect, which checkChannel tries first; it is cleared
         * when a connect fails, so the next attempt falls back to getServerAddress.
         */
        public InetSocketAddress lastAddress;
        public GdpPackage requestPkg;

        public InetSocketAddress getLastAddress() {
            return lastAddress;
        }

        public void setLastAddress(InetSocketAddress lastAddress) {
            this.lastAddress = lastAddress;
        }

        @Override
        public ISendTask sendPackage(GdpPackage request, IProtocolListener listener, int[] intervals) {
            // Every request queued here gets a SessionProtocolListener, so session-invalid replies
            // trigger a clear and a resend.
            return super.sendPackage(request, new SessionProtocolListener(this, request, listener, intervals), intervals);
        }

        /**
         * Skips the queue and does no session stamping; if no connected channel exists, it fails
         * the listener with code -1 and returns null.
         */
        public ISendTask sendImmediately(GdpPackage request, IProtocolListener listener, int[] intervals) {
            if (innerChannel != null && innerChannel.state() == IChannelListener.State.ChannelConnected) {
                return innerChannel.sendPackage(request, listener, intervals);
            }
            if (listener != null) {
                listener.onError(request, -1, "网络连接没有建立");
            }
            return null;
        }

        /**
         * Queues the request without the session wrapper; SessionProtocolListener uses it for its
         * single resend.
         */
        public ISendTask sendPackageWithoutResend(GdpPackage request, IProtocolListener listener, int[] intervals) {
            return super.sendPackage(request, listener, intervals);
        }

        /**
         * Digests the password concatenated with the salt using MD5, digests that result with MD5
         * again, and Base64-encodes it; returns null if either input is null.
         */
        private String encryptMiddlePasswordWithSalt(String password, String salt) {
            if (password != null && salt != null) {
                byte[] pass = MD5Util.md5(password + salt);
                return Base64Util.encode(MD5Util.md5(pass));
            }
            return null;
        }

        public IProtocolListener oAuthOperationListener = new IProtocolListener() {
            @Override
            public void onError(GdpPackage request, int stateCode, String desc) {
                // The flag is reset first, so a later oAuthOperation can start a new login. A
                // positive code clears only the in-memory credentials and session; the settings
                // entry stays, so getLoginParams can load it again. cancelAllTask then closes the
                // channel and fails everything still queued.
                oauthing.compareAndSet(true, false);
                if (stateCode > 0) {
                    loginParams = null;
                    sessionId = null;
                    userId = null;
                }
                cancelAllTask(stateCode, desc);
                onOauthFailed(stateCode,desc);
            }

            @Override
            public void onProcess(GdpPackage request, double progress) {
            }

            @Override
            public void onResponse(GdpPackage request, GdpPackage response) {
                MobileDomainLoginResponse loginResponse = JsonUtil.fromJson(response.getBodyText(), MobileDomainLoginResponse.class);
                // On success the session id is stored before tryRun, so tryRun takes its session
                // branch and sends the whole queue stamped with the id.
                if (loginResponse != null && loginResponse.isSuccess()) {
                    sessionId = loginResponse.getSessionId();
                    userId = loginResponse.getLoginUserId();
                    oauthing.compareAndSet(true, false);
                    tryRun();
                    onOauthSuccess();

                    // When a token comes back, the password is dropped and the token saved, so the
                    // next oAuthOperation builds an AuthTokenLoginRequest instead of a password
                    // login.
                    if(loginResponse.getAuthToken() != null){
                        LoginParams params = loginParams != null ? loginParams : new LoginParams();
                        params.setPassword(null);
                        params.setToken(loginResponse.getAuthToken());
                        setLoginParams(params);
                    }

                } else if (loginResponse != null) {
                    onError(request, loginResponse.getStateCode(), loginResponse.getStateDesc());
                } else {
                    onError(request, -1, "身份认证失败!");
                }
            }
        };

        public void oAuthOperation() {
            // compareAndSet allows only one login in flight. The flag is cleared by
            // oAuthOperationListener, or right here when there are no parameters.
            if (oauthing.compareAndSet(false, true)) {
                GdpPackage request = null;
                try {
                    LoginParams params = getLoginParams();
                    if(params == null){
                        oauthing.compareAndSet(true, false);
                        return;
                    }
                    NetRequest loginRequest;
                    // A stored token selects token login; otherwise a password login is built with
                    // the salted digest. Both carry the same device, domain, version and appId
                    // fields.
                    if (loginParams.getToken() == null){
                        MobileDomainLoginResquest mdLoginRequest = new MobileDomainLoginResquest();
                        loginRequest = mdLoginRequest;
                        mdLoginRequest.setClientType(1);
                        mdLoginRequest.setMobile(params.getLoginName());
                        mdLoginRequest.setPassword(encryptMiddlePasswordWithSalt(params.getPassword(), params.getSalt()));
                        mdLoginRequest.setDeviceId(DeviceUtil.getDeviceId());
                        mdLoginRequest.setDomainId(loginParams.getDomainId());
                        mdLoginRequest.setDomainUserId(loginParams.getDomainUserId());
                        mdLoginRequest.setAppVersion(loginParams.getAppVersion());
                        mdLoginRequest.setDeviceType(loginParams.getDeviceType());
                        mdLoginRequest.setClientVersion(loginParams.getClientVersion());
                        mdLoginRequest.setAppId(appId);

                    }else{
                        AuthTokenLoginRequest authTokenLoginRequest = new AuthTokenLoginRequest();
                        loginRequest = authTokenLoginRequest;
                        authTokenLoginRequest.setClientType(1);
                        authTokenLoginRequest.setToken(loginParams.getToken());
                        authTokenLoginRequest.setDeviceId(DeviceUtil.getDeviceId());
                        authTokenLoginRequest.setDomainId(loginParams.getDomainId());
                        authTokenLoginRequest.setDomainUserId(loginParams.getDomainUserId());
                        authTokenLoginRequest.setAppVersion(loginParams.getAppVersion());
                        authTokenLoginRequest.setDeviceType(loginParams.getDeviceType());
                        authTokenLoginRequest.setClientVersion(loginParams.getClientVersion());
                        authTokenLoginRequest.setAppId(appId);
                    }
                    request = MessageSendHelper.createJsonPackage(loginRequest.operationCode(), loginRequest, null);
                    // The login request goes through this worker's own queue, so it is sent once
                    // the channel is connected and is wrapped like any other request.
                    sendPackage(request, oAuthOperationListener, null);
                } catch (Exception e) {
                    ExceptionHandler.getInstance().handle(e);
                    oAuthOperationListener.onError(request, -1, "身份认证失败!");
                }
            }
        }

        public AtomicBoolean oauthing = new AtomicBoolean(false);

        /**
         * Writes the current sessionId into a typed session request or a raw JSONObject body;
         * other body types are left unchanged.
         */
        private void setRequestObjSessionId(Object requestObj) {
            if (requestObj instanceof SessionNetRequest) {
                SessionNetRequest snr = (SessionNetRequest) requestObj;
                snr.setSessionId(sessionId);
            } else if (requestObj instanceof JSONObject) {
                try {
                    ((JSONObject) requestObj).put("sessionId", sessionId);
                } catch (JSONException e) {
                    ExceptionHandler.getInstance().handle(e);
                }
            }
        }

        /**
         * Sends nothing until subscribed, then queues an empty package. It runs heartbeatListener
         * first and then emits true on any response or false on error, so the Single never signals
         * an error.
         */
        public Single<Boolean> sendHeartBeatv2() {
            return Single.create(new Single.OnSubscribe<Boolean>() {
                @Override
                public void call(final SingleSubscriber<? super Boolean> singleSubscriber) {
                    LogUtil.log("BLUEPRINT_NET", "heartbeat");
                    SessionChannelWorker.this.sendPackage(GdpPackage.EMPTY, new IProtocolListener() {
                        @Override
                        public void onError(GdpPackage request, int stateCode, String desc) {
                            heartbeatListener.onError(request, stateCode, desc);
                            singleSubscriber.onSuccess(false);
                        }

                        @Override
                        public void onResponse(GdpPackage request, GdpPackage response) {
                            heartbeatListener.onResponse(request, response);
                            singleSubscriber.onSuccess(true);
                        }

                        @Override
                        public void onProcess(GdpPackage request, double progress) {

                        }
                    }, null);
                }
            });
        }

        /**
         * With no session, a heartbeat turns into a login attempt; otherwise it sends an empty
         * package whose failure closes the channel.
         */
        public void sendHeartbeat() {
            if (TextUtils.isEmpty(sessionId)) {
                oAuthOperation();
            } else {
                SessionChannelWorker.this.sendPackage(GdpPackage.EMPTY, heartbeatListener, null);
            }
        }

        public IProtocolListener heartbeatListener = new IProtocolListener() {
            @Override
            public void onError(final GdpPackage request, int stateCode, final String desc) {
                // Closing sets innerChannel to null, so the next queued send makes checkChannel
                // build and connect a new channel.
                close();
            }

            @Override
            public void onResponse(GdpPackage request, GdpPackage response) {
            }

            @Override
            public void onProcess(GdpPackage request, double progress) {

            }
        };

        /**
         * Prefers the last address that connected successfully over the configured server.
         */
        @Override
        public synchronized void checkChannel() {
            if (innerChannel == null) {
                innerChannel = newChannel();
                InetSocketAddress address = getLastAddress();
                if (address != null) {
                    doConnect(address);
                } else {
                    doConnect(getServerAddress());
                }
            }
        }

        public void doConnect(InetSocketAddress address) {
            innerChannel.connect(address);
        }

        /**
         * With a session, every queued task is stamped with the id and sent. Without one, only
         * tasks whose body is null or not a SessionNetRequest are sent, and a login starts if
         * anything remains; login success calls tryRun again. Example: with no session, a
         * JSONObject body goes out unstamped while a SessionNetRequest waits for login.
         */
        @Override
        public synchronized void tryRun() {
            checkChannel();
            if (innerChannel != null && innerChannel.state() == IChannelListener.State.ChannelConnected) {
                if (!TextUtils.isEmpty(sessionId)) {
                    List<WaitingTask> taskList = new ArrayList<>(waitingTaskList);
                    waitingTaskList.clear();
                    for (WaitingTask task : taskList) {
                        GdpPackage taskRequest = task.getRequest();
                        setRequestObjSessionId(taskRequest.getBodyObject());
                        ISendTask sendingTask = innerChannel.sendPackage(task.getRequest(), task.getListener(), task.getIntervals());
                        task.attach(sendingTask);
                    }
                } else {
                    //没有会话时先发送不需要会话的请求,其余请求等待认证
                    Iterator<WaitingTask> itor = waitingTaskList.iterator();
                    while (itor.hasNext()) {
                        WaitingTask waitingTask = itor.next();
                        GdpPackage taskRequest = waitingTask.getRequest();
                        Object bodyObj = taskRequest.getBodyObject();
                        if (bodyObj == null || !(bodyObj instanceof SessionNetRequest)) {
                            ISendTask sendTask = innerChannel.sendPackage(waitingTask.getRequest(), waitingTask.getListener(), waitingTask.getIntervals());
                            waitingTask.attach(sendTask);
                            itor.remove();
                        }
                    }
                    if (waitingTaskList.size() > 0) {
                        oAuthOperation();
                    }
                }
            }
        }

        @Override
        public void close() {
            super.close();
            this.requestPkg = null;
        }

        @Override
        public void onChannelStateChanged(IChannel channel, int stateCode, String detailDesc, IChannelListener.State newState) {
            LogUtil.log("BLUEPRINT_NET","onChannelStateChanged"+newState.name());
            if (channel == innerChannel) {
                // A failed connect forgets the remembered address, so the retry uses
                // getServerAddress, and fails the queue.
                if (newState == IChannelListener.State.ChannelConnectFail) {
                    lastFailAddress = channel.connectAddress();
                    setLastAddress(null);
                    cancelAllTask(stateCode,detailDesc);
                } else if (newState == IChannelListener.State.ChannelClosed) {
                    // A close with a non-zero code reports the passive close and calls
                    // sendHeartbeat; either branch of that queues work, which builds and connects
                    // a new channel. A close with code 0 reconnects nothing.
                    cancelAllTask(stateCode,detailDesc);
                    if(stateCode != 0){
                        GDChannelMaintainer.shared().onSessionClosedPassively(userId);
                        sendHeartbeat();
                    }
                } else if (newState == IChannelListener.State.ChannelConnected) {
                    // Remembers the address that worked and logs in right away, before super's
                    // tryRun runs.
                    setLastAddress(channel.connectAddress());
                    oAuthOperation();
                    //这次连接成功之后,立即去做身份认证
                }
            }
            // After a close or a failed connect, cancelAllTask has already cleared innerChannel,
            // so super ignores those events; only its Connected branch, which calls tryRun, has
            // any effect.
            super.onChannelStateChanged(channel, stateCode, detailDesc, newState);
        }

        public int getServerType() {
            return 0;
        }
    }

    @Override
    public ISendTask sendPackage(GdpPackage reqMsg,IProtocolListener protocolListener,int[] timeout,IChannel.Type channelType){
        // Session, Temp and Long types all share the session worker; only ChannelNoSession uses
        // the separate worker, and any other type fails with -6 and returns null.
        switch (channelType){
            case ChannelSession:
            case ChannelTemp:
            case ChannelLong:
            {
                return sessionChannelWorker.sendPackage(reqMsg,protocolListener,timeout);
            }
            case ChannelNoSession:
            {
                TempChannelWorker tempChannelWorker = nosessionChannelWorker.get();
                if(tempChannelWorker == null){
                    nosessionChannelWorker.compareAndSet(null, new TempChannelWorker());
                    tempChannelWorker = nosessionChannelWorker.get();
                }
                return tempChannelWorker.sendPackage(reqMsg,protocolListener,timeout);
            }
            default:{
                protocolListener.onError(reqMsg,-6,"错误链接类型");
                return null;
            }
        }
    }


    @Override
    public boolean isSessionChannelConnected(){
        if(sessionChannelWorker != null){
            // Reads innerChannel once into a local, so the null check and the state check apply to
            // the same channel.
            IChannel channel = sessionChannelWorker.innerChannel;
            return channel != null && channel.state() == IChannelListener.State.ChannelConnected;
        }
        return false;
    }

    /**
     * Runs the heartbeat on a ThreadUtil thread, so the caller does not wait on the worker's lock
     * or on building a login.
     */
    public void sendHeartbeat() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                sessionChannelWorker.sendHeartbeat();
            }
        });
    }

    /**
     * Delegates to the session worker; nothing is sent until the returned Single is subscribed.
     */
    @Override
    public Single<Boolean> sendHeartBeat() {
        return sessionChannelWorker.sendHeartBeatv2();
    }
}
