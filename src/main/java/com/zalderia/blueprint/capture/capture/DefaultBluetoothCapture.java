/*
 * Matches Bluetooth device names against the wanted list and blocks the calling thread while a
 * broadcast receiver collects discovery results. The caller and the receiver share two things: the
 * found list, locked by synchronizing on it, and a one-shot latch that the receiver releases.
 * Before returning, the caller cancels discovery, unregisters the receiver and returns a copy of
 * the list.
 */
package com.zalderia.blueprint.capture.capture;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Looks for Bluetooth devices by name: the paired ones first, then a discovery run that ends when
 * every name was found, when the adapter finishes discovery, or after DISCOVERY_TIMEOUT_SECONDS.
 */
public class DefaultBluetoothCapture implements IBluetoothCapture {

    /**
     * This is the upper bound on the wait in captureBluetooth. Discovery is cancelled when it
     * passes, so a device not seen by then is left out.
     */
    public static final int DISCOVERY_TIMEOUT_SECONDS = 15;

    @Override
    public List<String> captureBluetooth(Activity activity, final List<String> names) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Both checks throw before any receiver is registered, so there is nothing to undo.
        if (adapter == null) {
            throw new Exception("设备不支持蓝牙");
        }
        if (!adapter.isEnabled()) {
            throw new Exception("蓝牙未开启");
        }

        final List<String> found = new ArrayList<>();
        // Paired devices count as found without scanning. A null set from the adapter is treated
        // as no paired devices.
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                addIfWanted(found, names, device.getName());
            }
        }
        // addIfWanted adds each wanted name at most once, so found reaches names.size() only when
        // every name is present. An empty names list returns an empty list at once, without
        // scanning.
        if (found.size() >= names.size()) {
            return found;
        }

        // The latch is counted down by the last wanted name arriving or by discovery finishing.
        // Further countDown calls on a latch already at zero do nothing.
        final CountDownLatch done = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The name is read from EXTRA_NAME first, with the device's own getName as the
                    // fallback.
                    String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                    if (name == null && device != null) {
                        name = device.getName();
                    }
                    // The receiver adds names while the caller waits on another thread, so the
                    // list is locked here and again when it is copied at the end.
                    synchronized (found) {
                        addIfWanted(found, names, name);
                        if (found.size() >= names.size()) {
                            done.countDown();
                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    done.countDown();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        Context context = activity.getApplicationContext();
        context.registerReceiver(receiver, filter);
        try {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            if (!adapter.startDiscovery()) {
                throw new Exception("蓝牙扫描失败");
            }
            // The result of await is ignored: a timeout and a release both fall through to
            // returning whatever was found.
            done.await(DISCOVERY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } finally {
            // This also runs when startDiscovery fails or the wait is interrupted, so neither the
            // scan nor the receiver outlives the call.
            adapter.cancelDiscovery();
            context.unregisterReceiver(receiver);
        }
        synchronized (found) {
            return new ArrayList<>(found);
        }
    }

    /**
     * A name is added only when it is non-null, wanted and not yet present, which keeps found free
     * of duplicates for both callers.
     */
    private static void addIfWanted(List<String> found, List<String> names, String name) {
        if (name != null && names.contains(name) && !found.contains(name)) {
            found.add(name);
        }
    }
}
