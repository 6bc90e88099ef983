/*
 * Lets the user pick a place and returns it as extras. The start point comes from the options
 * JSON, or else from the first location fix; setCenter then looks up that point's address and
 * starts a nearby search. Search results reach the page through the delegate callbacks:
 * onSearchTypeChanged clears the list and resets the selection, and onSearchResult appends each
 * page. Camera moves are debounced on a main-thread handler and start a new center only when the
 * map has moved more than 10 m from both the current center and any point the code moved the map
 * to itself. selected is an adapter position, and it shifts by one whenever the center row is
 * shown.
 */
package blueprint.capture.map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import blueprint.capture.map.bean.IPlacesData;
import blueprint.capture.map.places.IMapPlacesSearchDelegate;
import blueprint.capture.map.places.MapPlacesSearchForGaode;

/**
 * 选择位置页面（LocationDriver.selectLocation，请求码 11005）。地图中心的十字是选点，地图停下后在
 * 中心搜索附近的地点；列表第一项是中心点本身，后面是附近地点，滚到底加载下一页；搜索框按名称搜索地点。
 * 点选一项后“确定”返回它的 longitude、latitude、address（名称）、province、city、county，“取消”或返回键
 * 返回 RESULT_CANCELED。
 * <p>
 * 页面参数（可选，extra "options" 中的 JSON）：latitude、longitude 起始中心（没有时用当前位置），
 * radius 附近搜索半径（米）。
 */
