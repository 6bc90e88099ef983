/*
 * Wraps the device's default proximity sensor and turns its distance readings into far/near
 * transitions, which reach the listener only while enabled. enable() registers with a
 * SensorManager shared by all instances through a static field and reports onStarted. disable()
 * unregisters, resets the state to 0 and reports onStopped. onSensorChanged classifies each
 * reading and calls onFar or onNear only when the class changes.
 */
package com.zalderia.blueprint.capture.util.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ProximityScreen implements IProximityScreen, SensorEventListener, IEnable {
    public IProximityScreen listener;
    /**
     * Set by the first instance's context only, because initSensorManager returns early once it is
     * non-null.
     */
    public static SensorManager sensorManager = null;
    public Sensor proximitySensor;

    public int proximityState; // 1 far,2 near

    public boolean listening = false;

    public ProximityScreen(Context context, IProximityScreen listener) {
        this.listener = listener;
        initSensorManager(context);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @Override
    public synchronized void onFar() {
        if (listener != null && listening)
            listener.onFar();
    }

    @Override
    public synchronized void onNear() {
        if (listener != null && listening)
            listener.onNear();
    }

    @Override
    public void onStopped() {
        if (listener != null)
            listener.onStopped();
    }

    @Override
    public void onStarted() {
        if (listener != null)
            listener.onStarted();
    }

    public synchronized void disable() {
        // Repeat calls do nothing, so onStopped fires once per stop.
        if (listening == false) return;
        listening = false;
        // Back to 0, the unknown state, so the first reading after the next enable is always
        // reported.
        proximityState = 0;
        sensorManager.unregisterListener(this, proximitySensor);
        onStopped();
    }

    public synchronized void enable() {
        if (listening) return;
        listening = true;
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        onStarted();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public final void initSensorManager(Context context) {
        if (ProximityScreen.sensorManager != null)
            return;
        ProximityScreen.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int ps = 0;
        // readings at or above 90% of the maximum range count as far
        if (Float.compare(event.values[0], proximitySensor.getMaximumRange() * 0.9f) >= 0) {
            ps = 1;
        } else {
            ps = 2;
        }
        // Repeated readings in the same class send no further callback.
        if (ps != proximityState) {
            proximityState = ps;
            if (ps == 1) {
                onFar();
            } else if (ps == 2) {
                onNear();
            }
        }
    }
}
