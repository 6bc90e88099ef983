/*
 * Works as an error-resume function: every error becomes an Observable that fails with a
 * MessageException, so the subscriber always gets text it can show.
 */
package com.zalderia.blueprint.capture.operator;

import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.MessageException;

import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

/**
 * 处理链中的任何错误都变成 MessageException: 已是 MessageException 的 (如时长超限) 保留其文字,
 * 其它错误换成 defaultMsg。
 */
public class MapToMessageException implements Func1<Throwable, Observable<JSONObject>> {

    public final String defaultMsg;

    public MapToMessageException(String defaultMsg) {
        this.defaultMsg = defaultMsg;
    }

    @Override
    public Observable<JSONObject> call(Throwable throwable) {
        if (throwable instanceof MessageException) {
            // A MessageException is passed on unchanged and is not reported to the
            // ExceptionHandler.
            return Observable.error(throwable);
        }
        // Any other error is reported here first, because its own details are dropped from what
        // the page sees.
        ExceptionHandler.getInstance().handleException(throwable);
        return Observable.error(new MessageException(defaultMsg));
    }
}
