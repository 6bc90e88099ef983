/*
 * Writes a page-supplied message to the native log through LogUtil at the requested level, and
 * always reports success.
 */
package com.zalderia.blueprint.capture.driver.impl;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.LogUtil;

import org.json.JSONObject;

/**
 * 页面日志写入原生日志
 * <p>
 * args: {message, level = "debug" | "info" | "warn" | "error" (默认 info), tag (默认 BLUEPRINT_H5)};
 * 没有 message 时记录整个 args。
 */
public class LogDriver extends AbsDriver {

    public static final String DEFAULT_TAG = "BLUEPRINT_H5";

    @Override
    public String getSign() {
        return "log";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        String tag = args.optString("tag", DEFAULT_TAG);
        // has() is checked rather than relying on optString's default. A present message key is
        // logged as given; without it, the whole args text, e.g. {"level":"warn"}, is logged
        // instead.
        String message = args.has("message") ? args.optString("message") : args.toString();
        String level = args.optString("level", "info");
        // Levels match ignoring case, so WARN works; any other value, e.g. verbose, falls through
        // to info.
        if ("debug".equalsIgnoreCase(level)) {
            LogUtil.debug(tag, message);
        } else if ("warn".equalsIgnoreCase(level)) {
            LogUtil.warn(tag, message);
        } else if ("error".equalsIgnoreCase(level)) {
            LogUtil.error(tag, message);
        } else {
            LogUtil.info(tag, message);
        }
        callback.onSuccess();
    }
}
