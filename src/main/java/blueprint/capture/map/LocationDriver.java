/*
 * Supplies the host's location functions on top of AMap. getLocation and getAltitude both call
 * locate for one fix and convert it with toBpLocation. getLocation also runs decodeInto when the
 * fix has no address, and decodeLocation runs decodeInto alone on given coordinates. locate blocks
 * its caller on a latch while the fix is delivered on a private HandlerThread; on the main thread
 * it returns the client's last known location instead. selectLocation and displayLocation only
 * start the two map activities for a result.
 */
package blueprint.capture.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.zalderia.blueprint.capture.capture.ILocationCapture;
import com.zalderia.blueprint.capture.model.BpLocation;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LogUtil;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 宿主的定位能力：高德定位取一次位置，高德逆地理编码取地址，以及选择位置、显示位置两个地图页面。
 */
public class LocationDriver implements ILocationCapture {

    /**
     * Log tag for the warnings locate writes.
     */
    private static final String TAG = "BLUEPRINT_MAP";

    /** 显示位置页面的请求码，DisplayLocationDriver 只认这个结果。 */
    public static final int REQUEST_DISPLAY_LOCATION = 11007;

    /** 一次定位最多等待的时间。 */
    public static final long LOCATION_TIMEOUT_MILLIS = 30000;

    /** 逆地理编码时，离坐标这么近（米）的地点算作坐标所在的地点。 */
    public static final float DECODE_RADIUS = 200;

    /**
     * 定位一次（阻塞），没有地址时用逆地理编码补上。失败或超时返回 null。
     */
    @Override
    public BpLocation getLocation(Activity context) {
        AMapLocation fix = locate(context);
        // A failed fix, a timeout or an interrupt all leave locate returning null.
        if (fix == null) {
            return null;
        }
        BpLocation location = toBpLocation(fix);
        if (TextUtils.isEmpty(location.getAddress())) {
            // Its boolean result is ignored: if decoding fails, the fix is still returned without
            // an address.
            decodeInto(context, location);
        }
        return location;
    }

