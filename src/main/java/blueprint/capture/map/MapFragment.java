/*
 * Hosts an AMap map view inside a fragment and drives it from a queue of MapEvent objects. Callers
 * post events through postEvent, and processQueue holds them until buildMap has set up the map and
 * onMapLoaded has fired. While my-location is on but no fix exists, it lets through only events
 * that can run without a location. handleEvent turns each event into marker, focus, info-window or
 * camera changes, with the focus marker kept in the shared markers map under IDENTIFIER_FOCUS. A
 * Handler on codes 0 to 3 runs reverse geocoding, delayed info-window display and queue retries,
 * while location fixes, the orientation sensor and camera callbacks move and rotate the markers.
 */
package blueprint.capture.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import blueprint.capture.map.google.GoogleMapNavigation;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.StringUtil;
import com.zalderia.blueprint.util.SystemServiceFactory;
import com.zalderia.blueprint.util.UIUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MapFragment extends Fragment {
    /**
     * Keys read from an event's data Bundle in handleEvent: position, bounds, zoom level, info
     * text, mark flag, style, pixel scroll and marker id.
     */
    private static final String BUNDLE_LAT_LNG = "BUNDLE_LAT_LNG";
    private static final String BUNDLE_BOUNDS = "BUNDLE_BOUNDS";
    private static final String BOUNDS_ZOOM_LEVEL = "BOUNDS_ZOOM_LEVEL";
    private static final String BUNDLE_TITLE = "BUNDLE_TITLE";
    private static final String BUNDLE_CONTENT = "BUNDLE_CONTENT";
    private static final String BUNDLE_MARK = "BUNDLE_MARK";
    private static final String BUNDLE_STYLE = "BUNDLE_STYLE";
    private static final String BUNDLE_X_PIXEL = "BUNDLE_X_PIXEL";
    private static final String BUNDLE_Y_PIXEL = "BUNDLE_Y_PIXEL";
    private static final String BUNDLE_IDENTIFIER = "BUNDLE_IDENTIFIER";

    /**
     * Reserved id shared by the single focus marker and its InfoItem; isFocusIdentifier and
     * hasMarkerOf use it to keep that marker apart from labelled markers.
     */
    private static final String IDENTIFIER_FOCUS = "IDENTIFIER_FOCUS";


    /**
     * Argument keys read in onActivityCreated. INIT_MODEL decides whether buildMap runs at once;
     * the others seed the matching feature flags, keeping the current field value when a key is
     * absent.
     */
    private static final String INIT_MODEL = "INIT_MODEL";
    private static final String IsMyStaticMark = "IsMyStaticMark";
    private static final String IsMyLocation = "IsMyLocation";
    private static final String IsFocusMark = "IsFocusMark";
    private static final String IsFocusInfoWindow = "IsFocusInfoWindow";
    private static final String isShowMyLocationButton = "isShowMyLocationButton";
    private static final String isShowZoomControls = "isShowZoomControls";
    public AMap aMap;             //地图对象
    public MapView mapView;

    public View locationPointer;
    public ViewGroup customLayer;
    public ProgressDialog progressDialog;

    public GeocodeSearch geocodeSearch;

    public interface MapListener {
        enum MapOperationType {
            INIT,
            DRAW,
            MOVE,
            DRAW_MOVE,
            VISIBLE,
            OFFSET,
            DESTROY
        }
    }

    /**
     * Receives the clicked labelled marker's id first, followed by the ids of labelled markers
     * whose info bounds overlap it on screen.
     */
    public interface OnMarkerClickedListener {
        void onMarkersClicked(List<String> markerIds);
    }

    /**
     * onLocationUpdated gets each successful fix before the map's own location source does;
     * onCameraChange gets every camera change as it happens.
     */
    public interface OnCameraChangeListener {
        void onLocationUpdated(Location location);
        void onCameraChange(CameraPosition cameraPosition);
    }

    public OnCameraChangeListener cameraChangeListener;

    public OnMarkerClickedListener markerClickedListener;

    /**
     * Starting target for the focus marker in buildMap; replaced by the live camera target on
     * every onCameraChange.
     */
    public LatLng cameraTarget = new LatLng(39.908584, 116.397461 );

    /**
     * Set once by buildMap; while the map is not yet loaded, processQueue schedules retries only
     * if this is true.
     */
    public boolean mapBuilt;
    /**
     * Set by onMapLoaded and cleared in onDestroyView; events are handled only while it is true.
     */
    public boolean mapLoaded;
    /**
     * Starts true and is turned off by buildMap when no orientation sensor exists. After that,
     * registerSensor and unregisterSensor do nothing and style 4 falls back to the scope icon.
     */
    public boolean sensorEnabled = true;
    /**
     * Keeps the sensor listener from being registered or unregistered twice across pause and
     * resume.
     */
    public boolean sensorRegistered;
    public boolean myLocationEnabled;
    public boolean focusInfoWindowEnabled;
    public boolean focusMarkEnabled;
    public boolean staticMarkEnabled; //是否显示屏幕中心十字
    public boolean geocodingInProgress;
    /**
     * Set when a bounds move needs the pixel offset. onCameraChangeFinish then scrolls by
     * offsetPoint once and clears it, because the bounds move does not apply the offset itself.
     */
    public boolean recenterPending;

    /**
     * Negated heading from the orientation sensor, kept between -180 and 180, applied as the
     * pointer marker's rotation.
     */
    public float bearing;

    public LatLng myLatLng;
    public LatLng focusLatLng;
    public int focusIconRes;
    public SensorManager sensorManager;
    public SensorEventListener sensorListener;
    public Sensor sensor;
    /**
     * Time of the last applied rotation; readings within 100 ms of it are dropped.
     */
    public long lastSensorTime;

    /**
     * pointerMarker is created by action 10 at the user's position; fixes move it and sensor
     * readings rotate it. locationMarker is created by ACTION_MY_LOCATION; fixes move it but
     * nothing rotates it.
     */
    public MyMarker pointerMarker;
    public MyMarker locationMarker;
    /**
     * Every marker keyed by id, including the focus marker under IDENTIFIER_FOCUS; labelled
     * markers are added by action 11 and removed by 12 and 13.
     */
    public final Map<String, MyMarker> markers = new HashMap<>();
    /**
     * Pending events in post order. processQueue drains it, but while waiting for a location fix
     * it may take a later event ahead of earlier ones.
     */
    public final LinkedList<MapEvent> eventQueue = new LinkedList<>();
    /**
     * Pixel shift applied to camera targets in handleEvent; zero on both axes means no offset is
     * applied.
     */
    public final Point offsetPoint = new Point();

    /**
     * Read from arguments and applied to the map's UI settings in buildMap; when my-location is
     * enabled, the built-in location button is turned off again regardless.
     */
    public boolean showZoomControls;
    public boolean showMyLocationButton;
    public MyMap myMap;
    public MyCamera myCamera;
    public MyLocation myLocation;
    public MyInfoWindow myInfoWindow;

    /**
     * Controls the custom location button inside customLayer; the layer is attached in
     * onViewCreated.
     */
    public CustomUISetting uiSetting = new CustomUISetting();

    /**
     * Message codes: 0 starts a reverse geocode of focusLatLng, 1 reopens the focus info window, 2
     * shows the info windows of all labelled markers, 3 runs processQueue. Senders often call
     * removeMessages first, so repeated requests collapse into one pending message.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // geocodingInProgress lets only one reverse-geocode query run at a time. It is
                    // cleared when the answer arrives, whatever it holds.
                    if (focusMarkEnabled && !geocodingInProgress && focusLatLng != null) {
                        geocodingInProgress = true;
                        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(focusLatLng.latitude, focusLatLng.longitude), LocationDriver.DECODE_RADIUS, "autonavi");
                        geocodeSearch.getFromLocationAsyn(query);
                    }
                    break;
                case 1:
                    // getFocusMarker is filled only when buildMap ran with this flag set, so the
                    // request is dropped without it.
                    if (!focusMarkEnabled) {
                        return;
                    }
                    getFocusMarker().marker.showInfoWindow();
                    break;
                case 2:
                    for (Map.Entry<String, MyMarker> entry : markers.entrySet()) {
                        if (isFocusIdentifier(entry.getKey())
                                || entry.getValue().marker == null) {
                            continue;
                        }
                        entry.getValue().marker.showInfoWindow();
                    }

                    break;

                case 3:
                    processQueue();
                    break;
            }
        }
    };

    @Deprecated
    public static class Builder {
        public Builder() {
            new MapFragment();
        }
    }

    public MapFragment() {
    }

    /**
     * Wraps camera moves on aMap. Every method uses moveCamera, so the moves are applied without
     * animation.
     */
    public class MyMap implements AMap.OnMapLoadedListener {
        @Override
        public void onMapLoaded() {
            mapLoaded = true;
            if(progressDialog != null){
                progressDialog.hide();
            }
            // Events posted before the map was built wait for the next post; they may run now.
            handler.sendEmptyMessage(3);
        }

        public void scrollByPixels(float x, float y) {
            aMap.moveCamera(CameraUpdateFactory.scrollBy(x, y));
        }

        public void moveToLatLng(LatLng latLng) {
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
        }

        /**
         * Fits the bounds with 50 dp padding on each side, converted to pixels for the current
         * activity, so getActivity must be non-null here.
         */
        public void moveToBounds(LatLngBounds bounds) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                    UIUtil.dp2px(getActivity(), 50)));
        }

        public void zoomToLevel(float level) {
            aMap.moveCamera(CameraUpdateFactory.zoomTo(level));
        }
    }

    /**
     * Returning false for the focus marker leaves the click to the map's default handling. Any
     * other marker's click goes to onInfoWindowClick, and true marks it handled.
     */
    public class MyMarkerListener implements AMap.OnMarkerClickListener {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (isFocusIdentifier((CharSequence) marker.getObject())) {
                return false;
            }
            myInfoWindow.onInfoWindowClick(marker);
            return true;
        }
    }

    /**
     * Reads the target from aMap rather than from the callback argument, then hides the focus info
     * window and pushes code 1 back to 100 ms after the latest change. For example, a drag that
     * reports a change every 16 ms keeps cancelling message 1, so the window reappears only once
     * the drag stops.
     */
    public class MyCamera implements AMap.OnCameraChangeListener {
        @Override
        public void onCameraChange(CameraPosition position) {
            LogUtil.debug("BLUEPRINT_MAP", "onCameraChange");
            cameraTarget = aMap.getCameraPosition().target;
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(position);
            }
            if (focusInfoWindowEnabled) {
                getFocusMarker().marker.hideInfoWindow();
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 100);
            }
        }

        /**
         * Second half of a bounds move with an offset: the camera first fits the bounds, and when
         * that move ends the view scrolls by offsetPoint pixels. Clearing the flag first keeps the
         * scroll's own finish callback from scrolling again.
         */
        @Override
        public void onCameraChangeFinish(CameraPosition position) {
            LogUtil.debug("BLUEPRINT_MAP", "onCameraChangeFinish");
            if (recenterPending) {
                recenterPending = false;
                myMap.scrollByPixels(offsetPoint.x, offsetPoint.y);
            }
        }
    }

    /**
     * Serves as the map's LocationSource and receives fixes from its own AMapLocationClient. Each
     * good fix is passed to the markers, cameraChangeListener and the map's location layer, stored
     * as lastLocation, and then triggers processQueue so events held back for a location can run.
     */
    public class MyLocation implements LocationSource, AMapLocationListener {
        public AMapLocationClient locationClient;
        public AMapLocation lastLocation;
        public OnLocationChangedListener locationChangedListener;

        /**
         * Needs both a stored fix and a built map; processQueue uses it to decide whether
         * location-dependent events may run.
         */
        public boolean hasLocation() {
            return lastLocation != null && isMapBuilt();
        }

        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {
            LogUtil.debug("BLUEPRINT_MAP", "activate");
            locationChangedListener = onLocationChangedListener;
            startLocationClient();
        }

        @Override
        public void deactivate() {
            LogUtil.debug("BLUEPRINT_MAP", "deactivate");
            locationChangedListener = null;
            stopLocationClient();
        }

        /**
         * Unregisters before destroying, and nulls the field so startLocationClient builds a fresh
         * client next time.
         */
        public void stopLocationClient() {
            if (locationClient != null) {
                locationClient.unRegisterLocationListener(this);
                locationClient.onDestroy();
                locationClient = null;
            }
        }

        /**
         * The client is created and started once. Later calls do nothing while locationClient
         * is non-null, that is until stopLocationClient destroys it.
         */
        public void startLocationClient() {
            if (locationClient == null) {
                locationClient = new AMapLocationClient(ContextUtil.getContext());
                AMapLocationClientOption option = new AMapLocationClientOption();
                // High-accuracy mode with a fix every 2000 ms and a distance filter of 5 for
                // device-only positioning.
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                option.setInterval(2000);
                option.setDeviceModeDistanceFilter(5);

                locationClient.setLocationOption(option);
                locationClient.setLocationListener(this);
                locationClient.stopLocation();
                locationClient.startLocation();

            }
        }

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            LogUtil.debug("BLUEPRINT_MAP", "onLocationChanged----am" + (aMapLocation == null ? " location is null" : aMapLocation.toString()));
            if (aMapLocation != null) {
                if (aMapLocation.getErrorInfo() != null && aMapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
                    // 定位失败不更改position
                    return;
                }
                // myLatLng is updated before the listeners run, so a cameraChangeListener reading
                // it sees the new fix. lastLocation is set last, and only then is processQueue
                // scheduled, because hasLocation depends on it.
                myLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                if (pointerMarker != null && pointerMarker.added) {
                    pointerMarker.updatePosition(myLatLng);
                }
                if (locationMarker != null && locationMarker.added) {
                    locationMarker.updatePosition(myLatLng);
                }

                if(cameraChangeListener != null){
                    cameraChangeListener.onLocationUpdated(aMapLocation);
                }
                if (locationChangedListener != null) {
                    locationChangedListener.onLocationChanged(aMapLocation);
                }

                lastLocation = aMapLocation;
                // Cancels any pending 500 ms retry, so the queue runs once now rather than again
                // later.
                handler.removeMessages(3);
                handler.sendEmptyMessage(3);
            }
        }
    }

    /**
     * 自定义InfoWindow，记录信息弹窗的信息
     */
    public static class InfoItem {
        public String title, content;
        public boolean marked;
        /**
         * -1 means no style was given. buildInfoView reuses an existing view only for style -1,
         * and createInfoLayout maps style 2 to one layout and every other value to another.
         */
        public int style = -1;
        public View infoView;
        public TextView titleView;
        public TextView contentView;
        public View widgetView;
        /**
         * True once the title, content and widget views have been looked up in infoView; reset
         * whenever a new layout is created.
         */
        public boolean viewInflated;
        /**
         * Measured size of the info view placed at origin (0,0); getMarkerBounds shifts a copy to
         * the marker's screen position for overlap tests.
         */
        public final Rect bounds = new Rect();

        public void setBoundsSize(Point size) {
            bounds.set(0, 0, size.x, size.y);
        }

        /**
         * Compares only title, content, marked and style; views and bounds are ignored, so action
         * 11 redraws a marker's icon only when one of these four changes.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (InfoItem.class != o.getClass()) return false;
            InfoItem infoItem = (InfoItem) o;
            if (content == null) {
                if (infoItem.content != null) return false;

            } else if (!content.equals(infoItem.content)) return false;

            if (marked != infoItem.marked) return false;

            if (style != infoItem.style) return false;

            if (title == null) {
                if (infoItem.title != null) return false;

            } else if (!title.equals(infoItem.title)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = (content == null ? 0 : content.hashCode()) + 31;
            result = result * 31 + (marked ? 1231 : 1237);
            result = result * 31 + style;
            result = result * 31 + (title == null ? 0 : title.hashCode());
            return result;
        }
    }

    /**
     * Supplies the focus marker's info window and also builds the icons of labelled markers,
     * because action 11 renders buildInfoView into each marker's bitmap icon. items holds one
     * InfoItem per labelled marker id, plus one for the focus marker when the focus info window is
     * enabled.
     */
    public class MyInfoWindow implements AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener {
        public final Map<String, InfoItem> items = new HashMap<>();

        /**
         * Places each labelled marker's measured info bounds on screen and returns the ids whose
         * rectangle intersects the clicked one, leaving out the clicked id and the focus marker.
         * For example, two 200x80 px labels anchored 50 px apart at the same height overlap, while
         * 250 px apart they do not. The clicked id must be in both markers and items.
         */
        public final List<String> findOverlappingMarkers(Marker marker) {
            String currentMarkerId = (String) marker.getObject();
            Rect currentBounds = markers.get(currentMarkerId).getMarkerBounds(items.get(currentMarkerId).bounds);
            List<String> overlapMarkerIds = new LinkedList<>();
            for (Map.Entry<String, MyMarker> entry : markers.entrySet()) {
                if (!hasMarkerOf(entry.getKey())
                        || TextUtils.equals(entry.getKey(), currentMarkerId)) {
                    continue;
                }
                Rect rect = entry.getValue().getMarkerBounds(items.get(entry.getKey()).bounds);
                if (Rect.intersects(currentBounds, rect)) {
                    overlapMarkerIds.add(entry.getKey());
                }
            }
            return overlapMarkerIds;
        }


        /**
         * The map calls this for a marker's info window; labelled markers also use the same
         * builder for their icons.
         */
        @Override
        @Nullable
        public View getInfoWindow(Marker marker) {
            if (getActivity() == null) {
                return  null;
            }
            return buildInfoView((String) marker.getObject());
        }

        /**
         * Returns null when detached, for a null or unknown id, or when no layout applies. A view
         * is reused only for style -1; a styled item gets a fresh layout on each call, so its
         * child views are looked up again. For labelled markers the view is measured and its size
         * stored in item.bounds for overlap tests; the focus view is not measured here.
         */
        public final View buildInfoView(String id) {
            if (getActivity() == null) {
                return null;

            }
            if (id == null)
                return null;

            if (!items.containsKey(id))
                return null;

            final InfoItem item = items.get(id);
            if (item.infoView != null  && (item.style == -1)) {
                // 复用已有的视图
            } else {
                View infoView = createInfoLayout(id);
                if (infoView != null) {
                    item.infoView = infoView;
                    item.viewInflated = false;

                } else {
                    return null;
                }
            }

            if (!item.viewInflated) {
                item.viewInflated = true;
                item.titleView = item.infoView.findViewById(R.id.map_info_title);
                item.contentView = item.infoView.findViewById(R.id.map_info_content);
                item.widgetView = item.infoView.findViewById(R.id.map_info_widget);

                // Only the focus info view gives its widget a navigation action. It needs
                // my-location on, a fix and myLatLng; otherwise a please-wait toast is shown.
                if (isFocusIdentifier(id)) {
                    item.widgetView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!myLocationEnabled
                                    || myLocation == null
                                    || !myLocation.hasLocation()
                                    || myLatLng == null) {
                                UIUtil.showToastRes(R.string.bp_please_wait);
                                return;
                            }
                            // Starts from myLatLng but prefers the map's own current location when
                            // it reports one.
                            double fromLatitude = myLatLng.latitude;
                            double fromLongitude = myLatLng.longitude;
                            Location location = aMap.getMyLocation();
                            if (location != null) {
                                fromLatitude = location.getLatitude();
                                fromLongitude = location.getLongitude();
                            }
                            GoogleMapNavigation.navigate(getActivity(), fromLatitude, fromLongitude,
                                    focusLatLng.latitude, focusLatLng.longitude,
                                    getString(R.string.bp_map_my_location), item.title);
                        }
                    });
                }
            }
            refreshInfoItem(item);
            if (hasMarkerOf(id)) {
                item.infoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                // UNSPECIFIED lets the view take its natural size, which then becomes both its
                // layout size and its overlap bounds.
                int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                item.infoView.measure(measureSpec, measureSpec);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) item.infoView.getLayoutParams();
                layoutParams.width = item.infoView.getMeasuredWidth();
                layoutParams.height = item.infoView.getMeasuredHeight();
                item.setBoundsSize(new Point(item.infoView.getMeasuredWidth(), item.infoView.getMeasuredHeight()));
                item.widgetView.setVisibility(item.marked ? View.VISIBLE : View.GONE);
            }
            return item.infoView;
        }

        @Nullable
        public View createInfoLayout(String id) {
            View infoView = null;
            if (isFocusIdentifier(id)) {
                infoView = getActivity().getLayoutInflater().inflate(R.layout.bp_map_activity_map_info, null);

            } else if (hasMarkerOf(id)) {
                InfoItem item = items.get(id);
                switch (item.style) {
                    case 1:
                        infoView = getActivity().getLayoutInflater().inflate(R.layout.bp_map_activity_map_info_2, null);
                        break;
                    case 2:
                        infoView = getActivity().getLayoutInflater().inflate(R.layout.bp_map_activity_map_info_3, null);
                        break;
                    case 0:
                    default:
                        infoView = getActivity().getLayoutInflater().inflate(R.layout.bp_map_activity_map_info_2, null);
                }
            }
            return infoView;
        }

        /**
         * Returns null so that only getInfoWindow supplies the window's view.
         */
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        /**
         * Needs the focus InfoItem, which buildMap adds only when focusInfoWindowEnabled was set.
         * The new text shows at once only if the view is already inflated; otherwise it is applied
         * on the next buildInfoView.
         */
        public void setFocusInfo(String title, String content) {
            InfoItem item = items.get(IDENTIFIER_FOCUS);
            item.title = title;
            item.content = content;
            refreshInfoItem(item);
        }

        /**
         * Null or empty text hides its view entirely rather than showing a blank line.
         */
        public void refreshInfoItem(InfoItem item) {
            if (!item.viewInflated) {
                return;
            }
            item.titleView.setVisibility(TextUtils.isEmpty(item.title) ? View.GONE : View.VISIBLE);
            item.contentView.setVisibility(TextUtils.isEmpty(item.content) ? View.GONE : View.VISIBLE);
            item.titleView.setText(StringUtil.nullToEmpty(item.title));
            item.contentView.setText(StringUtil.nullToEmpty(item.content));
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            // Ignores the focus marker and unknown ids; markerClickedListener must be set before a
            // labelled marker is clicked.
            if (!hasMarkerOf((String) marker.getObject())) {
                return;
            }
            //先找到所有的点击了，在找到距离相近的数据，一起返回
            List<String> ids = new LinkedList<>();
            ids.add((String) marker.getObject());
            List<String> mayClicked = findOverlappingMarkers(marker);
            ids.addAll(mayClicked);
            markerClickedListener.onMarkersClicked(ids);
        }
    }

    /**
     * Holds one map Marker and whether it is currently on the map. The add methods destroy any
     * earlier marker and add a draggable one with a random snippet; the update methods do nothing
     * until a marker exists.
     */
    public class MyMarker {
        public Marker marker;
        final Rect markerBounds = new Rect();
        public MarkerOptions options;
        public boolean added;

        public MyMarker() {
        }

        public MyMarker(String id) {
        }

        /**
         * Used for the focus marker in buildMap: the projection drawable, centred on the position.
         */
        public final void addDefaultMarker(LatLng latLng){
            if(marker != null){
                marker.destroy();
            }
            options = new MarkerOptions();
            options.position(latLng);
            options.snippet(UUID.randomUUID().toString());
            options.draggable(true);
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.bp_map_map_location_projection));
            options.anchor(0.5f, 0.5f);
            marker = aMap.addMarker(options);
            added = true;
        }

        public final void addMarkerWithIcon(LatLng latLng, BitmapDescriptor icon, float anchorX, float anchorY){
            if(marker != null){
                marker.destroy();
            }
            options = new MarkerOptions();
            options.position(latLng);
            options.snippet(UUID.randomUUID().toString());
            options.draggable(true);
            options.icon(icon);
            options.anchor(anchorX, anchorY);
            marker = aMap.addMarker(options);
            added= true;
        }

        /**
         * Takes the marker off the map but keeps this object, so ACTION_FOCUS later sees added as
         * false and adds a new marker.
         */
        public void removeMarker() {
            added = false;
            marker.remove();
        }

        /**
         * Centres the box horizontally on the marker's screen point and puts its bottom edge on
         * that point, matching the 0.5, 1.0 anchor of labelled markers. For a 120x40 box at screen
         * (300, 500) the result is left 240, top 460, right 360, bottom 500.
         */
        public Rect getMarkerBounds(Rect bitmapBounds) {
            Point point = aMap.getProjection().toScreenLocation(marker.getPosition());
            Rect markerBounds = new Rect(bitmapBounds);
            markerBounds.offset(point.x - (bitmapBounds.width() >> 1), point.y - bitmapBounds.height());
            return markerBounds;
        }

        /**
         * Negative resource ids are ignored; the position changes together with the icon.
         */
        public void updateIcon(int icon, LatLng latLng) {
            if (icon < 0) {
                return;
            }
            if (marker == null) {
                return;
            }
            marker.setIcon(BitmapDescriptorFactory.fromResource(icon));
            marker.setPosition(latLng);
        }

        /**
         * Needs both an icon and a position; if either is missing the marker stays unchanged.
         */
        public void updateIconAndPosition(BitmapDescriptor icon, LatLng latLng) {
            if (marker == null) {
                return;
            }
            if (latLng == null || icon == null) {
                return;
            }
            marker.setIcon(icon);
            marker.setPosition(latLng);
        }

        public void updatePosition(LatLng latLng) {
            if (marker == null) {
                return;
            }
            if (latLng == null) {
                return;
            }
            marker.setPosition(latLng);
        }

    }

    /**
     * Does nothing until buildMap has found an orientation sensor and set sensorManager; the
     * registered flag keeps repeated onResume calls from registering twice.
     */
    public void registerSensor() {
        if (!sensorEnabled) {
            return;
        }
        if (sensorManager == null || sensorRegistered) {
            return;
        }
        sensorRegistered = true;
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }


    public void unregisterSensor() {
        if (!sensorEnabled) {
            return;
        }
        if (sensorManager == null || !sensorRegistered) {
            return;
        }
        sensorRegistered = false;
        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * These setters only store flags. buildMap reads them once, so changing them after the map is
     * built does not create or remove the focus marker, focus info item or location source.
     */
    public void setStaticMarkEnabled(boolean staticMarkEnabled) {
        this.staticMarkEnabled = staticMarkEnabled;
    }

    public void setCameraChangeListener(OnCameraChangeListener cameraChangeListener) {
        this.cameraChangeListener = cameraChangeListener;
    }

    public void setMyLocationEnabled(boolean myLocationEnabled) {
        this.myLocationEnabled = myLocationEnabled;
    }

    public void setFocusMarkEnabled(boolean focusMarkEnabled) {
        this.focusMarkEnabled = focusMarkEnabled;
    }

    public void setFocusInfoWindowEnabled(boolean focusInfoWindowEnabled) {
        this.focusInfoWindowEnabled = focusInfoWindowEnabled;
    }
    /**
     * Create the target via this method.
     *
     * @return true if the map had already been built.
     */
    public boolean buildMap() {
        LogUtil.debug("BLUEPRINT_MAP", "Map build ");

        if (isMapBuilt()) {
            return true;
        }
        // mapBuilt is set before the listeners are attached, so processQueue can start scheduling
        // retries.
        mapView.setVisibility(View.VISIBLE);
        mapBuilt = true;
        if (aMap == null) {
            aMap = mapView.getMap();
            // Zooms by 8 levels once, only when the map object is first fetched.
            aMap.moveCamera(CameraUpdateFactory.zoomBy(8));
        }
        // 地图初始化完成只有的控制设置
        aMap.getUiSettings().setMyLocationButtonEnabled(showMyLocationButton);
        aMap.getUiSettings().setZoomControlsEnabled(showZoomControls);

        // 设置监听地图加载
        myMap = new MyMap();
        aMap.setOnMapLoadedListener(myMap);
         // 设置监听地图视角变化
        myCamera = new MyCamera();
        aMap.setOnCameraChangeListener(myCamera);

        // 设置屏幕中心十字是否显示
        locationPointer.setVisibility(staticMarkEnabled ? View.VISIBLE : View.GONE);

        // 设置传感器获取方向作为定位图标的旋转方向
        if (sensorEnabled) {
            sensorManager = SystemServiceFactory.getSensorManager();
            if (sensorManager != null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            }
            // Turns sensorEnabled off when either the manager or the orientation sensor is
            // missing, which also switches style 4 icons to the scope drawable.
            if (sensor == null || sensorManager == null) {
                sensorEnabled = false;
            }
            if (sensorEnabled) {
                sensorListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        // Accepts at most one applied reading per 100 ms. The heading plus screen
                        // rotation is folded into -180 to 180; for example a sum of 370 gives 10,
                        // and 270 gives -90. bearing holds the negated angle, so prevValue + angle
                        // is the change since the last applied reading, and changes under 3
                        // degrees are ignored without resetting the timer.
                        if (System.currentTimeMillis() - lastSensorTime < 100) {
                            return;
                        }
                        float angle;
                        boolean changed = false;
                        if (Sensor.TYPE_ORIENTATION == event.sensor.getType()) {
                            float prevValue = bearing;
                            angle = (event.values[0] + UIUtil.getScreenRotation()) % 360;
                            if (angle > 180) {
                                angle -= 360;

                            } else if (angle < -180) {
                                angle += 360;
                            }
                            if (Math.abs(prevValue + angle) < 3) {
                                return;
                            }
                            changed = true;
                            bearing = -angle;
                        }

                        if (changed) {
                            if (pointerMarker != null && pointerMarker.added) {
                                pointerMarker.marker.setRotateAngle(bearing);
                            }
                            lastSensorTime = System.currentTimeMillis();
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {

                    }
                };
            }
        }

        // 设置当前位置
        if (myLocationEnabled) {
            // Turns off the built-in button in favour of the custom one in uiSetting and registers
            // MyLocation as the source. Starting the client here as well does no harm, because
            // startLocationClient does nothing once a client exists.
            myLocation = new MyLocation();
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            aMap.setMyLocationEnabled(true);// 可触发定位并显示当前位置
            aMap.setLocationSource(myLocation);// 设置定位监听
            myLocation.startLocationClient();
        }

        // 设置覆盖物点击监听
        aMap.setOnMarkerClickListener(new MyMarkerListener());

        // 设置焦点图标
        if (focusMarkEnabled) {
            // The focus marker is created hidden at the starting camera target and stored under
            // IDENTIFIER_FOCUS; ACTION_FOCUS later shows and moves it. Message 0 is sent now, but
            // geocoding waits for focusLatLng, which is still null unless it was set earlier.
            MyMarker simpleMarker = new MyMarker();
            simpleMarker.addDefaultMarker(cameraTarget);
            simpleMarker.marker.setObject(IDENTIFIER_FOCUS);
            simpleMarker.marker.setVisible(false);
            markers.put(IDENTIFIER_FOCUS, simpleMarker);
            handler.sendEmptyMessage(0);
        }

        // 设置点击弹窗监听
        myInfoWindow = new MyInfoWindow();
        aMap.setInfoWindowAdapter(myInfoWindow);
        aMap.setOnInfoWindowClickListener(myInfoWindow);

        if (focusInfoWindowEnabled) {
            // The focus InfoItem exists only when focus info windows are enabled; setFocusInfo
            // depends on it.
            InfoItem item = new InfoItem();
            myInfoWindow.items.put(IDENTIFIER_FOCUS, item);
        }

        // Adds or removes the custom button according to uiSetting.visible, using the layer
        // attached in onViewCreated.
        uiSetting.refreshLocationButton();

        return false;
    }

    public boolean isMapBuilt() {
        return mapBuilt;
    }


    /**
     * Null events, and events whose isValid() is false, are dropped without being queued.
     */
    public void postEvent(MapEvent event) {
        if (event == null) {
            return;
        }
        if (shouldEnqueue(event)) {
            enqueueEvent(event);
        }
    }
    public static boolean shouldEnqueue(MapEvent event) {
        return isQueueable(event);
    }

    public static boolean isQueueable(MapEvent event) {
        return event.isValid();
    }

    /**
     * Tries to run the queue at once; if the map is not ready, the event waits in the queue.
     */
    public final void enqueueEvent(MapEvent event){
        eventQueue.offer(event);
        processQueue();
    }
    /**
     * Reads every possible field from the event's Bundle first, applies the action, and then, if
     * the event asks for a camera move, moves with the position data left over. The my-location
     * actions replace latLng with myLatLng, so those events move the camera to the user.
     */
    public void handleEvent(MapEvent event) {
        LogUtil.debug("BLUEPRINT_MAP", "handle event, action = " + event.getAction()
                + ", isMove = " + event.isMoveCamera());

        Bundle data = event.getData();
        LatLng latLng = data.getParcelable(BUNDLE_LAT_LNG);
        LatLngBounds bounds = data.getParcelable(BUNDLE_BOUNDS);
        // -1 means no zoom was given; only positive levels are applied.
        float boundsZoomLevel = data.getFloat(BOUNDS_ZOOM_LEVEL, -1F);
        float px = data.getFloat(BUNDLE_X_PIXEL, 0);
        float py = data.getFloat(BUNDLE_Y_PIXEL, 0);
        String id = data.getString(BUNDLE_IDENTIFIER);
        switch (event.getAction()) {
            // Creates the location marker on first use and afterwards only swaps its icon and
            // position; without a fix nothing happens.
            case MapEvent.ACTION_MY_LOCATION:
                latLng = myLatLng;
                if (latLng == null) {
                    break;
                }
                int locationPinResId = getMarkerIconRes(event.getMarkerStyle());
                if (locationMarker == null) {
                    locationMarker = new MyMarker();
                }
                if (!locationMarker.added) {
                    locationMarker.addMarkerWithIcon(latLng, BitmapDescriptorFactory.fromResource(locationPinResId), 0.5f, 0.5f);
                } else {
                    locationMarker.updateIcon(locationPinResId, latLng);
                }
                break;
            // Like the location case but for pointerMarker. With FLAG_ADDRESS on first creation it
            // also requests a reverse geocode, which still runs only when the focus marker is
            // enabled and focusLatLng is set.
            case 10:
                latLng = myLatLng;
                if (latLng == null) {
                    break;
                }
                int pointerPinResId = getMarkerIconRes(event.getMarkerStyle());
                if (pointerMarker == null) {
                    pointerMarker = new MyMarker();
                }
                if (!pointerMarker.added) {
                    pointerMarker.addMarkerWithIcon(latLng, BitmapDescriptorFactory.fromResource(pointerPinResId), 0.5f, 0.5f);
                    if (MapUtils.hasFlag(event.getFlags(), MapEvent.FLAG_ADDRESS)) {
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    pointerMarker.updateIcon(pointerPinResId, latLng);
                }
                break;
            case 11:
                // Adds or updates a labelled marker whose icon is its rendered info view, anchored
                // at the bottom centre. An unchanged InfoItem only moves the marker; a changed one
                // rebuilds the view and icon. An empty id does nothing.
                if (!TextUtils.isEmpty(id)) {
                    MyMarker marker = markers.get(id);
                    InfoItem newItem = new InfoItem();
                    newItem.title = data.getString(BUNDLE_TITLE);
                    newItem.content = data.getString(BUNDLE_CONTENT);
                    newItem.marked = data.getBoolean(BUNDLE_MARK);
                    newItem.style = data.getInt(BUNDLE_STYLE, -1);
                    InfoItem oldInfo = myInfoWindow.items.get(id);
                    if (marker == null) {
                        marker = new MyMarker(id);
                        // The marker must be in markers and its item in items before buildInfoView
                        // runs, because createInfoLayout builds a layout only for ids that
                        // hasMarkerOf finds.
                        markers.put(id, marker);
                        myInfoWindow.items.put(id, newItem);
                        marker.addMarkerWithIcon(latLng, BitmapDescriptorFactory.fromView(myInfoWindow.buildInfoView(id)), 0.5F, 1.0F);
                        marker.marker.setObject(id);
                    } else if (!newItem.equals(oldInfo)) {
                        myInfoWindow.items.put(id, newItem);
                        marker.updateIconAndPosition(BitmapDescriptorFactory.fromView(myInfoWindow.buildInfoView(id)), latLng);
                    } else {
                        marker.updatePosition(latLng);
                    }
                }
                break;
            case 12:
                // Destroys the map marker and forgets the id; its InfoItem stays in items.
                if (!TextUtils.isEmpty(id)) {
                    MyMarker marker = markers.get(id);
                    if (marker != null) {
                        marker.marker.destroy();
                        markers.remove(id);
                    }
                }
                break;
            // This clears every labelled marker. The focus marker under IDENTIFIER_FOCUS stays, so
            // getFocusMarker() is still non-null afterwards.
            case 13:
                MyMarker focus = getFocusMarker();
                for (MyMarker marker : markers.values()) {
                    if (marker != null && marker != focus) {
                        marker.marker.destroy();
                    }
                }
                markers.clear();
                if (focus != null) {
                    markers.put(IDENTIFIER_FOCUS, focus);
                }
                break;
            // Handles UI-setting flags; see handleUiSettingEvent.
            case 100:
                handleUiSettingEvent(event);
                break;
            // Needs a position and a focus marker from buildMap. The marker is added once and then
            // updated. With FLAG_ADDRESS and no text supplied, a geocode is requested 100 ms later
            // and repeated requests collapse; when text is supplied, it is shown directly if focus
            // info windows are enabled.
            case MapEvent.ACTION_FOCUS:
                if (latLng != null) {
                    focusLatLng = latLng;
                    focusIconRes = getMarkerIconRes(event.getMarkerStyle());

                    String infoTitle = data.getString(BUNDLE_TITLE);
                    String infoContent = data.getString(BUNDLE_CONTENT);

                    MyMarker focusMarker = getFocusMarker();
                    if (!focusMarker.added) {
                        focusMarker.addMarkerWithIcon(focusLatLng,
                                BitmapDescriptorFactory.fromResource(focusIconRes), 0.5F, 0.5F);

                    }
                    focusMarker.updateIcon(focusIconRes, focusLatLng);
                    focusMarker.marker.setVisible(true);
                    getFocusMarker().marker.setPosition(focusLatLng);
                    if (MapUtils.hasFlag(event.getFlags(), MapEvent.FLAG_ADDRESS)) {
                        if (TextUtils.isEmpty(infoTitle) && TextUtils.isEmpty(infoContent)) {
                            handler.removeMessages(0);
                            handler.sendEmptyMessageDelayed(0, 100);

                        } else if (focusInfoWindowEnabled) {
                            myInfoWindow.setFocusInfo(infoTitle, infoContent);
                            getFocusMarker().marker.showInfoWindow();
                        }
                    }
                }
                break;
            case 3:
                // Takes the focus marker off the map and clears focusLatLng, which also makes
                // later geocode answers return early.
                focusLatLng = null;
                focusIconRes = 0;
                getFocusMarker().removeMarker();
                break;
            case 21:
                // Starts or stops the location client on demand; both need myLocation, which
                // exists only when buildMap ran with my-location enabled.
                myLocation.startLocationClient();
                break;
            case 20:
                myLocation.stopLocationClient();
                break;

            default:
        }
        // Priority order: a position, with an optional zoom and pixel offset; otherwise bounds,
        // with the offset applied after the move through recenterPending; otherwise a raw pixel
        // scroll when either pixel value is non-zero.
        if (event.isMoveCamera()) {
            LogUtil.debug("BLUEPRINT_MAP", "is need delta = " + hasPixelOffset());
            if (latLng != null) {
                if (boundsZoomLevel > 0) {
                    myMap.zoomToLevel(boundsZoomLevel);
                }

                if (hasPixelOffset()) {
                    latLng = offsetLatLng(latLng);
                }
                LogUtil.debug("BLUEPRINT_MAP", "move to " + latLng);
                myMap.moveToLatLng(latLng);

            } else if (bounds != null) {
                LogUtil.debug("BLUEPRINT_MAP", "move to " + bounds);
                if (hasPixelOffset()) {
                    recenterPending = true;
                }
                myMap.moveToBounds(bounds);

            } else if (Float.compare(px, 0) != 0 || Float.compare(py, 0) != 0) {
                LogUtil.debug("BLUEPRINT_MAP", "move to Pixel" + px + "," + py);
                myMap.scrollByPixels(px, py);
            }
        }
    }

    /**
     * Flag 256 carries the visibility value; 1024 applies it to the custom location button and
     * 2048 to the zoom controls, so one event can change both.
     */
    public void handleUiSettingEvent(MapEvent event) {
        // CUSTOM
        boolean visible = MapUtils.hasFlag(event.getFlags(), 256);
        if (MapUtils.hasFlag(event.getFlags(), 1024)) {
            uiSetting.setButtonVisible(visible).refreshLocationButton();
        }
        if (MapUtils.hasFlag(event.getFlags(), 2048)) {
            aMap.getUiSettings().setZoomControlsEnabled(visible);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        geocodeSearch = new GeocodeSearch(getActivity().getApplicationContext());
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode) {
                geocodingInProgress = false;
                if (focusLatLng == null) {
                    return;
                }
                if (regeocodeResult != null) {
                    RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();
                    getFocusMarker().marker.setPosition(focusLatLng);
                    if (focusInfoWindowEnabled && address != null) {
                        myInfoWindow.setFocusInfo(address.getBuilding(), address.getFormatAddress());
                        getFocusMarker().marker.showInfoWindow();
                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode) {

            }
        });

        boolean initModel = false;
        Bundle bundle = getArguments();
        if (null != bundle) {
            initModel = bundle.getBoolean(INIT_MODEL, false);
            staticMarkEnabled = bundle.getBoolean(IsMyStaticMark, staticMarkEnabled);
            myLocationEnabled = bundle.getBoolean(IsMyLocation, myLocationEnabled);
            focusMarkEnabled = bundle.getBoolean(IsFocusMark, focusMarkEnabled);
            focusInfoWindowEnabled = bundle.getBoolean(IsFocusInfoWindow, focusInfoWindowEnabled);
            showMyLocationButton = bundle.getBoolean(isShowMyLocationButton, showMyLocationButton);
            showZoomControls = bundle.getBoolean(isShowZoomControls,showZoomControls);

        }
        if (initModel) {
            buildMap();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapLayout = LayoutInflater.from(getContext().getApplicationContext()).inflate(R.layout.bp_map_map_fragment, container, false);
        mapView = mapLayout.findViewById(R.id.map_view);
        locationPointer = mapLayout.findViewById(R.id.map_location_pointer);
        customLayer = mapLayout.findViewById(R.id.map_custom_layer);
        mapView.onCreate(savedInstanceState);
        initProgressDialog();
        return mapLayout;
    }


    @Override
    public void onDestroy() {
        if (mapView != null) {
            // 销毁地图
            mapView.onDestroy();
        }
        handler.removeMessages(0);
        handler.removeMessages(3);
        handler.removeMessages(1);
        handler.removeMessages(2);
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        // Clearing mapLoaded makes processQueue hold events again until the map loads once more.
        mapLoaded = false;
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            // 在activity执行onLowMemory时执行mapView.onLowMemory();
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            // 在activity执行onPause时执行mapView.onPause ()，暂停地图的绘制
            mapView.onPause();
        }
        // Location updates and the sensor are stopped while paused. onResume starts both again.
        unregisterSensor();

        if(myLocation != null) {
            myLocation.stopLocationClient();
        }
    }

    @Override
    public void onResume() {
        // Assumes onCreateView has run, so mapView is set.
        super.onResume();
        // 在activity执行onResume时执行mapView.onResume ()，重新绘制加载地图
        mapView.onResume();
        registerSensor();
        if (myLocation != null) {
            myLocation.startLocationClient();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 在activity执行onSaveInstanceState时执行mapView.onSaveInstanceState (outState)，保存地图当前的状态
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        uiSetting.setLayer(customLayer);
    }

    /**
     * Maps a marker style to a drawable. Unknown styles get a transparent icon, and style 4
     * depends on whether the orientation sensor is available.
     */
    public int getMarkerIconRes(int markerStyle) {
        switch (markerStyle) {
            case 1:
                return R.drawable.bp_map_map_scope;
            case 2:
                return R.drawable.bp_map_map_deviate;
            case MapEvent.STYLE_PROJECTION:
                return R.drawable.bp_map_map_location_projection;
            case 4:
                return sensorEnabled ? R.drawable.bp_map_map_position_navigation : R.drawable.bp_map_map_scope;
            case MapEvent.STYLE_ME:
                return R.drawable.bp_map_map_me;
            case 6:
                return R.drawable.bp_map_map_me2;
            default:
                return R.drawable.bp_map_icon_transparent;
        }
    }

    /**
     * Converts to screen pixels, shifts by offsetPoint and converts back. For example, with an
     * offset of (0, -100) the camera centres on the point 100 px above the target, so the target
     * appears 100 px below the centre.
     */
    public final LatLng offsetLatLng(LatLng latLng) {
        Point src = aMap.getProjection().toScreenLocation(latLng);
        src.offset(offsetPoint.x, offsetPoint.y);
        return aMap.getProjection().fromScreenLocation(src);
    }

    /**
     * Compares the strings with null handled, so a null identifier is never the focus id.
     */
    public static boolean isFocusIdentifier(CharSequence identifier) {
        return TextUtils.equals(IDENTIFIER_FOCUS, identifier);
    }

    public final boolean hasPixelOffset() {
        return offsetPoint.x != 0 || offsetPoint.y != 0;
    }

    /**
     * Events run only after onMapLoaded. Until then the queue is retried every 500 ms, but only if
     * buildMap has run; otherwise it waits for the next post or onMapLoaded. While my-location is
     * enabled and no fix exists yet, only the first queued event whose canRunWithoutLocation() is true may run. All others stay
     * queued in order and are retried every 500 ms. Each handled event recurses, so one call
     * drains the queue as far as it can.
     */
    public final void processQueue() {
        if (eventQueue.isEmpty()) {
            return;
        }
        if (!mapLoaded) {
            handler.removeMessages(3);
            if (mapBuilt) {
                handler.sendEmptyMessageDelayed(3, 500);
            }
            return;
        }
        if (myLocationEnabled && (myLocation == null || !myLocation.hasLocation())) {
            MapEvent potential = null;
            for (MapEvent me : eventQueue) {
                if (me.canRunWithoutLocation()) {
                    potential = me;
                    break;
                }
            }
            if (potential == null) {
                handler.removeMessages(3);
                handler.sendEmptyMessageDelayed(3, 500);
            } else {
                eventQueue.remove(potential);
                handleEvent(potential);
                processQueue();
            }
            return;
        }
        handleEvent(eventQueue.poll());
        processQueue();
    }

    /**
     * True only for labelled markers: non-empty, non-focus ids present in markers.
     */
    public final boolean hasMarkerOf(String id) {
        return !isFocusIdentifier(id) && !TextUtils.isEmpty(id) && markers.containsKey(id);
    }

    /**
     * Null until buildMap runs with focusMarkEnabled set.
     */
    public final MyMarker getFocusMarker() {
        return markers.get(IDENTIFIER_FOCUS);
    }

    public final void initProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(null);
        progressDialog.setMessage(getString(R.string.bp_please_wait));
        progressDialog.setIndeterminate(true);
    }

    /**
     * Manages a custom my-location button in the overlay layer, tagged "location" so
     * refreshLocationButton can find it. visible decides whether the button is added or removed,
     * and repeated refreshes never add a second copy.
     */
    public class CustomUISetting {
        public boolean visible;
        public ViewGroup layer;

        public void refreshLocationButton() {
            if (layer == null) {
                return;
            }
            View btnView = layer.findViewWithTag("location");
            if (visible) {
                if (btnView == null) {
                    btnView = createLocationButton();
                    if (btnView != null) {
                        layer.addView(btnView);
                    }
                }
            } else {
                if (btnView != null) {
                    layer.removeView(btnView);
                }
            }

        }

        @Nullable
        public View createLocationButton() {
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            ImageView btnView = new ImageView(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
            int margin = UIUtil.dp2px(activity, 10);
            layoutParams.setMargins(margin, margin, margin, margin);
            btnView.setLayoutParams(layoutParams);
            btnView.setImageResource(R.drawable.bp_map_map_position);
            btnView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myLatLng != null) {
                        myMap.moveToLatLng(myLatLng);
                    }
                }
            });
            return btnView;
        }

        /**
         * Both setters return this so calls can be chained, as handleUiSettingEvent does with
         * refreshLocationButton.
         */
        public CustomUISetting setLayer(ViewGroup layer) {
            this.layer = layer;
            return this;
        }


        public CustomUISetting setButtonVisible(boolean visible) {
            this.visible = visible;
            return this;
        }
    }
}
