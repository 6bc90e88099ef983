/*
 * Exposes the device capture features (QR, location, Bluetooth, Wi-Fi, handwriting, image, video,
 * audio, file, messaging, receiver choice) to callers as static entry points. Some implementations
 * are installed by the host through setters and stay null until then. The others are default
 * instances created when the class loads. Most entry points first call assertSupported on the
 * implementation, then validateString on requestId, then delegate. Screen-launching calls pass a
 * fixed request code, so their results return through the activity result. Others return a value
 * directly or through a Callback.
 */
package com.zalderia.blueprint.capture.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.zalderia.blueprint.capture.driver.exception.BpCaptureException;
import com.zalderia.blueprint.capture.driver.exception.BpCaptureInvalidParamException;
import com.zalderia.blueprint.capture.driver.exception.BpCaptureSecurityException;
import com.zalderia.blueprint.capture.model.BpLocation;
import com.zalderia.blueprint.host.HostNotSupportException;
import com.zalderia.blueprint.host.model.BpUser;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.inter.Callback;
import com.google.zxing.WriterException;

import java.util.List;

import org.json.JSONObject;

public class Capture {

    /**
     * Host-supplied implementations stay null until their setter runs; any entry point that
     * reaches assertSupported on a null one throws HostNotSupportException instead of delegating.
     */
    public static IQrcodeCapture qrcodeCapture;
    public static ILocationCapture locationCapture;
    public static IOpenCardCapture openCardCapture;
    public static IShareMessageCapture shareMessageCapture;
    public static ITransferMessage transferMessage;
    public static IChooseReceiverCapture chooseReceiverCapture;
    /**
     * Built-in implementations exist from class load, so they are non-null by default; the fields
     * are public and non-final, so callers may still replace them.
     */
    public static IBluetoothCapture bluetoothCapture = new DefaultBluetoothCapture();
    public static DefaultWifiCapture wifiCapture = new DefaultWifiCapture();
    public static DefaultHandWriteCapture handWriteCapture = new DefaultHandWriteCapture();
    public static DefaultImageCapture imageCapture = new DefaultImageCapture();
    public static DefaultVideoCapture videoCapture = new DefaultVideoCapture();
    public static DefaultAudioCapture audioCapture = new DefaultAudioCapture();
    public static DefaultFileCapture fileCapture = new DefaultFileCapture();
    public static ITransferOrderCapture transferOrderCapture;
    public static ISendWXCapture sendWXCapture;

    /**
     * Each setter replaces the implementation for all later calls; passing null makes the matching
     * entry points unsupported again.
     */
    public static void setQrcodeCapture(IQrcodeCapture capture) {
        qrcodeCapture = capture;
    }

    public static void setLocationCapture(ILocationCapture capture) {
        locationCapture = capture;
    }

    public static void setSendWXCapture(ISendWXCapture capture) {
        sendWXCapture = capture;
    }

    public static void setOpenCardCapture(IOpenCardCapture capture) {
        openCardCapture = capture;
    }

    public static void setShareMessageCapture(IShareMessageCapture shareMessageCapture) {
        Capture.shareMessageCapture = shareMessageCapture;
    }

    public static void setTransferMessage(ITransferMessage transferMessage) {
        Capture.transferMessage = transferMessage;
    }

    public static void setTransferOrderCapture(ITransferOrderCapture transferOrderCapture) {
        Capture.transferOrderCapture = transferOrderCapture;
    }

    public static void setChooseReceiverCapture(IChooseReceiverCapture chooseReceiverCapture) {
        Capture.chooseReceiverCapture = chooseReceiverCapture;
    }

    /**
     * 用于解析二维码
     *
     * @param activity
     * @param requestId
     * @throws HostNotSupportException
     */
    public static void scanQrCode(Activity activity, String requestId) throws HostNotSupportException {
        // Support is checked before requestId, so an unset scanner fails with
        // HostNotSupportException whatever the id is.
        assertSupported(qrcodeCapture);
        validateString(requestId);
        try {
            // Only the fixed request code is forwarded; requestId itself does not reach the
            // scanner.
            qrcodeCapture.scanQRCode(activity, 11003);
        } catch (Exception e) {
            // cleanup does nothing at present; the same exception object is rethrown, and Java's
            // precise rethrow keeps the method's narrower throws clause valid.
            cleanup();
            throw e;
        }
    }

    public static Bitmap createQrCode(String content) throws HostNotSupportException, WriterException {
        assertSupported(qrcodeCapture);
        // Unlike scanning, no requestId is needed and the Bitmap comes back directly; a
        // WriterException from encoding passes through to the caller.
        return qrcodeCapture.createQRCode(content);
    }

