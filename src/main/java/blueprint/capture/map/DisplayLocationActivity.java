/*
 * Shows a single point on the map, read from the intent, together with a marker at my location.
 * The map fragment restored by the fragment manager is reused; only a fresh start builds and adds
 * a new one. If both coordinates are present, a focus event is posted for the point; a my-location
 * event is always posted after it. The back button and the back key both go through onBackPressed,
 * so either way the caller gets RESULT_OK.
 */
package blueprint.capture.map;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.amap.api.maps.model.LatLng;

/**
 * 显示位置页面（LocationDriver.displayLocation，请求码 11007）：地图移到给定的点并标出它，信息窗显示
 * 这里的地址和导航按钮；也标出我的位置。看完返回（返回按钮或返回键）是 RESULT_OK。
 * 坐标缺少（NaN）时只显示地图和我的位置。
 */
public class DisplayLocationActivity extends FragmentActivity {

    /**
     * Extra keys for the coordinates; LocationDriver.displayLocation writes these.
     */
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";

    public MapFragment mapFragment;
    public double latitude;
    public double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bp_map_activity_display_location);
        // An absent extra reads as NaN, and the check below uses that to skip the focus marker.
        latitude = getIntent().getDoubleExtra(EXTRA_LATITUDE, Double.NaN);
        longitude = getIntent().getDoubleExtra(EXTRA_LONGITUDE, Double.NaN);

        // Delegates to onBackPressed so the result is set in one place for both ways out.
        findViewById(R.id.bp_map_display_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // After recreation the restored fragment is already in the container, so it is reused
        // instead of replacing it with a second one.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.bp_map_display_map);
        if (fragment instanceof MapFragment) {
            mapFragment = (MapFragment) fragment;
        } else {
            mapFragment = new MapFragment();
            Bundle args = new Bundle();
            args.putBoolean("INIT_MODEL", true);
            args.putBoolean("IsMyLocation", true);
            args.putBoolean("IsFocusMark", true);
            args.putBoolean("IsFocusInfoWindow", true);
            args.putBoolean("isShowZoomControls", true);
            mapFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.bp_map_display_map, mapFragment).commit();
        }

        // Both coordinates are required; if either is NaN, only the map and my location are shown.
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            // 没有给标题和内容，信息窗显示逆地理编码得到的地址
            mapFragment.postEvent(new MapEvent(MapEvent.ACTION_FOCUS)
                    .setLatLng(new LatLng(latitude, longitude))
                    .setFlags(MapEvent.FLAG_ADDRESS)
                    .setMarkerStyle(MapEvent.STYLE_PROJECTION)
                    .setMoveCamera(true)
                    .setRunWithoutLocation(true));
        }
        // Posted on both paths; this event carries no point, so the marker is placed from the last
        // fix.
        mapFragment.postEvent(new MapEvent(MapEvent.ACTION_MY_LOCATION).setMarkerStyle(MapEvent.STYLE_ME));
    }

    @Override
    public void onBackPressed() {
        // Set before super, which finishes the activity, so the result is in place when it closes.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
