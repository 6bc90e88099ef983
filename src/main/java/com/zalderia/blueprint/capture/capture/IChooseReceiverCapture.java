package com.zalderia.blueprint.capture.capture;

import android.app.Activity;

import com.zalderia.blueprint.host.model.BpUser;
import com.zalderia.blueprint.util.WithoutProguard;
import com.zalderia.blueprint.util.inter.Callback;

import org.json.JSONObject;

import java.util.List;

/**
 * 选择接收人(由宿主提供)
 */
@WithoutProguard
public interface IChooseReceiverCapture {

    /**
     * 选择完成时 callback.onSuccess(选中的用户); 放弃选择时只调用 callback.onComplete()。
     *
     * @param options 页面传入的参数
     */
    void chooseReceiver(Activity activity, JSONObject options, Callback<List<BpUser>> callback);
}