    /**
     * 选择位置
     *
     * @param activity
     * @param requestId
     * @param locationInfo
     * @throws HostNotSupportException
     */
    public static void selectLocation(Activity activity, String requestId, JSONObject locationInfo) throws HostNotSupportException {
        assertSupported(locationCapture);
        validateString(requestId);
        try {
            // locationInfo is forwarded as given, with a fixed request code in place of requestId.
            locationCapture.selectLocation(activity, 11005, locationInfo);
        } catch (Exception e) {
            cleanup();
            throw e;
        }
    }

    public static void displayLocation(Activity activity, String requestId, double latitude, double longitude) throws HostNotSupportException {
        assertSupported(locationCapture);
        validateString(requestId);
        try {
            // No request code is passed here; requestId is validated but not used by the display
            // call.
            locationCapture.displayLocation(activity, latitude, longitude);
        } catch (Exception e) {
            cleanup();
            throw e;
        }
    }

    public static BpLocation getAltitude() throws HostNotSupportException {
        assertSupported(locationCapture);
        // Altitude is read without an Activity, unlike getLocation and decodeLocation.
        return locationCapture.getAltitude();
    }

    public static BpLocation getLocation(Activity activity)
            throws HostNotSupportException {
        assertSupported(locationCapture);

        BpLocation bpLocation = locationCapture.getLocation(activity);
        // The location is concatenated into the log line, so a null result logs as "null" and is
        // still returned.
        LogUtil.info("BLUEPRINT", "capture---getlocation---" + bpLocation);
        return bpLocation;
    }

    public static BpLocation decodeLocation(Activity activity, double latitude, double longitude)
            throws HostNotSupportException {
        assertSupported(locationCapture);
        return locationCapture.decodeLocation(activity, latitude, longitude);
    }

    /**
     * There is no try block or cleanup here; exceptions from openCard reach the caller directly.
     */
    public static void openCard(Context context, String card) throws HostNotSupportException {
        assertSupported(openCardCapture);
        openCardCapture.openCard(context, card);
    }
    
    /**
     * 打开蓝牙并返回相应数据(单个类型)
     * @param names
     * @return
     * @throws Exception
     */
    public static List<String> captureBluetooth(final Activity activity, final List<String> names) throws Exception {
        // bluetoothCapture starts as a default instance, so this check fails only if the field was
        // set to null.
        assertSupported(bluetoothCapture);
        try {
            // names goes straight to the driver and its list is returned as received.
            return bluetoothCapture.captureBluetooth(activity, names);
        } catch (Exception e) {
            cleanup();
            throw e;
        }
    }
    
    /**
     * 打开WiFi网络并返回相应数据
     * @param context
     * @return
     * @throws BpCaptureInvalidParamException, BpCaptureSecurityException, HostNotSupportException
     */
    public static String captureWifi(Activity context) throws BpCaptureInvalidParamException, BpCaptureSecurityException, HostNotSupportException{
    	assertSupported(wifiCapture);
    	try {
            // getWifiInfo throws BpCaptureInvalidParamException for a null context and
            // BpCaptureSecurityException without ACCESS_WIFI_STATE; both are rethrown after
            // cleanup.
            return wifiCapture.getWifiInfo(context);
        } catch (Exception e) {
            cleanup();
            throw e;
        }
    }
    
    /**
     * 启动手写
     * @param activity
     * @param requestId
     * @param watermarkMode
     * @param watermarkContent
     * @param maxStars
     * @throws HostNotSupportException
     */
    public static void captureHandWrite(Activity activity, String requestId, String watermarkMode, String watermarkContent, int maxStars)throws HostNotSupportException{
    	assertSupported(handWriteCapture);
    	validateString(requestId);
        try {
			// The watermark arguments and maxStars are forwarded unchanged with a fixed request
			// code.
			handWriteCapture.startHandWrite(activity, 11011, watermarkMode, watermarkContent, maxStars);
        } catch (Exception e) {
            cleanup();
            throw e;
        }
    }
    
    /**
     * 启动相机
     * @param activity
     * @param requestId
     * @param cameraType
     */
    public static Uri captureImage(Activity activity, String requestId, int cameraType){
    	// There is no support check; imageCapture is used directly, and the returned Uri is the
    	// file form of the output path even when the camera receives a content Uri.
    	validateString(requestId);
    	return imageCapture.takePhoto(activity, 11001, cameraType);
    }
    
    public static void selectImage(Activity activity, String requestId, int maxSelectNum){
    	validateString(requestId);
    	// Selected images arrive through the activity result under this fixed code; nothing is
    	// returned here.
    	imageCapture.openImageSelector(activity, 11002, maxSelectNum);
    }
    