    @Override
    public void selectLocation(Activity context, int requestCode, JSONObject locationInfo) {
        Intent intent = new Intent(context, SelectLocationActivity.class);
        // Without options, the extra is left out, and the page falls back to my location with
        // radius 0.
        if (locationInfo != null) {
            intent.putExtra(SelectLocationActivity.EXTRA_OPTIONS, locationInfo.toString());
        }
        // The caller chooses this request code; display uses the fixed REQUEST_DISPLAY_LOCATION
        // instead.
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void displayLocation(Activity context, double latitude, double longitude) {
        Intent intent = new Intent(context, DisplayLocationActivity.class);
        intent.putExtra(DisplayLocationActivity.EXTRA_LATITUDE, latitude);
        intent.putExtra(DisplayLocationActivity.EXTRA_LONGITUDE, longitude);
        context.startActivityForResult(intent, REQUEST_DISPLAY_LOCATION);
    }

    /**
     * 定位一次（阻塞），只要经纬度和海拔，不取地址。
     */
    @Override
    public BpLocation getAltitude() {
        // A null context makes locate fall back to ContextUtil's context.
        AMapLocation fix = locate(null);
        return fix == null ? null : toBpLocation(fix);
    }

    /**
     * 逆地理编码（阻塞）。失败返回 null。
     */
    @Override
    public BpLocation decodeLocation(Activity context, double latitude, double longitude) {
        BpLocation location = new BpLocation(latitude, longitude);
        // Returns null rather than a bare coordinate when nothing could be decoded.
        return decodeInto(context, location) ? location : null;
    }

    /**
     * 用高德定位取一次位置，最多等 LOCATION_TIMEOUT_MILLIS；失败或超时返回 null。
     * 定位结果要经过 UI 线程送来，所以在 UI 线程上不等待，只取定位客户端上次的位置。
     */
    public AMapLocation locate(Context context) {
        // Uses the application context so the location client never holds on to an activity.
        Context appContext = (context != null ? context : ContextUtil.getContext()).getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AMapLocationClient client = new AMapLocationClient(appContext);
            try {
                AMapLocation last = client.getLastKnownLocation();
                // A cached fix counts only if its error code is success; the client is destroyed
                // in the finally block either way.
                return last != null && last.getErrorCode() == AMapLocation.LOCATION_SUCCESS ? last : null;
            } finally {
                client.onDestroy();
            }
        }

        // The count is one, so the first callback releases the wait, whether it is a success or an
        // error.
        final CountDownLatch latch = new CountDownLatch(1);
        // The callback thread writes this and the calling thread reads it after the latch.
        final AtomicReference<AMapLocation> result = new AtomicReference<>();
        // 回调在自己的线程上来，等待的线程不依赖它
        HandlerThread thread = new HandlerThread("bp-location");
        thread.start();
        // Binding the client to the HandlerThread's looper delivers callbacks there, not to the
        // blocked caller.
        AMapLocationClient client = new AMapLocationClient(thread.getLooper(), appContext);
        try {
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setOnceLocation(true);
            // 海拔、速度、方向只有卫星定位才有：先等卫星定位，等不到再用网络定位
            option.setGpsFirst(true);
            option.setNeedAddress(true);
            client.setLocationOption(option);
            client.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation location) {
                    if (location == null) {
                        return;
                    }
                    if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                        // compareAndSet keeps the first successful fix if more callbacks arrive.
                        result.compareAndSet(null, location);
                    } else {
                        LogUtil.warn(TAG, "location failed: " + location.getErrorCode() + " " + location.getErrorInfo());
                    }
                    // Counted down on errors too, so a failed fix returns null at once instead of
                    // after the full 30 s.
                    latch.countDown();
                }
            });
            client.startLocation();
            if (!latch.await(LOCATION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                LogUtil.warn(TAG, "no location within " + LOCATION_TIMEOUT_MILLIS + " ms");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; result is usually still null here.
            Thread.currentThread().interrupt();
        } finally {
            // Stop, destroy, then quit the thread, so no callback arrives on a dead looper;
            // quitSafely still runs the messages already due.
            client.stopLocation();
            client.onDestroy();
            thread.quitSafely();
        }
        return result.get();
    }

    /**
     * 逆地理编码，把地址和省市区填进 location（已有的值保留）。成功返回 true。
     */
    public boolean decodeInto(Context context, BpLocation location) {
        Context appContext = (context != null ? context : ContextUtil.getContext()).getApplicationContext();
        try {
            GeocodeSearch search = new GeocodeSearch(appContext);
            // A synchronous query that blocks the calling thread; places within DECODE_RADIUS (200
            // m) count, and "autonavi" is AMap's own coordinate type.
            RegeocodeAddress address = search.getFromLocation(new RegeocodeQuery(
                    new LatLonPoint(location.getLatitude(), location.getLongitude()), DECODE_RADIUS, "autonavi"));
            if (address == null) {
                return false;
            }
            // Each field is filled only when it is empty, so values already taken from the fix win
            // over the geocoder's.
            if (TextUtils.isEmpty(location.getAddress())) {
                // emptyToNull stores null rather than "", so a later TextUtils.isEmpty check still
                // sees the field as missing.
                location.setAddress(emptyToNull(address.getFormatAddress()));
            }
            if (TextUtils.isEmpty(location.getProvince())) {
                location.setProvince(emptyToNull(address.getProvince()));
            }
            if (TextUtils.isEmpty(location.getCity())) {
                location.setCity(emptyToNull(address.getCity()));
            }
            if (TextUtils.isEmpty(location.getCityCode())) {
                location.setCityCode(emptyToNull(address.getCityCode()));
            }
            if (TextUtils.isEmpty(location.getDistrict())) {
                location.setDistrict(emptyToNull(address.getDistrict()));
            }
            if (TextUtils.isEmpty(location.getAdCode())) {
                location.setAdCode(emptyToNull(address.getAdCode()));
            }
            return true;
        } catch (AMapException e) {
            // An API error is reported and turned into false; fields already set stay as they
            // were.
            ExceptionHandler.getInstance().handle(e);
            return false;
        }
    }

    /**
     * 高德定位结果转成 BpLocation；空字符串的项记为 null（页面拿到的结果里就没有这一项）。
     */
    public static BpLocation toBpLocation(AMapLocation fix) {
        // Street and floor come only from here; decodeInto never fills them.
        BpLocation location = new BpLocation(fix.getLatitude(), fix.getLongitude());
        location.setAddress(emptyToNull(fix.getAddress()));
        // The numeric fields are copied as they are; only the text fields go through emptyToNull.
        location.setAltitude(fix.getAltitude());
        location.setAccuracy(fix.getAccuracy());
        location.setBearing(fix.getBearing());
        location.setSpeed(fix.getSpeed());
        location.setTime(fix.getTime());
        location.setAdCode(emptyToNull(fix.getAdCode()));
        location.setProvince(emptyToNull(fix.getProvince()));
        location.setCity(emptyToNull(fix.getCity()));
        location.setCityCode(emptyToNull(fix.getCityCode()));
        location.setDistrict(emptyToNull(fix.getDistrict()));
        location.setStreet(emptyToNull(fix.getStreet()));
        location.setFloor(emptyToNull(fix.getFloor()));
        return location;
    }

    private static String emptyToNull(String s) {
        // Treats both null and "" as absent.
        return TextUtils.isEmpty(s) ? null : s;
    }
}
