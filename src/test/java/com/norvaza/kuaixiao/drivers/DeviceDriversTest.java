/*
 * Drives each device-facing driver through the harness from DriverTestBase. Robolectric shadows
 * are set up first (wifi connection, bonded Bluetooth device, notification manager, build
 * manufacturer), so the driver sees a known device. Each test then asserts the success payload and
 * at least one failure message. Drivers that open another screen, the NFC reader and the date
 * picker dialog, are started with h.start, so the test can answer that screen before it awaits the
 * Answer. The other drivers go through ok and fails, which call h.call.
 */
package com.norvaza.kuaixiao.drivers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.norvaza.kuaixiao.AppHarness.Answer;
import com.zalderia.blueprint.capture.activity.NFCActivity;
import com.zalderia.blueprint.capture.capture.DefaultDateCapture;
import com.zalderia.blueprint.uibase.datepicker.DatePickerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Drivers of the device: wifi, bluetooth, NFC, dialer, SMS, notifications, badge, date picker. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDriversTest extends DriverTestBase {

    @Test
    public void wifiDeviceInfo() throws Exception {
        // ShadowWifiInfo.newInstance gives a WifiInfo tied to no connection. Its fields are set
        // here and then handed to the WifiManager shadow, so the driver reads them back through
        // getConnectionInfo.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        JSONObject wifi = ok("wifiDeviceInfo", "{}");
        assertEquals("Office", wifi.getString("ssid"));
        assertEquals("00:11:22:33:44:55", wifi.getString("bssid"));
        assertEquals(0x1401a8c0, wifi.getInt("ipAddress"));

        // A build without ACCESS_WIFI_STATE.
        PackageInfo pkg = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // indexOf finds the permission's slot in the manifest's requested permissions, and the
        // slot is overwritten so the array keeps its length. If the manifest did not request the
        // permission, indexOf would give -1 and this write would throw.
        pkg.requestedPermissions[Arrays.asList(pkg.requestedPermissions).indexOf(Manifest.permission.ACCESS_WIFI_STATE)] = "-";
        fails("wifiDeviceInfo", "{}", "获取wifi信息失败");
    }

    /** A Bluetooth adapter that is on, paired with printer P1. */
    private void pairPrinter() {
        // Granting BLUETOOTH to the application shadow makes permission checks made by the driver
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The address is the one bluetoothPrinter looks up, and the name P1 is the one
        // checkBlueTooth matches.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("P1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    @Test
    public void checkBlueTooth() throws Exception {
        pairPrinter();
        // The request carries P1 and an empty name, but the answer lists P1 alone, so the empty
        // name is not reported.
        JSONObject found = ok("checkBlueTooth", "{\"names\":[\"P1\",\"\"]}");
        assertEquals("[\"P1\"]", found.getJSONArray("names").toString());
        // localName echoes the default adapter's own name, whatever the shadow gives.
        assertEquals(BluetoothAdapter.getDefaultAdapter().getName(), found.getString("localName"));
        // An empty names array is answered as a failure, not as an empty list.
        fails("checkBlueTooth", "{\"names\":[]}", "参数为空！");
    }

    @Test
    public void bluetoothPrinter() throws Exception {
        pairPrinter();
        // Printing by address to the bonded printer succeeds. The payload is not needed, so only
        // the status is compared.
        assertEquals("success", h.call("bluetoothPrinter", "{\"address\":\"00:11:22:33:44:55\",\"content\":\"合计 12.00\"}").status);
        // P2 is not among the bonded devices, so a lookup by name fails with the not-found
        // message.
        fails("bluetoothPrinter", "{\"name\":\"P2\",\"content\":\"x\"}", "未找到已配对的打印机");
    }

    @Test
    public void checkNFC() throws Exception {
        // h.start returns at once with a holder that the driver fills later. The NFC screen must
        // be answered before await, or await runs out its 20 s and fails.
        Answer[] read = h.start("checkNFC", null);
        IntentForResult screen = shadowOf(h.activity).getNextStartedActivityForResult();
        assertEquals(NFCActivity.class.getName(), screen.intent.getComponent().getClassName());
        // The reply intent carries nfcid and nfcdata extras, and the answer is expected to hold
        // exactly these two values.
        shadowOf(h.activity).receiveResult(screen.intent, Activity.RESULT_OK,
                new Intent().putExtra("nfcid", "04A1B2").putExtra("nfcdata", "hello"));
        assertEquals("{\"nfcid\":\"04A1B2\",\"nfcdata\":\"hello\"}", ok(await(read)).toString());

        Answer[] cancelled = h.start("checkNFC", null);
        screen = shadowOf(h.activity).getNextStartedActivityForResult();
        // A cancelled result with no data intent is answered with fail.
        shadowOf(h.activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("fail", await(cancelled).status);
    }

    @Test
    public void callAndSendSMS() throws Exception {
        // The driver starts a dial intent, which getNextStartedActivity on the application shadow
        // then takes off the queue.
        ok("call", "{\"phoneNumber\":\"10086\"}");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        fails("call", "{}", "号码为空！");

        // Several numbers joined by ';' go into one smsto: URI rather than one intent each.
        ok("sendSMS", "{\"phoneNumber\":\"10086;10010\",\"content\":\"到了\"}");
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Uri.decode makes the comparison hold whether or not the driver percent-encodes the
        // separator or other characters in the data string.
        assertEquals("smsto:10086;10010", Uri.decode(sms.getDataString()));
        // The message text goes in the sms_body extra, which messaging apps read to prefill the
        // text.
        assertEquals("到了", sms.getStringExtra("sms_body"));
        fails("sendSMS", "{\"content\":\"到了\"}", "号码为空！");
    }

    @Test
    public void notifyShowsNotification() throws Exception {
        // The answer's id is the notification id, and it is used to fetch the posted notification
        // from the NotificationManager shadow.
        int id = ok("notify", "{\"title\":\"新订单\",\"content\":\"3 件\"}").getInt("id");
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        assertEquals("新订单", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 件", n.extras.getString(Notification.EXTRA_TEXT));
        // An empty title with no content fails with the parameter message.
        fails("notify", "{\"title\":\"\"}", "参数为空！");
    }

    @Test
    public void badge() throws Exception {
        // With Robolectric's default manufacturer the driver reports no badge support. After the
        // manufacturer is set to samsung, it sends a badge broadcast.
        fails("badge", "{\"count\":3}", "不支持角标!");
        ShadowBuild.setManufacturer("samsung");
        ok("badge", "{\"count\":3}");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, so broadcasts sent earlier during launch do not
        // affect the test.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
    }

    @Test
    public void pickDate() throws Exception {
        Calendar day = Calendar.getInstance();
        // clear() resets every field, so after set() the time of day is zero and no milliseconds
        // from getInstance remain.
        day.clear();
        day.set(2021, Calendar.MARCH, 14);
        // The date argument is epoch milliseconds, and it preselects that day in the picker.
        Answer[] picked = h.start("pickDate", new JSONObject().put("date", day.getTimeInMillis()));
        // Pressing the positive button of the newest dialog confirms the preselected day.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The picker keeps no seconds: the day picked, to the minute.
        assertEquals(day.getTimeInMillis() / 60000, ok(await(picked)).getLong("date") / 60000);

        // The picker opens even without a date argument, and pressing the negative button answers
        // fail.
        Answer[] cancelled = h.start("pickDate", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("fail", await(cancelled).status);

        // Each picker keeps its own wheels: a year picker beside a day picker still gives the year.
        DatePickerView years = new DatePickerView(app), days = new DatePickerView(app);
        years.setType(1);
        days.setType(DefaultDateCapture.TYPE_DATE);
        // Start, end and selection are all the same instant, so the selection can only fall in
        // that year.
        years.setRange(day.getTimeInMillis(), day.getTimeInMillis(), day.getTimeInMillis());
        // Only the year, month and day change here. The time fields stay zero from clear(), so
        // this is the first instant of the same year, where the year picker's interval is expected
        // to start.
        day.set(2021, Calendar.JANUARY, 1);
        assertEquals(day.getTimeInMillis(), years.getBpInterval().startTime);
    }
}
