/*
 * Exercises the location jobs end to end under Robolectric: each test launches the page through
 * the harness, starts a job by name and waits for its answer. GPS fixes are fed into the shadow
 * LocationManager in a loop so the AMap client picks them up, while idle calls advance the looper.
 * Screens that the driver starts for a result are rebuilt with Robolectric and driven by clicks,
 * and their result is routed back to the page activity. Later tests reach into MapFragment and
 * SelectLocationActivity fields directly to check markers, focus lookups and search paging.
 */
package blueprint.capture.map;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.norvaza.kuaixiao.AppHarness;
import com.norvaza.kuaixiao.AppHarness.Answer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The location jobs as the page calls them, through the location capture the app registers (LocationDriver). */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    static final double LAT = 39.9087, LON = 116.3975; // 天安门 (WGS84; AMap answers in GCJ-02, some 600 m off)
    final AppHarness h = new AppHarness();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by screen() and read by resultOf(), so a screen must be obtained before its result is
     * delivered.
     */
    Intent screenIntent;

    @Before
    public void setUp() {
        // Both permissions are granted up front so the jobs run without a prompt; the denial test
        // overrides this grant.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        AppHarness.reset();
    }

    /** The device's GPS reports a fix now (AMap's client listens to LocationManager once started). */
    void fix() {
        // Time, elapsed realtime and accuracy are all filled in so the platform treats the fix as
        // complete.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT);
        l.setLongitude(LON);
        l.setAltitude(43.5);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** Waits for the answer to a call, the GPS giving fixes meanwhile. */
    Answer answerWithFixes(Answer[] pending) {
        // Allows up to 30 rounds of a fix plus 500 ms of idle, 15 s of looper time in all. If no
        // answer comes, null is returned and the caller's json() call fails the test.
        for (int i = 0; i < 30 && pending[0] == null; i++) {
            fix();
            AppHarness.idle(500);
        }
        return pending[0];
    }

    static boolean near(double a, double b) {
        // A tolerance of 0.01 degree, about 1.1 km of latitude, absorbs the shift between the fed
        // coordinates and the answered ones.
        return Math.abs(a - b) < 0.01;
    }

    /** The screen the driver started for a result, created as Android would. */
    <T extends Activity> T screen(Class<T> type) {
        AppHarness.idle(50);
        // Consumes the next activity started for a result, so each call sees the screen started
        // since the previous call.
        screenIntent = shadowOf(h.activity).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), screenIntent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(type, screenIntent).setup().get();
    }

    /** The finished screen's result goes back to the page's activity. */
    Answer resultOf(Activity screen, Answer[] pending) throws Exception {
        assertTrue(screen.isFinishing());
        // Delivers the screen's result code and data to the page activity's onActivityResult.
        shadowOf(h.activity).receiveResult(screenIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The answer arrives asynchronously, so the wait allows up to 3000 ms for it.
        AppHarness.waitFor(() -> pending[0] != null, 3000);
        return pending[0];
    }

    @Test
    public void getLocationAnswersTheFixWithItsAddress() throws Exception {
        h.launch();
        // The answer carries the fed fix together with the reverse-geocoded address of that point.
        JSONObject got = answerWithFixes(h.start("getLocation", null)).json();
        assertTrue(near(got.getDouble("latitude"), LAT) && near(got.getDouble("longitude"), LON));
        assertEquals(43.5, got.getDouble("altitude"), 0.01);
        assertEquals("北京市东城区", got.getString("name"));
        assertEquals("北京市", got.getString("province"));
        assertEquals("东城区", got.getString("district"));
    }

    @Test
    public void getLocationFailsWhenPermissionIsDenied() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        h.launch();
        Answer[] pending = h.start("getLocation", null);
        AppHarness.idle(50);
        // The test checks that the job asked for permission with request code 12006, then answers
        // that request with both permissions denied.
        assertEquals(12006, shadowOf(h.activity).getLastRequestedPermission().requestCode);
        h.activity.onRequestPermissionsResult(12006, shadowOf(h.activity).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppHarness.idle(50);
        // A denial answers with fail status and the job's error message, and no location.
        assertEquals("fail 获取位置信息失败", String.valueOf(pending[0]));
    }

    @Test
    public void getAltitudeAnswersTheFixsAltitude() throws Exception {
        h.launch();
        JSONObject got = answerWithFixes(h.start("getAltitude", null)).json();
        assertTrue(near(got.getDouble("latitude"), LAT) && near(got.getDouble("longitude"), LON));
        assertEquals(43.5, got.getDouble("altitude"), 0.01);
    }

    @Test
    public void selectLocationOpensAtTheFixAndReturnsTheChosenPlace() throws Exception {
        h.launch();
        Answer[] pending = h.start("selectLocation", null);
        SelectLocationActivity s = screen(SelectLocationActivity.class);
        // The screen centers on the first fix it receives, so fixes are fed until center is set.
        for (int i = 0; i < 30 && s.center == null; i++) {
            fix();
            AppHarness.idle(500);
        }
        assertTrue(near(s.center.latitude, LAT) && near(s.center.longitude, LON));
        AppHarness.idle(100);
        // Row 0 is the address of the center, and the rows after it are nearby places, 11 rows in
        // all here.
        assertEquals("北京市东城区", s.adapter.getItem(0).name());
        assertEquals("南河沿咖啡馆", s.adapter.getItem(1).name());
        assertEquals(11, s.adapter.getCount());

        s.searchText.setText("故宫");
        s.findViewById(R.id.bp_map_select_search_button).performClick();
        AppHarness.idle(100);
        // The text search replaces the nearby list with its single match, which is then selected
        // and confirmed.
        assertEquals(1, s.adapter.getCount());
        s.listView.performItemClick(null, 0, 0);
        s.findViewById(R.id.bp_map_select_confirm).performClick();
        // The confirmed place comes back as JSON with its coordinates, name and administrative
        // divisions.
        assertEquals("{\"longitude\":116.3972,\"latitude\":39.9163,\"name\":\"故宫博物院\",\"province\":\"北京市\","
                + "\"city\":\"北京市\",\"county\":\"东城区\"}", resultOf(s, pending).value);

        pending = h.start("selectLocation", null);
        s = screen(SelectLocationActivity.class);
        s.findViewById(R.id.bp_map_select_cancel).performClick();
        // Cancelling the second screen yields a non-success answer.
        assertFalse(resultOf(s, pending).ok());
    }

    @Test
    public void placesSearchPagesAndFindsNothingWhereNothingIs() throws Exception {
        h.launch();
        // Given coordinates and a radius, the screen searches around that point without waiting
        // for a fix.
        h.start("selectLocation", new JSONObject().put("latitude", LAT).put("longitude", LON).put("radius", 5000));
        SelectLocationActivity s = screen(SelectLocationActivity.class);
        AppHarness.idle(100);
        // The address row plus a first page of 10 places.
        assertEquals(1 + 10, s.adapter.getCount());
        s.loadNextPage();
        AppHarness.idle(100);
        // The next page adds 4 places, making 15 rows, and the page parameter is left empty.
        assertEquals(1 + 14, s.adapter.getCount());
        assertEquals("", s.placesSearch.getPageParam());

        s.searchText.setText("火星基地");
        s.findViewById(R.id.bp_map_select_search_button).performClick();
        AppHarness.idle(100);
        assertEquals(0, s.adapter.getCount());
        s.findViewById(R.id.bp_map_select_confirm).performClick();
        // With no row to choose, confirm keeps the screen open.
        assertFalse(s.isFinishing());
    }

    @Test
    public void displayLocationShowsThePointAndBackAnswersSuccess() throws Exception {
        h.launch();
        Answer[] pending = h.start("displayLocation", new JSONObject().put("latitude", 39.9163).put("longitude", 116.3972));
        DisplayLocationActivity d = screen(DisplayLocationActivity.class);
        // The first queued map event focuses on the point passed to the job, carried as a LatLng
        // in the event's bundle.
        MapEvent focus = d.mapFragment.eventQueue.getFirst();
        assertEquals(MapEvent.ACTION_FOCUS, focus.getAction());
        assertEquals(new LatLng(39.9163, 116.3972), focus.getData().getParcelable("BUNDLE_LAT_LNG"));
        d.findViewById(R.id.bp_map_display_back).performClick();
        // Going back answers success with empty data.
        assertEquals("success ", resultOf(d, pending).toString());
    }

    @Test
    public void naviOpensTheMapAppForCoordinatesOrAName() throws Exception {
        h.launch();
        IntentFilter amap = new IntentFilter(Intent.ACTION_VIEW);
        amap.addCategory(Intent.CATEGORY_DEFAULT);
        amap.addDataScheme("amapuri");
        ComponentName maps = new ComponentName("com.autonavi.minimap", "Navi");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, amap);
        assertTrue(h.call("navi", "{\"lat\":39.9163,\"lon\":116.3972}").ok());
        // Coordinates end the started intent's URI as the dlat and dlon parameters.
        assertTrue(shadowOf(h.activity).getNextStartedActivity().getDataString().endsWith("&dlat=39.9163&dlon=116.3972"));
        assertTrue(h.call("navi", "{\"name\":\"故宫\"}").ok());
        // A destination name is URI-encoded into the dname parameter instead.
        assertTrue(shadowOf(h.activity).getNextStartedActivity().getDataString().endsWith("&dname=" + Uri.encode("故宫")));
        // A latitude with neither a longitude nor a name is rejected with a fail answer.
        assertEquals("fail 缺少目的地信息", h.call("navi", "{\"lat\":39.9}").toString());
    }

    /** The display screen at a point, its map loaded (AMap renders nothing here, so onMapLoaded never comes). */
    ActivityController<DisplayLocationActivity> displayAt(double latitude, double longitude) {
        ActivityController<DisplayLocationActivity> c = Robolectric.buildActivity(DisplayLocationActivity.class,
                new Intent(app, DisplayLocationActivity.class).putExtra("latitude", latitude).putExtra("longitude", longitude)).setup();
        // onMapLoaded is called by hand, and 300 ms of idle then lets the queued map events run.
        c.get().mapFragment.myMap.onMapLoaded();
        AppHarness.idle(300);
        return c;
    }

    static String focusTitle(MapFragment f) {
        // The focus marker's info item is stored under a fixed key.
        return f.myInfoWindow.items.get("IDENTIFIER_FOCUS").title;
    }

    @Test
    public void displayMapKeepsItsFocusMarkerAndLooksUpEachNewFocus() {
        MapFragment f = displayAt(39.9163, 116.3972).get().mapFragment;
        assertEquals("故宫博物院", focusTitle(f)); // with no fix yet
        f.handler.handleMessage(Message.obtain(f.handler, 0)); // a lookup is running when
        f.postEvent(new MapEvent(3).setRunWithoutLocation(true)); // the focus is cleared
        f.postEvent(new MapEvent(13).setRunWithoutLocation(true)); // and all labels
        AppHarness.idle(50);
        // Reports the current camera position to the fragment's camera listener before the new
        // focus is posted.
        f.myCamera.onCameraChange(f.aMap.getCameraPosition());
        f.postEvent(new MapEvent(MapEvent.ACTION_FOCUS).setLatLng(new LatLng(LAT, LON))
                .setFlags(MapEvent.FLAG_ADDRESS).setRunWithoutLocation(true));
        AppHarness.idle(200);
        // The new focus gets its own looked-up title, despite the lookup that was running when the
        // focus was cleared.
        assertEquals("天安门", focusTitle(f));
    }

    /** A label where the map would draw it on screen (its projection gives nothing here). */
    static void label(MapFragment f, String id, Rect onScreen) {
        MapFragment.MyMarker m = f.new MyMarker() {
            @Override
            public Rect getMarkerBounds(Rect bitmapBounds) {
                // A fresh Rect on each call stops callers that modify the result from altering the
                // captured bounds.
                return new Rect(onScreen);
            }
        };
        m.marker = f.aMap.addMarker(new MarkerOptions());
        m.marker.setObject(id);
        // Registering the label in both the markers map and the info window's items puts it in
        // reach of the overlap search.
        f.markers.put(id, m);
        f.myInfoWindow.items.put(id, new MapFragment.InfoItem());
    }

    @Test
    public void aLabelClickTakesEveryLabelOverlappingIt() {
        MapFragment f = displayAt(39.9163, 116.3972).get().mapFragment;
        label(f, "wide", new Rect(0, 0, 300, 40));
        label(f, "left", new Rect(-50, 20, 50, 60));
        label(f, "right", new Rect(250, 20, 350, 60));
        // The bounds work out as follows: left overlaps wide in x 0..50, y 20..40, and right
        // overlaps it in x 250..300, y 20..40. The clicked label itself is not in the result.
        assertEquals(new HashSet<>(Arrays.asList("left", "right")),
                new HashSet<>(f.myInfoWindow.findOverlappingMarkers(f.markers.get("wide").marker)));
    }

    @Test
    public void locationUpdatesGoOnAfterTheMapScreenPausesAndResumes() {
        ActivityController<DisplayLocationActivity> c = displayAt(39.9163, 116.3972);
        MapFragment f = c.get().mapFragment;
        // Location updates must continue after the pause and resume, so fixes fed afterwards still
        // have to reach lastLocation.
        c.pause().resume();
        for (int i = 0; i < 30 && f.myLocation.lastLocation == null; i++) {
            fix();
            AppHarness.idle(500);
        }
        assertNotNull(f.myLocation.lastLocation);
    }

    @Test
    public void onlyTheLatestOfTwoQuickTextSearchesIsShown() throws Exception {
        SelectLocationActivity s = Robolectric.buildActivity(SelectLocationActivity.class, new Intent(app, SelectLocationActivity.class)
                .putExtra("options", new JSONObject().put("latitude", LAT).put("longitude", LON).toString())).setup().get();
        AppHarness.idle(100);
        s.searchText.setText("天坛");
        // Both searches start before the looper runs, so their results arrive together, and only
        // the second search's single match may remain.
        s.findViewById(R.id.bp_map_select_search_button).performClick();
        s.searchText.setText("故宫");
        s.findViewById(R.id.bp_map_select_search_button).performClick();
        AppHarness.idle(100);
        assertEquals(1, s.adapter.getCount());
        assertEquals("故宫博物院", s.adapter.getItem(0).name());
    }
}
