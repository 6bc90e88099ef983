/*
 * Runs page HTTP requests natively. exec builds an AjaxDriverCache from the args; a worker thread
 * then replays the user's queued requests, sends the new one through send, and answers through the
 * callback. When no response comes and caching is on, save stores the request in the user's
 * database and marks the user as pending. replay drains one user's queue in stored order, and
 * replayAll, triggered by a connected event on RxBus, drains every pending user. Every access to
 * pendingUsers is made under its own lock.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.text.TextUtils;

import com.zalderia.blueprint.ConnectionChangeAction;
import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.db.AjaxDriverCacheDB;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.syncmanager.AjaxDriverCache;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.IoUtils;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.RxBus;
import com.zalderia.blueprint.util.ThreadUtil;
import com.zalderia.blueprint.util.inter.Consumer;
import com.zalderia.blueprint.util.inter.Producer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 由原生发送 HTTP 请求
 * <p>
 * args: {url, method (默认 GET), headers: {名: 值}, data: 请求体 (对象或数组按 JSON 发送), timeout: 毫秒 (默认 30000),
 * cache: 为 true 时, 无法连接服务器的请求保存下来, 网络恢复后(或下次调用时)按顺序重发}。
 * <p>
 * 返回 {status, data: 响应文本, headers: {名: 值}}; 请求被保存时返回 {cached: true}; 连接失败时 fail。
 */
public class AjaxDriver extends AbsDriver {

    /**
     * Milliseconds, used for both the connect and read timeouts when args give none, and for every
     * replayed request.
     */
    public static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Users whose queue may hold requests, replayed when the network comes back.
     */
    public final Set<String> pendingUsers = new HashSet<>();

