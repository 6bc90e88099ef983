/*
 * Reports the current Wi-Fi connection as a JSON string with ssid, bssid and ipAddress. It first
 * checks for a context and for the ACCESS_WIFI_STATE permission, and throws if either is missing.
 * It returns "{}" when there is no WifiManager or no assigned address.
 */
package com.zalderia.blueprint.capture.capture;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zalderia.blueprint.capture.driver.exception.BpCaptureInvalidParamException;
import com.zalderia.blueprint.capture.driver.exception.BpCaptureSecurityException;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.SystemServiceFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultWifiCapture {
    
    public String getWifiInfo(Context context) throws BpCaptureInvalidParamException, BpCaptureSecurityException{
        if(null == context){
            // A null context is rejected before any system call, as an invalid "context"
            // parameter.
            throw BpCaptureInvalidParamException.newInstance("context");
        }
        // The grant is checked through PackageManager for this package.
        int permissionState = context.getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName());
        boolean isPermission = permissionState == PackageManager.PERMISSION_GRANTED;
        if(!isPermission){
            throw new BpCaptureSecurityException("no wifi permission");
        }

        JSONObject json = new JSONObject();
        WifiManager wifiManager = SystemServiceFactory.getWifiManager();
        // With no WifiManager available, the empty object "{}" is returned rather than an error.
        if (wifiManager == null) {
            return json.toString();
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // An address of 0 is taken as not connected, so "{}" is returned.
        if (wifiInfo == null || wifiInfo.getIpAddress() == 0) {
            return json.toString();
        }
        try {
            String ssid = wifiInfo.getSSID();
            // Android wraps UTF-8 SSIDs in double quotes; for example "\"Office\"" becomes Office,
            // while an unquoted SSID is kept as is.
            if(ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")){
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            json.put("ssid", ssid);
            json.put("bssid", wifiInfo.getBSSID());
            // The address is stored as the raw int from WifiInfo, not as a dotted string.
            json.put("ipAddress", wifiInfo.getIpAddress());
        } catch (JSONException e) {
            // On failure the exception goes to ExceptionHandler, and whatever fields were already
            // put are still returned.
            ExceptionHandler.getInstance().handleException(e);
        }
        return json.toString();
    }
}
