/*
 * Keeps a registry that maps each driver's sign string to one IDriver object, so a caller can look
 * up the driver for a name. getInstance lazily creates a shared holder. The map starts empty, so
 * registerAll (or register) must run before getDriver can find anything. Each driver in the array
 * is a single object that serves every call with its sign, so any state a driver keeps in its
 * fields is shared between calls.
 */
package com.zalderia.blueprint.capture.driver.base;

import android.text.TextUtils;

import com.zalderia.blueprint.capture.driver.impl.AjaxDriver;
import com.zalderia.blueprint.capture.driver.impl.BadgeDriver;
import com.zalderia.blueprint.capture.driver.impl.CallDriver;
import com.zalderia.blueprint.capture.driver.impl.CheckBlueToothDriver;
import com.zalderia.blueprint.capture.driver.impl.ChooseImageDriverV2;
import com.zalderia.blueprint.capture.driver.impl.ChooseReceiverDriver;
import com.zalderia.blueprint.capture.driver.impl.ChooseVideoDriver;
import com.zalderia.blueprint.capture.driver.impl.CloseWindowDriver;
import com.zalderia.blueprint.capture.driver.impl.CreateQRCodeDriver;
import com.zalderia.blueprint.capture.driver.impl.DisplayLocationDriver;
import com.zalderia.blueprint.capture.driver.impl.ExploreFileDriver;
import com.zalderia.blueprint.capture.driver.impl.FileExistDriver;
import com.zalderia.blueprint.capture.driver.impl.GetAltitudeDriver;
import com.zalderia.blueprint.capture.driver.impl.GetAppSettingDriver;
import com.zalderia.blueprint.capture.driver.impl.GetGlobalDataDriver;
import com.zalderia.blueprint.capture.driver.impl.GetLocationDriver;
import com.zalderia.blueprint.capture.driver.impl.GetUserInfoDriver;
import com.zalderia.blueprint.capture.driver.impl.HandWriteDriver;
import com.zalderia.blueprint.capture.driver.impl.LogDriver;
import com.zalderia.blueprint.capture.driver.impl.NFCDriver;
import com.zalderia.blueprint.capture.driver.impl.NavDriver;
import com.zalderia.blueprint.capture.driver.impl.NotifyDriver;
import com.zalderia.blueprint.capture.driver.impl.NotifyEventDriver;
import com.zalderia.blueprint.capture.driver.impl.OpenAudioDriver;
import com.zalderia.blueprint.capture.driver.impl.OpenCardDriver;
import com.zalderia.blueprint.capture.driver.impl.OpenFileDriver;
import com.zalderia.blueprint.capture.driver.impl.OpenVideoDriver;
import com.zalderia.blueprint.capture.driver.impl.PickDateDriver;
import com.zalderia.blueprint.capture.driver.impl.PreviewImageDriver;
import com.zalderia.blueprint.capture.driver.impl.PreviewImageDriver2;
import com.zalderia.blueprint.capture.driver.impl.RecordAudioDriver;
import com.zalderia.blueprint.capture.driver.impl.RecordVideoDriver;
import com.zalderia.blueprint.capture.driver.impl.SaveDataURLDriver;
import com.zalderia.blueprint.capture.driver.impl.ScanQRCodeDriver;
import com.zalderia.blueprint.capture.driver.impl.SelectLocationDriver;
import com.zalderia.blueprint.capture.driver.impl.SendSMSDriver;
import com.zalderia.blueprint.capture.driver.impl.SendWXDriver;
import com.zalderia.blueprint.capture.driver.impl.SetGlobalDataDriver;
import com.zalderia.blueprint.capture.driver.impl.ShareMessageDriver;
import com.zalderia.blueprint.capture.driver.impl.TransferMessageDriver;
import com.zalderia.blueprint.capture.driver.impl.TransferOrderDriver;
import com.zalderia.blueprint.capture.driver.impl.UpdateNativeDriver;
import com.zalderia.blueprint.capture.driver.impl.WifiDeviceInfoDriver;
import com.zalderia.blueprint.printer.H5BluetoothPrinterDriver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 原生Api注册器
 *
 */
public class DriverHolder {
    /**
     * Keyed by the value getSign returns. A second driver with the same sign replaces the first.
     */
    public Map<String, IDriver> driverMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * The method is synchronized, so concurrent first calls still create only one holder.
     */
    public static synchronized DriverHolder getInstance() {
        if (instance == null) {
            instance = new DriverHolder();
        }
        return instance;
    }

    public static DriverHolder instance;

    /**
     * Returns a new list holding the map's values at this moment, so callers can change it without
     * touching the registry. The order follows the HashMap, not the drivers array.
     */
    public List<IDriver> getDriverList() {
        List<IDriver> tempList = new ArrayList<>();
        tempList.addAll(driverMap.values());
        return tempList;
    }

    public IDriver getDriver(String sign) {
        // A null or empty sign returns null without a lookup. An unknown sign also gives null from
        // the map.
        if (TextUtils.isEmpty(sign)) {
            return null;
        }
        return driverMap.get(sign);
    }

    public void registerAll() {
        // Registers in array order, so if two drivers share a sign, the later one in the array
        // wins. Calling this again puts the same objects back and changes nothing.
        for (IDriver driver : drivers) {
            register(driver);
        }
    }

    public boolean register(IDriver driver) {

        // A null driver, or one whose sign is null or empty, is rejected with false. Any other
        // driver returns true, even when it replaces an existing entry.
        if (driver == null || TextUtils.isEmpty(driver.getSign())) {
            return false;
        }


        driverMap.put(driver.getSign(), driver);
        return true;
    }


    /**
     * Built once for each holder, so each driver listed here exists as one object for the life of
     * that holder.
     */
    public IDriver[] drivers = new IDriver[]{
            new CloseWindowDriver(), new GetUserInfoDriver(), new LogDriver(), new NotifyDriver(), new AjaxDriver(),
            new WifiDeviceInfoDriver(), new CheckBlueToothDriver(), new HandWriteDriver(), new NFCDriver(), new OpenVideoDriver(),
            new RecordVideoDriver(), new ChooseVideoDriver(), new PreviewImageDriver(), new PreviewImageDriver2(),
            new ChooseImageDriverV2(), new PickDateDriver(), new RecordAudioDriver(), new OpenAudioDriver(), new ScanQRCodeDriver(),
            new CreateQRCodeDriver(), new SendWXDriver(), new DisplayLocationDriver(), new GetAltitudeDriver(),
            new GetLocationDriver(), new SelectLocationDriver(), new TransferMessageDriver(), new ShareMessageDriver(),
            new TransferOrderDriver(), new ChooseReceiverDriver(), new GetAppSettingDriver(), new FileExistDriver(),
            new CallDriver(), new SendSMSDriver(), new OpenCardDriver(), new ExploreFileDriver(),
            new OpenFileDriver(),
            new GetGlobalDataDriver(), new SetGlobalDataDriver(), new SaveDataURLDriver(),
            new H5BluetoothPrinterDriver(),
            new NotifyEventDriver(), new UpdateNativeDriver(), new BadgeDriver(), new NavDriver()
    };
}
