/*
 * Page driver with the sign bluetoothPrinter that prints text on a paired Bluetooth printer. exec
 * checks the arguments on the calling thread, then runs print in the background through ThreadUtil
 * and turns its result into the callback: null means success, and any other string is the failure
 * message. print checks the adapter and picks the device with findPrinter. It then opens an RFCOMM
 * socket to the serial port service, writes the encoded content in one go and closes the socket on
 * every path.
 */
package com.zalderia.blueprint.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.ThreadUtil;
import com.zalderia.blueprint.util.inter.Consumer;
import com.zalderia.blueprint.util.inter.Producer;

import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 蓝牙打印: 把文本发送到已配对的蓝牙打印机(串口服务 SPP)。
 * <p>
 * args: {address: 打印机 MAC 地址, 或 name: 打印机名称; content: 打印内容; charset: 编码, 默认 GBK}
 */
public class H5BluetoothPrinterDriver extends AbsDriver {

    /**
     * Serial Port Profile, the service Bluetooth receipt printers offer.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    public String getSign() {
        return "bluetoothPrinter";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, final DriverCallback callback) {
        // optString gives an empty string for a missing key, so an absent address, name or content
        // is caught by the isEmpty checks below; charset falls back to GBK only when its key is
        // absent.
        final String address = args.optString("address");
        final String name = args.optString("name");
        final String content = args.optString("content");
        final String charset = args.optString("charset", "GBK");
        // Either one is enough; when both are given, findPrinter tries the address first.
        if (TextUtils.isEmpty(address) && TextUtils.isEmpty(name)) {
            callback.onFailed("缺少打印机信息!");
            return;
        }
        if (TextUtils.isEmpty(content)) {
            callback.onFailed("打印内容为空!");
            return;
        }
        // Connecting blocks, so it runs in the background; the answer comes on the main thread.
        ThreadUtil.execute(new Producer<String>() {
            @Override
            public String produce() {
                return print(address, name, content, charset);
            }
        }, new Consumer<String>() {
            @Override
            public void accept(String error) {
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * @return null when sent, else the message for the page
     */
    public final String print(String address, String name, String content, String charset) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return "设备不支持蓝牙";
        }
        if (!adapter.isEnabled()) {
            return "蓝牙未开启";
        }
        BluetoothDevice device = findPrinter(adapter, address, name);
        if (device == null) {
            return "未找到已配对的打印机";
        }
        BluetoothSocket socket = null;
        try {
            // Discovery is stopped before connecting, since an ongoing scan slows Bluetooth
            // connections.
            adapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            OutputStream out = socket.getOutputStream();
            // An unknown charset name throws here and ends as the generic failure message; e.g.
            // with UTF-8 a Chinese character is sent as 3 bytes instead of GBK's 2.
            out.write(content.getBytes(charset));
            out.flush();
            return null;
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            return "打印失败";
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    ExceptionHandler.getInstance().handle(e);
                }
            }
        }
    }

    /**
     * A paired device with the given address, else the first paired one with the given name.
     */
    public static BluetoothDevice findPrinter(BluetoothAdapter adapter, String address, String name) {
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded == null) {
            return null;
        }
        // Every bonded device is checked by address before any is checked by name, so an address
        // match wins. The address comparison ignores case, while the name comparison does not.
        for (BluetoothDevice device : bonded) {
            if (!TextUtils.isEmpty(address) && address.equalsIgnoreCase(device.getAddress())) {
                return device;
            }
        }
        for (BluetoothDevice device : bonded) {
            if (!TextUtils.isEmpty(name) && name.equals(device.getName())) {
                return device;
            }
        }
        return null;
    }
}
