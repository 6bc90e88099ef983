package com.zalderia.blueprint.capture.capture;

import android.app.Activity;

import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;

/**
 * 蓝牙设备查找
 */
@WithoutProguard
public interface IBluetoothCapture {

    /**
     * 查找名称在 names 中的蓝牙设备(阻塞, 不要在主线程调用)
     *
     * @return 找到的设备名称
     */
    List<String> captureBluetooth(Activity activity, List<String> names) throws Exception;
}
