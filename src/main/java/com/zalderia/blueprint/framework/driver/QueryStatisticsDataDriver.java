/*
 * Fetches statistics for a query string from the server through DataProtocol for the current user,
 * app and domain, and returns the response converted to JSON. The request is an Rx observable
 * whose errors are turned into a response object, and the result is delivered on the Android main
 * thread.
 */
package com.zalderia.blueprint.framework.driver;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.datamanager.protocol.DataProtocol;
import com.zalderia.blueprint.datamanager.protocol.model.QueryStatisticsDataResponse;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.util.JsonUtil;

import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class QueryStatisticsDataDriver extends AbsDriver {
    @Override
    public String getSign() {
        return "queryStatisticsData";
    }

    @Override
    public void exec(IPageContext con, JSONObject data, final DriverCallback onCallback) {
        final String userId = con.getUserUniId();

        final String authServer = con.getAppIdObj().getServerID();

        // A missing "querySql" is passed on as null.
        String querySql = JsonUtil.getString(data, "querySql", null);
        DataProtocol.queryStatisticsData(userId, authServer,
                con.getAppId(), con.getDomain(), querySql)
                .onErrorReturn(new Func1<Throwable, NetResponse>() {
                    @Override
                    public NetResponse call(Throwable throwable) {
                        return NetResponse.NET_ERR;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<NetResponse>() {
                    @Override
                    public void call(NetResponse res) {

                        // On success the response is cast and the whole object is converted to
                        // JSON by JsonUtil.toJSONObject. Otherwise onFailed gets the response's
                        // state description.
                        if (res.isSuccess()) {
                            QueryStatisticsDataResponse response = (QueryStatisticsDataResponse) res;
                            JSONObject data = JsonUtil.toJSONObject(response);
                            onCallback.onSuccess(data);
                        } else {
                            onCallback.onFailed(res.getStateDesc());
                        }
                    }
                });
    }
}
