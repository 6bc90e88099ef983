/*
 * Shows the host's date and time picker for the page and returns the chosen moment in
 * milliseconds. Defaults come from the initial date and are set before Capture.captureDate is
 * called. The anonymous Callback's answered flag turns the picker's callbacks into one reply: a
 * choice, a cancel when the picker closes without one, or a failure.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.inter.Callback;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * 日期选择
 * <p>
 * args: {type: 显示的滚轮 (1 年, 2 月, 4 日, 8 时, 16 分, 可相加; 默认 7 = 年月日),
 * date: 初始时间(毫秒, 默认当前), minDate / maxDate: 可选范围(毫秒, 默认前后 100 年)};
 * 返回 {date: 选定时间(毫秒)}, 取消时 cancel。
 */
public class PickDateDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "pickDate";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, final DriverCallback callback) {
        if (pageContext == null || !(pageContext.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }
        long date = args.optLong("date", System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        // The default range centres on the initial date, not on now. A date in year Y gives a
        // minDate in Y-100; adding 200 to the same calendar then gives a maxDate in Y+100.
        calendar.add(Calendar.YEAR, -100);
        long minDate = args.optLong("minDate", calendar.getTimeInMillis());
        calendar.add(Calendar.YEAR, 200);
        long maxDate = args.optLong("maxDate", calendar.getTimeInMillis());
        // type is a sum of wheel flags; for example, 24 shows only hours and minutes.
        int type = args.optInt("type", 7);

        Capture.captureDate((Activity) pageContext.context(), type, minDate, maxDate, date, new Callback<Long>() {
            public boolean answered = false;

            @Override
            public void onSuccess(Long time) {
                // Marking the reply first means a later onComplete sends no cancel.
                answered = true;
                JSONObject result = new JSONObject();
                JsonUtil.put(result, "date", time);
                callback.onSuccess(result);
            }

            @Override
            public void onComplete() {
                // Closed without a choice.
                if (!answered) {
                    answered = true;
                    callback.onCanceled();
                }
            }

            @Override
            public void onError(Throwable error) {
                // An error that arrives after a choice or a cancel is ignored.
                if (!answered) {
                    answered = true;
                    callback.onFailed(error == null ? null : error.getMessage());
                }
            }
        });
    }
}
