package com.zalderia.blueprint.capture.driver.base;

import android.content.Intent;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.util.WithoutProguard;

import org.json.JSONObject;

/**
 * 原生Api。页面以 sign 调用, DriverHolder 按 sign 查找。
 */
@WithoutProguard
public interface IDriver {

    /**
     * 页面调用时使用的名称
     */
    String getSign();

    /**
     * 执行调用。结果通过 callback 返回页面(success / fail / cancel), 每次调用只回答一次。
     *
     * @param pageContext 发起调用的页面
     * @param args        调用参数, 页面未传时为 {}
     */
    void exec(IPageContext pageContext, JSONObject args, DriverCallback callback);

    /**
     * 页面 Activity 收到的结果 (请求码 11000–11100)。
     *
     * @return true 表示结果已被本 Api 处理
     */
    boolean onActivityResult(IPageContext pageContext, int requestCode, int resultCode, Intent data);
}
