/*
 * Handles "navi" by building a navigation URI from the destination arguments and opening it in an
 * external map app. exec reads the optional "lat", "lon" and "name" into an Args and fails when
 * there are neither both coordinates nor a name. It then reports success and picks the URI builder
 * from the "app" argument. Each builder checks through the PackageManager that some activity can
 * handle the URI, and shows a toast instead of starting it when none can.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;

import org.json.JSONObject;

public class NavDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "navi";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        if (pageContext == null || !(pageContext.context() instanceof Activity)){
            callback.onFailed(null);
            return;
        }

        // Coordinates stay null unless the key is present, so the check below can tell a missing
        // value from zero.
        Double lat = null;
        if (args.has("lat")){
            lat = args.optDouble("lat");
        }
        Double lon = null;
        if (args.has("lon")){
            lon = args.optDouble("lon");
        }
        String name = args.optString("name");
        Args data = new Args(lat,lon,name);
        if ((data.longitude == null || data.latitude == null) && TextUtils.isEmpty(data.name)){
            callback.onFailed("缺少目的地信息");
            return;
        }
        // Success is sent before the app is chosen, so a missing app or an "app" value other than
        // "gaode" or "baidu" still reports success.
        callback.onSuccess();
        String app = args.optString("app","gaode");
        if ("gaode".equals(app)){//高德
            navigateAmap(pageContext,data);
        }else if ("baidu".equals(app)){//百度
            navigateBaidu(pageContext,data);
        }
    }

    /**
     * 高德导航
     */
    public final void navigateAmap(IPageContext pageContext, Args data) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        //其中amapuri为协议头，route为api名，plan/为功能名，括号内为参数。
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        StringBuilder sb = new StringBuilder();
        sb.append("amapuri://route/plan/?");
        sb.append("dev=0");
        //出行方式
        sb.append("&t=0");

        if (data.longitude != null && data.latitude != null) {
            //目的地纬度
            sb.append("&dlat=" + data.latitude);
            //目的地经度
            sb.append("&dlon=" + data.longitude);
        }
        if (!TextUtils.isEmpty(data.name)) {
            //目的地
            sb.append("&dname=" + Uri.encode(data.name));
        }

        intent.setData(Uri.parse(sb.toString()));
        if (pageContext.context().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            pageContext.context().startActivity(intent);
        } else {
            pageContext.toast("请安装应用");
        }


    }

    /**
     * 百度地图导航
     */
    public final void navigateBaidu(IPageContext pageContext, Args data) {
        Intent intent = new Intent();

        StringBuilder sb = new StringBuilder();

        sb.append("baidumap://map/direction?");
        //出行方式
        sb.append("mode=driving");//出行方式
        sb.append("&coord_type=gcj02");//坐标系

        //应用信息
        sb.append("&src=andr.baidu.openAPIdemo");

        //目的地
        sb.append("&destination=");
        // The destination takes one of three forms: name:X|latlng:30.5,114.3 when both are known,
        // latlng:30.5,114.3 with coordinates only, or just the encoded name.
        if (data.longitude != null && data.latitude != null && !TextUtils.isEmpty(data.name)) {
            sb.append("name:" + Uri.encode(data.name) + "|latlng:" + data.latitude + "," + data.longitude);
        } else if (data.longitude != null && data.latitude != null) {
            sb.append("latlng:" + data.latitude + "," + data.longitude);
        } else if (!TextUtils.isEmpty(data.name)) {
            sb.append(Uri.encode(data.name));
        }

        intent.setData(Uri.parse(sb.toString()));
        if (pageContext.context().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            pageContext.context().startActivity(intent);
        } else {
            pageContext.toast("请安装应用");
        }
    }

    /**
     * Plain holder for the destination; null fields mean the value was not supplied.
     */
    public static class Args{
        public Double latitude;
        public Double longitude;
        public String name;

        public Args(Double latitude, Double longitude, String name) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.name = name;
        }
    }
}
