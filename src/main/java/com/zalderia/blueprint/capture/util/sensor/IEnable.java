package com.zalderia.blueprint.capture.util.sensor;

/**
 * 标记可开关的传感器组件。没有公共方法: 实现类各自提供开关方法 (ProximityScreen 的 enable/disable,
 * VoiceSensorUtil 的 setSensorEnabled)。
 */
public interface IEnable {
}
