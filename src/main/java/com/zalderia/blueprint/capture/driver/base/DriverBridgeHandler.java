package com.zalderia.blueprint.capture.driver.base;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.webview.BridgeHandler;
import com.zalderia.blueprint.webview.BridgeUtil;
import com.zalderia.blueprint.webview.CallBackFunction;
import com.zalderia.blueprint.webview.Message;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 页面调用原生Api的入口: 按 sign 找到 driver 并执行, 并把页面收到的 Activity 结果交给发起的 driver。
 */
public class DriverBridgeHandler implements BridgeHandler {

    public IPageContext pageContext;

    /**
     * Drivers called from this page, the latest first. Activity results are offered to them
     * before any other driver, so the driver that started an activity gets its result even when
     * another driver claims the same request code.
     */
    public final LinkedList<IDriver> calledDrivers = new LinkedList<>();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DriverBridgeHandler(IPageContext pageContext) {
        this.pageContext = pageContext;
    }

    /**
     * message.data is {sign, args, host}. Absent args are passed as {}. An unregistered sign is
     * answered with the bridge's "not register handler!" error.
     */
    @Override
    public void handler(Message message, final CallBackFunction function) {
        JSONObject data = message == null ? null : message.getData();
        String sign = data == null ? null : data.getString("sign");
        final IDriver driver = DriverHolder.getInstance().getDriver(sign);
        if (driver == null) {
            LogUtil.info("BLUEPRINT_JS", "no driver for sign: " + sign);
            function.onCallBack(BridgeUtil.error(1, "not register handler!"), "fail");
            return;
        }

        final org.json.JSONObject args;
        try {
            JSONObject argsObject = data.getJSONObject("args");
            args = argsObject == null ? new org.json.JSONObject() : new org.json.JSONObject(argsObject.toJSONString());
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            function.onCallBack(BridgeUtil.error(2, "failed"), "fail");
            return;
        }

        synchronized (calledDrivers) {
            calledDrivers.remove(driver);
            calledDrivers.addFirst(driver);
        }

        // Drivers show dialogs and start activities, so they run on the main thread; the bridge
        // may call from the WebView's own threads.
        Runnable call = new Runnable() {
            @Override
            public void run() {
                try {
                    driver.exec(pageContext, args, new DriverCallback(function));
                } catch (Exception e) {
                    ExceptionHandler.getInstance().handle(e);
                    function.onCallBack(BridgeUtil.error(2, "failed"), "fail");
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            mainHandler.post(call);
        }
    }

    /**
     * Results of request codes 11000–11100 go to the drivers: first those called from this page,
     * the latest first, then the other registered ones. The first driver that claims the result
     * ends the search.
     */
    public void onActivityResult(IPageContext pageContext, int requestCode, int resultCode, Intent data) {
        if (requestCode < 11000 || requestCode > 11100) {
            return;
        }
        List<IDriver> order;
        synchronized (calledDrivers) {
            order = new ArrayList<>(calledDrivers);
        }
        for (IDriver driver : DriverHolder.getInstance().getDriverList()) {
            if (!order.contains(driver)) {
                order.add(driver);
            }
        }
        for (IDriver driver : order) {
            try {
                if (driver.onActivityResult(pageContext, requestCode, resultCode, data)) {
                    return;
                }
            } catch (Exception e) {
                ExceptionHandler.getInstance().handle(e);
            }
        }
    }
}
