/*
 * Sets the status bar color of the page's activity from a color string. The string is parsed on
 * the calling thread, the window is changed on the UI thread, and success is reported only after
 * the color is applied.
 */
package com.zalderia.blueprint.framework.driver;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.WindowManager;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;

import org.json.JSONObject;

/**
 * 设置状态栏颜色
 * <p>
 * args: {color: "#RRGGBB" 或 "#AARRGGBB"}
 */
public class StatusBarColorDriver extends AbsDriver {
    @Override
    public String getSign() {
        return "statusBarColor";
    }

    @Override
    public void exec(IPageContext con, JSONObject data, final DriverCallback onCallback) {
        if (con == null || !(con.context() instanceof Activity)) {
            onCallback.onFailed(null);
            return;
        }
        // Window.setStatusBarColor exists only from API 21 (Lollipop).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            onCallback.onFailed("系统版本不支持!");
            return;
        }
        final int color;
        try {
            color = Color.parseColor(data.optString("color"));
        } catch (IllegalArgumentException e) {
            onCallback.onFailed("颜色格式错误!");
            return;
        }
        final Activity activity = (Activity) con.context();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without this flag the window does not draw the status bar background, so the
                // color would not show.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(color);
                onCallback.onSuccess();
            }
        });
    }
}
