package com.zalderia.blueprint.capture.util.sensor;

/**
 * 距离传感器状态回调
 */
public interface IProximityScreen {

    /**
     * 物体离开(远离屏幕)
     */
    void onFar();

    /**
     * 物体靠近(贴近屏幕)
     */
    void onNear();

    /**
     * 停止监听
     */
    void onStopped();

    /**
     * 开始监听
     */
    void onStarted();
}
