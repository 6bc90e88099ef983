package com.zalderia.blueprint.capture.capture;

import android.app.Activity;

import com.zalderia.blueprint.capture.model.BpLocation;
import com.zalderia.blueprint.util.WithoutProguard;

import org.json.JSONObject;

/**
 * 位置信息导入
 */
@WithoutProguard
public interface ILocationCapture {

    /**
     * 获得位置信息(由宿主提供)
     *@return BpLocation model
     **/
    BpLocation getLocation(Activity context);


    /**
     * 位置选择(由宿主提供)
     */
    void selectLocation(Activity context, int requestCode, JSONObject locationInfo);


    /**
     * 位置展示
     *
     * @param latitude
     * @param longitude
     */
    void displayLocation(Activity context, double latitude, double longitude);


    /**
     * 获得海拔(由宿主提供)
     */
    BpLocation getAltitude();

    /**
     * 地理位置解析
     *
     * @param latitude
     * @param longitude
     */
    BpLocation decodeLocation(Activity context, double latitude, double longitude);
}
