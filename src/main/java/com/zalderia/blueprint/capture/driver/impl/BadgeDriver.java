/*
 * Sets the launcher icon's badge number from the page's count argument. It fails early when there
 * is no context or when BadgeUtil reports that the launcher cannot show badges.
 */
package com.zalderia.blueprint.capture.driver.impl;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.BadgeUtil;

import org.json.JSONObject;

/**
 * 设置桌面图标角标数字
 * <p>
 * args: {count: int, 0 清除角标}
 */
public class BadgeDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "badge";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        if (pageContext == null || pageContext.context() == null) {
            callback.onFailed(null);
            return;
        }
        if (!BadgeUtil.supportsLauncherBadge()) {
            callback.onFailed("不支持角标!");
            return;
        }
        // Missing, non-numeric or negative counts all become 0, which clears the badge; for
        // example, -3 becomes 0.
        int count = Math.max(0, args.optInt("count", 0));
        BadgeUtil.setLauncherBadge(count, pageContext.context().getApplicationContext());
        callback.onSuccess();
    }
}