public class SelectLocationActivity extends FragmentActivity
        implements IMapPlacesSearchDelegate, MapFragment.OnCameraChangeListener {

    /**
     * Holds the options as a JSON string; LocationDriver.selectLocation fills it.
     */
    public static final String EXTRA_OPTIONS = "options";

    // 结果的 extra，SelectLocationDriver 按这些名字读取
    public static final String RESULT_LONGITUDE = "longitude";
    /**
     * The doubles are written from getLatLon, first as latitude and second as longitude.
     */
    public static final String RESULT_LATITUDE = "latitude";
    public static final String RESULT_ADDRESS = "address";
    public static final String RESULT_PROVINCE = "province";
    public static final String RESULT_CITY = "city";
    public static final String RESULT_COUNTY = "county";

    /** 地图停下这么久以后才按新的中心搜索。 */
    private static final long CAMERA_SETTLE_MILLIS = 500;
    /** 地图中心移动超过这个距离（米）才重新搜索。 */
    private static final float MOVE_THRESHOLD_METERS = 10;

    public MapFragment mapFragment;
    public MapPlacesSearchForGaode placesSearch;
    public GeocodeSearch geocodeSearch;
    public EditText searchText;
    public ListView listView;
    public PlacesAdapter adapter;

    /**
     * Passed to searchNearby as it is; 0 when the options give no radius.
     */
    public long radius;
    /** 当前附近搜索的中心。 */
    public LatLng center;
    /** 列表第一项：中心点本身（附近搜索时）。 */
    public IPlacesData centerPlace;
    /** 搜到的地点（不含中心点）。 */
    public final List<IPlacesData> places = new ArrayList<>();
    /**
     * Set when the delegate reports search type 2; it hides the center row, and tapping a row then
     * moves the map.
     */
    public boolean textMode;
    /**
     * An adapter position, or -1 for none; in nearby mode 0 is the center row.
     */
    public int selected = -1;
    /**
     * Blocks loadNextPage while a request is running; a type change or a page request sets it, and
     * any result clears it.
     */
    public boolean loading;
    /**
     * Only the first fix is handled; later updates are ignored.
     */
    public boolean locationShown;
    /** 中心点所在城市，文字搜索优先这个城市。 */
    public String city;

    /**
     * The latest target from onCameraChange, read when the debounce fires.
     */
    public LatLng cameraTarget;
    /** 程序移动地图的目标，地图停在这里时不重新搜索。 */
    public LatLng movedTo;
    /**
     * Bound to the main looper, so onCameraSettled runs on the UI thread; onDestroy drops its
     * pending posts.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable cameraSettled = new Runnable() {
        @Override
        public void run() {
            onCameraSettled();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bp_map_activity_select_location);

        LatLng initial = null;
        String options = getIntent().getStringExtra(EXTRA_OPTIONS);
        if (!TextUtils.isEmpty(options)) {
            try {
                JSONObject json = new JSONObject(options);
                // optDouble gives NaN for a missing or non-numeric key, so the check below treats
                // both as no start point.
                double latitude = json.optDouble("latitude");
                double longitude = json.optDouble("longitude");
                if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                    initial = new LatLng(latitude, longitude);
                }
                radius = json.optLong("radius", 0);
            } catch (JSONException e) {
                // 参数不是 JSON 时按没有参数处理
            }
        }

        findViewById(R.id.bp_map_select_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends no data; the back key also finishes the page without setting a
                // result.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.bp_map_select_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        searchText = findViewById(R.id.bp_map_select_search_text);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.bp_map_select_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchText.getText().toString());
            }
        });

        adapter = new PlacesAdapter();
        listView = findViewById(R.id.bp_map_select_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(position);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 最后一项露出来时加载下一页
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadNextPage();
                }
            }
        });

        // Delegate callbacks for nearby and text results come back to this activity.
        placesSearch = new MapPlacesSearchForGaode(this);
        placesSearch.setDelegate(this);
        // One GeocodeSearch serves every center lookup; decodeCenter replaces its listener on each
        // call.
        geocodeSearch = new GeocodeSearch(getApplicationContext());

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.bp_map_select_map);
        if (fragment instanceof MapFragment) {
            mapFragment = (MapFragment) fragment;
        } else {
            mapFragment = new MapFragment();
            Bundle args = new Bundle();
            args.putBoolean("INIT_MODEL", true);
            args.putBoolean("IsMyStaticMark", true);
            args.putBoolean("IsMyLocation", true);
            args.putBoolean("IsFocusMark", true);
            args.putBoolean("isShowZoomControls", true);
            mapFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.bp_map_select_map, mapFragment).commit();
        }
        // Set after either branch, so both a reused and a new fragment report camera and location
        // changes here.
        mapFragment.setCameraChangeListener(this);

        if (initial != null) {
            // moveMap records movedTo first, so when the camera settles on this point it does not
            // start a second search.
            moveMap(initial);
            setCenter(initial);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 新的搜索中心：中心点排在列表第一，查它的地址，搜索它附近的地点。
     */
    public void setCenter(LatLng latLng) {
        // Assigned before the lookup, so the listener's latLng.equals(center) test compares
        // against this point.
        center = latLng;
        // A new object each time; it keeps the pin label as its name until the address arrives.
        centerPlace = placesSearch.createPlacesData();
        centerPlace.setLatLon(latLng.latitude, latLng.longitude);
        centerPlace.setName(getString(R.string.bp_map_pin_position));
        decodeCenter(latLng);
        // isLocationCurrent later accepts only results whose coordinates equal this center
        // exactly.
        placesSearch.searchNearby(latLng.latitude, latLng.longitude, radius);
    }

    public void decodeCenter(final LatLng latLng) {
        // Each listener captures its own latLng, so the callback can tell whether the center is
        // still the same.
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int resultCode) {
                // 中心已经换了的结果不要
                if (result == null || !latLng.equals(center) || result.getRegeocodeAddress() == null) {
                    return;
                }
                RegeocodeAddress address = result.getRegeocodeAddress();
                // Uses the building name when there is one, otherwise the formatted address.
                centerPlace.setName(TextUtils.isEmpty(address.getBuilding())
                        ? address.getFormatAddress() : address.getBuilding());
                centerPlace.setAddress(address.getFormatAddress());
                centerPlace.setProvince(address.getProvince());
                centerPlace.setCity(address.getCity());
                centerPlace.setDistrict(address.getDistrict());
                // Remembered for text searches, which pass it to setCity.
                city = address.getCity();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int resultCode) {
            }
        });
        geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(
                new LatLonPoint(latLng.latitude, latLng.longitude), LocationDriver.DECODE_RADIUS, "autonavi"));
    }

    /**
     * 按名称搜索；文字为空时回到中心点附近的地点。
     */
    public void search(String text) {
        hideKeyboard();
        // Null counts as empty, and trimming makes a space-only query return to nearby places.
        String keyword = text == null ? "" : text.trim();
        if (keyword.isEmpty()) {
            // Before any center exists, an empty search does nothing.
            if (center != null) {
                placesSearch.searchNearby(center.latitude, center.longitude, radius);
            }
            return;
        }
        // city stays null until the first reverse lookup succeeds.
        placesSearch.setCity(city);
        placesSearch.searchText(keyword);
    }

    public void loadNextPage() {
        // An empty page parameter means no further page, so the scroll listener stops here at the
        // end.
        if (loading || TextUtils.isEmpty(placesSearch.getPageParam())) {
            return;
        }
        loading = true;
        placesSearch.search();
    }

    /**
     * 点选一项：焦点标记移到它；文字搜索的结果可能在别处，地图也移过去。
     */
    public void select(int position) {
        // getItem returns null for -1 or any out-of-range position, so stale taps are ignored.
        IPlacesData place = adapter.getItem(position);
        if (place == null) {
            return;
        }
        selected = position;
        adapter.notifyDataSetChanged();
        Pair<Double, Double> latLon = place.getLatLon();
        LatLng latLng = new LatLng(latLon.first, latLon.second);
        // Text results can lie far away, so the map moves there and movedTo is set; nearby rows
        // only move the focus marker while the camera stays put.
        if (textMode) {
            moveMap(latLng);
        } else {
            mapFragment.postEvent(new MapEvent(MapEvent.ACTION_FOCUS).setLatLng(latLng)
                    .setMarkerStyle(MapEvent.STYLE_PROJECTION).setRunWithoutLocation(true));
        }
    }

    public void moveMap(LatLng latLng) {
        movedTo = latLng;
        mapFragment.postEvent(new MapEvent(MapEvent.ACTION_FOCUS).setLatLng(latLng)
                .setMarkerStyle(MapEvent.STYLE_PROJECTION).setMoveCamera(true).setRunWithoutLocation(true));
    }

    public void confirm() {
        // With selected at -1, for example a text search with no results, confirm does nothing and
        // the page stays open.
        IPlacesData place = adapter.getItem(selected);
        if (place == null) {
            return;
        }
        Pair<Double, Double> latLon = place.getLatLon();
        Intent data = new Intent();
        data.putExtra(RESULT_LATITUDE, latLon.first);
        data.putExtra(RESULT_LONGITUDE, latLon.second);
        // The address extra carries the place name and falls back to the address when the name is
        // empty.
        data.putExtra(RESULT_ADDRESS, TextUtils.isEmpty(place.name()) ? place.getAddress() : place.name());
        data.putExtra(RESULT_PROVINCE, place.getProvince());
        data.putExtra(RESULT_CITY, place.getCity());
        // The county result is filled from the place's district.
        data.putExtra(RESULT_COUNTY, place.getDistrict());
        setResult(RESULT_OK, data);
        finish();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
    }

    // ---- MapFragment.OnCameraChangeListener

    /**
     * 第一次定位：标出我的位置；没有给起始中心时，以这里为中心。
     */
    @Override
    public void onLocationUpdated(Location location) {
        // The camera fires as the map first appears, but onCameraSettled needs a center, so
        // nothing is searched until this runs or a start point exists.
        if (locationShown) {
            return;
        }
        locationShown = true;
        // The center is still null only when the options gave no start point, so the map centers
        // on me.
        boolean atMe = center == null;
        mapFragment.postEvent(new MapEvent(MapEvent.ACTION_MY_LOCATION)
                .setMarkerStyle(MapEvent.STYLE_ME).setMoveCamera(atMe));
        if (atMe) {
            LatLng me = new LatLng(location.getLatitude(), location.getLongitude());
            // Marks my position as a move made by the code, so the settled camera there does not
            // search again.
            movedTo = me;
            setCenter(me);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        cameraTarget = cameraPosition.target;
        // Each change restarts the 500 ms timer; changes at 0, 200 and 400 ms fire once, at 900
        // ms.
        handler.removeCallbacks(cameraSettled);
        handler.postDelayed(cameraSettled, CAMERA_SETTLE_MILLIS);
    }

    /**
     * 用户拖动地图停下后，以新的地图中心搜索附近。程序移到的位置不算。
     */
    public void onCameraSettled() {
        // A drag shorter than 10 m, or arriving where the code itself moved the map, keeps the
        // current results.
        if (center == null || cameraTarget == null
                || isNear(cameraTarget, center) || (movedTo != null && isNear(cameraTarget, movedTo))) {
            return;
        }
        // Cleared so a later drag back near that point does search.
        movedTo = null;
        // The list goes back to nearby mode, so the old query text is cleared.
        searchText.setText("");
        setCenter(cameraTarget);
    }

    public static boolean isNear(LatLng a, LatLng b) {
        float[] distance = new float[1];
        // Writes the distance in meters into distance[0].
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, distance);
        return distance[0] < MOVE_THRESHOLD_METERS;
    }

    // ---- IMapPlacesSearchDelegate

    @Override
    public void onSearchTypeChanged(int newType, int oldState) {
        textMode = newType == 2;
        places.clear();
        // Nearby mode preselects the center row at 0; text mode selects nothing until results
        // arrive.
        selected = textMode ? -1 : 0;
        // Stops scroll-triggered page requests before the first page of the new search returns.
        loading = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchResult(int status, boolean ok, List<IPlacesData> result) {
        loading = false;
        if (ok && result != null) {
            // Pages accumulate; the list is cleared only by onSearchTypeChanged.
            places.addAll(result);
            // In text mode this selects the first result once results exist.
            if (selected < 0 && adapter.getCount() > 0) {
                selected = 0;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean isLocationCurrent(double latitude, double longitude) {
        // Exact equality on both coordinates; in text mode no nearby result is accepted.
        return center != null && !textMode
                && Double.compare(center.latitude, latitude) == 0
                && Double.compare(center.longitude, longitude) == 0;
    }

    @Override
    public boolean isRequestCurrent(int requestId, int state) {
        return requestId == state;
    }

    @Override
    public void onTextSearched(boolean pageLoad) {
        // The keyboard is hidden only for the first page, not for later pages.
        if (!pageLoad) {
            hideKeyboard();
        }
    }

    /**
     * 列表：附近搜索时中心点在最前，选中的一项有标记。
     */
    public class PlacesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The center row adds one; for example, 20 places in nearby mode give 21 rows.
            return places.size() + (hasCenterItem() ? 1 : 0);
        }

        public boolean hasCenterItem() {
            return !textMode && centerPlace != null;
        }

        @Override
        public IPlacesData getItem(int position) {
            if (position < 0 || position >= getCount()) {
                return null;
            }
            if (hasCenterItem()) {
                // Nearby positions shift by one, so row 1 is places.get(0).
                return position == 0 ? centerPlace : places.get(position - 1);
            }
            return places.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one instead of inflating a new one.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.bp_map_item_place, parent, false);
            IPlacesData place = getItem(position);
            TextView name = view.findViewById(R.id.bp_map_place_name);
            TextView address = view.findViewById(R.id.bp_map_place_address);
            name.setText(place.name());
            address.setText(place.getAddress());
            address.setVisibility(TextUtils.isEmpty(place.getAddress()) ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.bp_map_place_check)
                    .setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }
}