    /**
     * Subscribes to every RxBus event, observed on the IO scheduler so replays run off the posting
     * thread. Only a ConnectionChangeAction that reports connected triggers replayAll.
     */
    public AjaxDriver() {
        RxBus.getInstance().toObservable().observeOn(Schedulers.io()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof ConnectionChangeAction && ((ConnectionChangeAction) o).isConnected()) {
                    replayAll();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // In RxJava an onError ends the subscription, so connectivity events after an
                // error reach no replay.
                ExceptionHandler.getInstance().handle(throwable);
            }
        });
    }

    @Override
    public String getSign() {
        return "ajax";
    }

    @Override
    public void exec(final IPageContext pageContext, final JSONObject args, final DriverCallback callback) {
        final String url = args.optString("url");
        if (TextUtils.isEmpty(url)) {
            callback.onFailed("url为空！");
            return;
        }
        final AjaxDriverCache request = new AjaxDriverCache();
        request.setUrl(url);
        // The method is upper-cased with a fixed locale, so "post" becomes POST on any device
        // locale, as HttpURLConnection accepts only upper-case method names.
        request.setMethod(args.optString("method", "GET").toUpperCase(Locale.US));
        // The app id is stored with the request so that a queued copy keeps it; a page without an
        // app id leaves it unset.
        if (pageContext != null && pageContext.getAppIdObj() != null) {
            request.setAppId(pageContext.getAppIdObj().getAppIdWithDomainServer());
        }
        JSONObject headers = args.optJSONObject("headers");
        Object data = args.opt("data");
        // JSON null counts as no body. Any other value is sent as its toString text, e.g. {"a":1}
        // for an object, and a string is sent as it is.
        if (data != null && data != JSONObject.NULL) {
            request.setData(data.toString());
            // Content-Type is added only for non-string bodies and only when the page set none.
            // The name is matched ignoring case, so a page's own "content-type" is kept.
            if (!(data instanceof String) && (headers == null || !hasHeader(headers, "Content-Type"))) {
                try {
                    // The headers are parsed into a new object before the put, so the page's args
                    // object stays unchanged.
                    headers = headers == null ? new JSONObject() : new JSONObject(headers.toString());
                    headers.put("Content-Type", "application/json;charset=UTF-8");
                } catch (JSONException e) {
                    ExceptionHandler.getInstance().handle(e);
                }
            }
        }
        // The headers are stored as JSON text; send parses them back when the request goes out or
        // is replayed.
        request.setHeaders(headers == null ? null : headers.toString());
        final int timeout = args.optInt("timeout", DEFAULT_TIMEOUT);
        final boolean cache = args.optBoolean("cache", false);
        // Requests are queued and replayed per user. With no user id, neither happens.
        final String userId = pageContext == null ? null : pageContext.getUserUniId();

        ThreadUtil.execute(new Producer<Object>() {
            @Override
            public Object produce() {
                // Older queued requests go out before this one, which keeps the user's requests in
                // order; replay leaves the remaining requests queued at the first one that still
                // fails.
                if (!TextUtils.isEmpty(userId)) {
                    replay(userId);
                }
                try {
                    return send(request, timeout);
                } catch (IOException e) {
                    ExceptionHandler.getInstance().handle(e);
                    // The request is reported as cached only when caching was asked for, a user is
                    // known and the database write succeeded; otherwise the page gets the failure
                    // message.
                    if (cache && !TextUtils.isEmpty(userId) && save(userId, request)) {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("cached", true);
                        } catch (JSONException jsonException) {
                            ExceptionHandler.getInstance().handle(jsonException);
                        }
                        return result;
                    }
                    return "请求失败！";
                }
            }
        }, new Consumer<Object>() {
            @Override
            public void accept(Object result) {
                // The type of the produced value picks the answer: a JSONObject means success, a
                // String is the failure message.
                if (result instanceof JSONObject) {
                    callback.onSuccess((JSONObject) result);
                } else {
                    callback.onFailed((String) result);
                }
            }
        });
    }

    /**
     * Sends the request and reads the whole response; any HTTP status is a response.
     *
     * @throws IOException when no response came (no connection, timeout…)
     */
    public static JSONObject send(AjaxDriverCache request, int timeout) throws IOException {
        // A malformed url throws MalformedURLException, which is an IOException, so it takes the
        // same failure path as a lost connection.
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            connection.setConnectTimeout(timeout);
            // Each phase gets the full timeout, so with 30000 a slow server can hold the call for
            // a connect wait plus a read wait.
            connection.setReadTimeout(timeout);
            if (!TextUtils.isEmpty(request.getHeaders())) {
                JSONObject headers = new JSONObject(request.getHeaders());
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    connection.setRequestProperty(key, headers.optString(key));
                }
            }
            // A body is written for any method except GET, and for GET the stored data is dropped.
            // setDoOutput has to come before getOutputStream.
            if (request.getData() != null && !"GET".equals(request.getMethod())) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(request.getData().getBytes("UTF-8"));
                } finally {
                    IoUtils.closeQuietly(out);
                }
            }
            int status = connection.getResponseCode();
            // Responses with status 400 and above carry their body on the error stream, which may
            // be null and then gives an empty data string.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : IoUtils.readString(in);
            // A null from readString is treated like no response, so the request fails or is
            // queued.
            if (body == null) {
                throw new IOException("response not read");
            }

            JSONObject result = new JSONObject();
            result.put("status", status);
            result.put("data", body);
            JSONObject responseHeaders = new JSONObject();
            // HttpURLConnection lists the status line under a null key, which is skipped. Repeated
            // headers are joined with commas, e.g. two values a=1 and b=2 become "a=1,b=2".
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && header.getValue() != null && !header.getValue().isEmpty()) {
                    responseHeaders.put(header.getKey(), TextUtils.join(",", header.getValue()));
                }
            }
            result.put("headers", responseHeaders);
            return result;
        } catch (JSONException e) {
            // JSON errors, from the stored headers text or from building the result, become
            // IOException, so callers see one failure type.
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Header names are compared ignoring case. An empty headers object gives false.
     */
    public static boolean hasHeader(JSONObject headers, String name) {
        Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
            if (name.equalsIgnoreCase(keys.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stamps the creation time, which sets the replay order, and writes to the user's own
     * database. On success the user is marked pending for the next connected event. Any exception
     * counts as not saved, and exec then reports the failure.
     */
    public final boolean save(String userId, AjaxDriverCache request) {
        try {
            request.setCreateTime(System.currentTimeMillis());
            boolean saved = cacheDB(userId).saveCache(request);
            if (saved) {
                synchronized (pendingUsers) {
                    pendingUsers.add(userId);
                }
                LogUtil.info("BLUEPRINT_JS", "ajax cached: " + request.getMethod() + " " + request.getUrl());
            }
            return saved;
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            return false;
        }
    }

    /**
     * Sends the user's queued requests in order; stops at the first that still gets no response.
     */
    public final synchronized void replay(String userId) {
        // The method is synchronized on the driver, so a replay from exec and one from a connected
        // event cannot send the same queue at once. A request is deleted only after it got a
        // response.
        try {
            AjaxDriverCacheDB db = cacheDB(userId);
            for (AjaxDriverCache request : db.loadAllCaches()) {
                try {
                    send(request, DEFAULT_TIMEOUT);
                } catch (IOException e) {
                    // Stopping here keeps the later requests behind the failed one and leaves the
                    // user pending.
                    return;
                }
                db.deleteById(request.getId());
            }
            // This is reached only when the whole queue was sent, including when it was empty, so
            // the user is dropped from the pending set.
            synchronized (pendingUsers) {
                pendingUsers.remove(userId);
            }
        } catch (Exception e) {
            // A database error leaves the user pending.
            ExceptionHandler.getInstance().handle(e);
        }
    }

    public final void replayAll() {
        Set<String> users;
        synchronized (pendingUsers) {
            // The copy is taken under the lock, so replay can remove users from the set while this
            // loop runs.
            users = new HashSet<>(pendingUsers);
        }
        for (String userId : users) {
            replay(userId);
        }
    }

    /**
     * Opens a database wrapper for the user's database on every call; nothing is kept between
     * calls.
     */
    public static AjaxDriverCacheDB cacheDB(String userId) {
        return new AjaxDriverCacheDB(DBController.getInstance().getUserDatabase(userId));
    }
}
