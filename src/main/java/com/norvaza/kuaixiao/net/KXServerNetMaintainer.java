/*
 * Specialises the generic server maintainer for this app; one lazily created shared instance owns
 * the session, login parameters and heartbeat. Login starts when login parameters are set and
 * startOauth is called. The inherited channel worker reports back through onOauthSuccess or
 * onOauthFailed, which broadcast LoginAction or LogoutAction on RxBus. On success it also uploads
 * the push token, records the user and account, and starts the heartbeat. logout clears the
 * session and login parameters, which also keeps reconnectInBackground from logging in again.
 */
package com.norvaza.kuaixiao.net;

import android.text.TextUtils;

import com.norvaza.kuaixiao.FlavorAppConfig;
import com.norvaza.kuaixiao.KXConstant;
import com.norvaza.kuaixiao.KXSettingDB;
import com.norvaza.kuaixiao.KXUtil;
import com.norvaza.kuaixiao.model.UserDeviceToken;
import com.norvaza.kuaixiao.protocol.QueryAppInfoByAppIdRequest;
import com.norvaza.kuaixiao.protocol.QueryAppInfoByAppIdResponse;
import com.norvaza.kuaixiao.protocol.YjxUserDeviceTokenCreateOrModifyRequest;
import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.appmanager.AppDownloadAction;
import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.host.model.BpAccount;
import com.zalderia.blueprint.net.message.core.LoginAction;
import com.zalderia.blueprint.net.message.core.LogoutAction;
import com.zalderia.blueprint.net.message.core.MessageSendHelper;
import com.zalderia.blueprint.net.message.core.channelv2.IChannel;
import com.zalderia.blueprint.net.message.core.channelv2.IProtocolListener;
import com.zalderia.blueprint.net.message.core.channelv2.buz.GDChannelMaintainer;
import com.zalderia.blueprint.net.message.core.channelv2.buz.GDServerNetMaintainer;
import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;
import com.zalderia.blueprint.util.DeviceUtil;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.RxBus;
import com.zalderia.blueprint.util.ThreadUtil;
import com.nextbetter.android.umengpush.UPushInstance;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class KXServerNetMaintainer extends GDServerNetMaintainer {

    /**
     * Holds the shared instance; it stays null until getInstance first runs.
     */
    public static KXServerNetMaintainer instance;

    /**
     * Synchronized so that concurrent first calls create only one instance; the host and port are
     * read from KXConstant at that moment.
     */
    public static synchronized KXServerNetMaintainer getInstance() {
        if (instance == null) {
            instance = new KXServerNetMaintainer("kuaixiao", KXConstant.serverHost, KXConstant.serverPort);
        }
        return instance;
    }

    public KXServerNetMaintainer(String key, String ip, int port) {
        super(key, ip, port);
        setAppId("YOUR_APP_ID");
    }

    /**
     * 在后台重新登录
     */
    public void reconnectInBackground() {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Without stored login parameters, as after logout, there is nothing to log in
                // with, so the background task does nothing.
                if (getLoginParams() != null) {
                    startOauth();
                }
            }
        });
    }

    /**
     * 开始登录
     */
    public void startOauth() {
        // Callers in this code set login parameters first: LogInDriver before calling, and
        // reconnectInBackground by checking them.
        sessionChannelWorker.oAuthOperation();
    }


    public void logout() {
        // The ids are cleared before the channel closes, and the login parameters last, so a later
        // reconnectInBackground finds none and stays logged out.
        sessionId = null;
        userId = null;
        close();
        setLoginParams(null);
    }


    public Single<AppDownloadAction> queryAppDownloadAction() {
        // The Single never errors. It emits null when the query fails or no newer version exists,
        // and a download action only for a newer server version. It runs on the io scheduler.
        return Single.create(new Single.OnSubscribe<AppDownloadAction>() {
            @Override
            public void call(final SingleSubscriber<? super AppDownloadAction> subscriber) {
                QueryAppInfoByAppIdRequest request = new QueryAppInfoByAppIdRequest();
                request.setAppId("YOUR_APP_ID");
                GdpPackage send = MessageSendHelper.createJsonPackage(request.operationCode(),
                        JsonUtil.beanToJson(request));

                KXServerNetMaintainer.this.sendPackage(send, new IProtocolListener() {
                    @Override
                    public void onError(GdpPackage sent, int code, String msg) {
                        // A transport error is treated as "no update".
                        subscriber.onSuccess(null);
                    }

                    @Override
                    public void onProcess(GdpPackage sent, double process) {

                    }

                    @Override
                    public void onResponse(GdpPackage sent, GdpPackage responsePackage) {
                        QueryAppInfoByAppIdResponse response = JsonUtil.jsonToBean(responsePackage.getBodyText(),
                                QueryAppInfoByAppIdResponse.class);
                        if (response.isSuccess()) {
                            /**
                             * 应用信息
                             */
                            if (response.getAppInfo() != null) {

                                // Example: server version 5 against local version 5 gives null;
                                // server version 6 gives a download action.
                                if (response.getAppInfo().getVersion()
                                        <= KXUtil.getInstance().getVersion()) {
                                    subscriber.onSuccess(null);
                                    return;
                                }

                                // The server's app info gets this app's domain-qualified id and
                                // domain before the download action is built from it in the
                                // default app storage.
                                response.getAppInfo().setAppIdWithDomain(
                                        FlavorAppConfig.appIdWithDomain);
                                response.getAppInfo().setDomain("0.blueprint");

                                AppDownloadAction downloadAction =
                                        AppUtil.createDownloadAction(
                                                KXConstant.appStorageDefault, response.getAppInfo());
                                subscriber.onSuccess(downloadAction);

                            } else {
                                subscriber.onSuccess(null);
                            }

                        } else {
                            subscriber.onSuccess(null);
                        }
                    }
                }, null, IChannel.Type.ChannelSession);

            }
        }).subscribeOn(Schedulers.io());
    }


    /**
     * Both send helpers wrap the payload in a JSON package for the given operation code and send
     * it on the chosen channel; this one takes a bean, sendJsonMessage a ready JSON string.
     */
    public void sendObject(int optCode, Object message, IProtocolListener listener, IChannel.Type type) {
        sendPackage(MessageSendHelper.createJsonPackage(optCode, message, null), listener, null, type);

    }

    public void sendJsonMessage(int optCode, String json, IProtocolListener listener, IChannel.Type type) {
        sendPackage(MessageSendHelper.createJsonPackage(optCode, json), listener, null, type);

    }

    /**
     * 推送token
     */
    public void uploadDeviceToken(final String userUniId) {
        // The current token and later token updates are merged, empty values dropped and only the
        // first remaining one used. A token already known is uploaded at once; otherwise the
        // upload waits for the first non-empty token, so each call uploads at most once.
        Observable.merge(Observable.just(UPushInstance.getInstance().deviceToken),
                UPushInstance.getInstance().deviceTokenObservable).filter(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String s) {
                return !TextUtils.isEmpty(s);
            }
        }).take(1).subscribe(new Action1<String>() {
            @Override
            public void call(String pushToken) {
                YjxUserDeviceTokenCreateOrModifyRequest request = new YjxUserDeviceTokenCreateOrModifyRequest();
                // The record ties this device's token to the given user; id is left unset.
                UserDeviceToken userDeviceToken = new UserDeviceToken();
                userDeviceToken.setDeviceId(DeviceUtil.getDeviceId());
                userDeviceToken.setProviderType(UserDeviceToken.PROVIDER_TYPE_OF_UMENG);
                userDeviceToken.setToken(pushToken);
                userDeviceToken.setUserUniId(userUniId);
                userDeviceToken.setTeamId("YOUR_TEAM_ID");
                userDeviceToken.setAppId("YOUR_APP_ID");
                request.setUserDeviceToken(userDeviceToken);
                // The reply and any error are ignored, so a failed upload is not retried here.
                sendObject(request.operationCode(), request, new IProtocolListener() {
                    @Override
                    public void onError(GdpPackage sent, int code, String msg) {

                    }

                    @Override
                    public void onProcess(GdpPackage sent, double process) {

                    }

                    @Override
                    public void onResponse(GdpPackage sent, GdpPackage responsePackage) {

                    }
                }, IChannel.Type.ChannelSession);

            }
        });
    }

    @Override
    public void onOauthFailed(int code, String msg) {
        super.onOauthFailed(code, msg);
        // Only positive failure codes broadcast LogoutAction; codes of zero or below go to the
        // base handler only.
        if (code > 0) {
            RxBus.getInstance().post(new LogoutAction());
        }
    }

    @Override
    public void onOauthSuccess() {
        // The base handler runs first. Every step after it reads userId, which becomes the login
        // event payload, the push-token owner, the saved user id, the argument to setSerKey, and
        // the account's id and name.
        super.onOauthSuccess();
        RxBus.getInstance().post(new LoginAction(userId));
        uploadDeviceToken(userId);
        KXSettingDB.getInstance().saveUserUniId(userId);
        setSerKey(userId);
        BpAccount account = new BpAccount();
        account.setUserId(userId);
        account.setName(userId);
        AccountManager.getInstance().addAccount(account);

        //开启心跳
        GDChannelMaintainer.shared().startHeartbeat();
        KXUtil.getInstance().registerAppInfo(userId);
    }
}
