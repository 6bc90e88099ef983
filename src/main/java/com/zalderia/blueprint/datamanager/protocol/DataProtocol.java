package com.zalderia.blueprint.datamanager.protocol;

import com.zalderia.blueprint.datamanager.protocol.model.QueryDataByCommandResponse;
import com.zalderia.blueprint.datamanager.protocol.model.QueryStatisticsDataRequest;
import com.zalderia.blueprint.net.message.core.MessageSendHelper;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.util.inter.Consumer;

import rx.Observable;
import rx.Single;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class DataProtocol {
    
    /**
     * Wraps one statistics request in a Single that emits the server's NetResponse. Subscribing is
     * what sends the request.
     */
    public static Single<NetResponse> queryStatistics(String modelId, String domainId,String viewId,String limitExpression,String command) {
        final QueryStatisticsDataRequest request = new QueryStatisticsDataRequest();
        request.setAppId(modelId);
        request.setServerId(domainId);
        request.setAppId(viewId);
        request.setDomain(limitExpression);
        request.setSql(command);
        return Observable.f(new Observable.OnSubscribe<NetResponse>() {
            @Override
            public void call(final Subscriber<? super NetResponse> subscriber) {
                MessageSendHelper.b(request, QueryDataByCommandResponse.class,
                        new Consumer<NetResponse>() {
                            @Override
                            public void a(NetResponse response) {
                                // The first response is emitted and the stream completes at once.
                                // This callback never signals an error.
                                subscriber.onNext(response);
                                subscriber.onCompleted();
                            }
                        });

            }
        }).W(Schedulers.e()).c0();
    }
}
