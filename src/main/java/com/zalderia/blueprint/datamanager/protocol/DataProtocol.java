/*
 * Builds data requests and sends them through MessageSendHelper, with each exchange wrapped as an
 * RxJava Single. Sending happens on the io scheduler, and it happens again each time a Single is
 * subscribed. request adds a timeout and turns any failure into NetResponse.NET_ERR, and
 * queryStatisticsData and requestBlocking both build on it. queryStatistics has its own path
 * without either safeguard.
 */
package com.zalderia.blueprint.datamanager.protocol;

import com.zalderia.blueprint.datamanager.protocol.model.QueryDataByCommandResponse;
import com.zalderia.blueprint.datamanager.protocol.model.QueryStatisticsDataRequest;
import com.zalderia.blueprint.datamanager.protocol.model.QueryStatisticsDataResponse;
import com.zalderia.blueprint.net.message.core.MessageSendHelper;
import com.zalderia.blueprint.net.message.core.protocol.NetRequest;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.util.inter.Consumer;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Single;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DataProtocol {
    
    /**
     * Sets viewId but no accountId, and the reply is parsed as QueryDataByCommandResponse. Because
     * there is no timeout or error mapping, a reply that never comes leaves the Single pending,
     * and an error reaches the subscriber's onError.
     */
    public static Single<NetResponse> queryStatistics(String appId, String serverId,String viewId,String domain,String sql) {
        final QueryStatisticsDataRequest request = new QueryStatisticsDataRequest();
        request.setAppId(appId);
        request.setServerId(serverId);
        request.setViewId(viewId);
        request.setDomain(domain);
        request.setSql(sql);
        return Observable.create(new Observable.OnSubscribe<NetResponse>() {
            @Override
            public void call(final Subscriber<? super NetResponse> subscriber) {
                MessageSendHelper.sendRequest(request, QueryDataByCommandResponse.class,
                        new Consumer<NetResponse>() {
                            @Override
                            public void accept(NetResponse response) {
                                // onNext followed by onCompleted is the one item plus completion
                                // that toSingle needs in order to emit.
                                subscriber.onNext(response);
                                subscriber.onCompleted();
                            }
                        });

            }
        }).subscribeOn(Schedulers.io()).toSingle();
    }

    /**
     * Statistics query (3112) of the user's app on its server: sql is run by the server on the
     * app's data. Emits the server's QueryStatisticsDataResponse (or a failed NetResponse).
     */
    public static Single<NetResponse> queryStatisticsData(String userId, String serverId, String appId, String domain, String sql) {
        // Unlike queryStatistics, this sets the account id and leaves viewId unset.
        QueryStatisticsDataRequest request = new QueryStatisticsDataRequest();
        request.setAccountId(userId);
        request.setServerId(serverId);
        request.setAppId(appId);
        request.setDomain(domain);
        request.setSql(sql);
        return request(request, QueryStatisticsDataResponse.class);
    }

    /**
     * Sends one request to the server of its account and server id (request.setAccountId /
     * setServerId) when subscribed, and emits the answer parsed as responseClass. Any error, and no
     * answer within REQUEST_TIMEOUT_SECONDS, gives NetResponse.NET_ERR.
     */
    public static Single<NetResponse> request(final NetRequest request, final Class<? extends NetResponse> responseClass) {
        return Observable.create(new Observable.OnSubscribe<NetResponse>() {
            @Override
            public void call(final Subscriber<? super NetResponse> subscriber) {
                MessageSendHelper.sendRequest(request, responseClass,
                        new Consumer<NetResponse>() {
                            @Override
                            public void accept(NetResponse response) {
                                subscriber.onNext(response);
                                subscriber.onCompleted();
                            }
                        });
            }
        }).subscribeOn(Schedulers.io()).toSingle()
                .timeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .onErrorReturn(new Func1<Throwable, NetResponse>() {
                    @Override
                    public NetResponse call(Throwable throwable) {
                        return NetResponse.NET_ERR;
                    }
                });
    }

    /**
     * Sends the request and waits for its answer on the calling thread (see request).
     */
    public static NetResponse requestBlocking(NetRequest request, Class<? extends NetResponse> responseClass) {
        // Holds the calling thread until a reply arrives or the timeout passes. Errors are already
        // mapped to NET_ERR, so this returns a value rather than throwing.
        return request(request, responseClass).toBlocking().value();
    }

    /**
     * The number of seconds request waits for a reply before giving NET_ERR.
     */
    public static final long REQUEST_TIMEOUT_SECONDS = 120;
}