    /**
     * 启动日期控件
     * @param activity
     * @param type
     * @param dateBeginTime
     * @param dateEndTime
     * @param defDateTime
     * @param callback
     */
    public static void captureDate(Activity activity, int type, long dateBeginTime, long dateEndTime, long defDateTime, Callback<Long> callback){
    	// A new picker is built per call. The int type is passed through as-is, and the
    	// result is delivered to callback.
    	new DefaultDateCapture().showDatePicker(activity, type, dateBeginTime, dateEndTime, defDateTime, callback);
    }
    
    
    /**
     * @param context
     * @param requestId
     * @param durationLimit
     * @param uri
     * @throws BpCaptureException, HostNotSupportException
     */
    public static void recordVideo(Activity context, String requestId, long durationLimit, Uri uri)throws BpCaptureException, HostNotSupportException{
    	// videoCapture is a default instance, so this check fails only if the field was set to
    	// null.
    	assertSupported(videoCapture);
    	validateString(requestId);
    	try{
    		// Launch failures come back wrapped in BpCaptureException and are rethrown after
    		// cleanup.
    		videoCapture.startRecording(context, 11013, durationLimit, uri);
    	}catch(Exception ex){
    		cleanup();
    		throw ex;
    	}
    }
    /**
     * @param context
     * @param uri
     */
    public static void playVideo(Activity context, Uri uri){
    	// No support check or try block; if no player app exists, a toast is shown and
    	// ActivityNotFoundException reaches the caller.
    	videoCapture.playVideo(context, uri);
    }
    public static void captureAudio(Activity context, String requestId, String[] dstPath, boolean autoSelect)throws BpCaptureException, HostNotSupportException{
    	// Delegates with option 0; openAudioPlayer takes the same path with option 1.
    	captureAudioForResult(context, requestId, dstPath, autoSelect, 0);
    }
    
    public static void captureAudioForResult(Activity context, String requestId, String[] dstPath, boolean autoSelect, int option) throws BpCaptureException, HostNotSupportException{
    	assertSupported(audioCapture);
    	validateString(requestId);
    	try{
    		// dstPath, autoSelect and option go to the recorder unchanged with a fixed request
    		// code.
    		audioCapture.recordAudio(context, 11014, dstPath, autoSelect, option);
    	}catch(Exception e){
    		cleanup();
    		throw e;
    	}
    }

    /**
     * Opens the player of audioCapture on the given files (option 1 of captureAudioForResult).
     */
    public static void openAudioPlayer(Activity context, String requestId, String[] urls, boolean autoSelect) throws BpCaptureException, HostNotSupportException{
    	captureAudioForResult(context, requestId, urls, autoSelect, 1);
    }

    public static void captureFile(Activity context, String requestId) throws BpCaptureException {
    	// There is no support check; fileCapture is a default instance used directly.
    	validateString(requestId);
        try{
    		fileCapture.selectFile(context, 11017);
        }catch (Exception e){
            cleanup();
            throw e;
        }
    }

    public static void sendTransferMessage(Activity context, JSONObject message) throws HostNotSupportException {
        assertSupported(transferMessage);
        // Without a try block, any exception from the host implementation propagates directly.
        transferMessage.transferMessage(context, message);
    }

    public static void transferOrders(Context context, JSONObject body) throws HostNotSupportException {
        assertSupported(transferOrderCapture);
        // The fixed request code is the middle argument here.
        transferOrderCapture.transferOrders(context, 11020, body);
    }

    public static void shareMessage(Context context, JSONObject message) throws HostNotSupportException {
        assertSupported(shareMessageCapture);
        // Here the request code is the last argument.
        shareMessageCapture.shareMessage(context, message, 11021);
    }

    public static void chooseReceiver(Activity activity, JSONObject options, Callback<List<BpUser>> callback) throws HostNotSupportException {
        assertSupported(chooseReceiverCapture);
        // The chosen users are delivered through callback, not as a return value.
        chooseReceiverCapture.chooseReceiver(activity, options, callback);
    }

    public static boolean sendWXMessage(Context context, int target, int msgType, String title, String description
            , String thumbPath, String content) throws HostNotSupportException {
        assertSupported(sendWXCapture);
        // The boolean comes straight from the host implementation; target and msgType are passed
        // on as raw ints.
        return sendWXCapture.sendWX(context, target, msgType, title, description, thumbPath, content);
    }

    public static void previewImages(Activity activity,String requestId,String[] photoPathArr,int showIndex,boolean canDelete) throws HostNotSupportException{
    	// requestId is only validated; the array is what gets shown.
    	assertSupported(imageCapture);
    	validateString(requestId);
    	// The request code goes last here, unlike in takePhoto and openImageSelector.
    	imageCapture.openPreview(activity, photoPathArr, showIndex, canDelete,11016);
    }

    /**
     * Only null counts as unsupported; any non-null object passes.
     */
    public static void assertSupported(Object ref) throws HostNotSupportException {
        if (ref == null) {
            throw new HostNotSupportException();
        }
    }

    // no-op
    public static void validateString(String value){

    }
    
    // no-op
    public static void cleanup(){

    }
}
