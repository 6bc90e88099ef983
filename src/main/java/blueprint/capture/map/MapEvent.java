package blueprint.capture.map;

import android.os.Bundle;

import com.amap.api.maps.model.LatLng;

/**
 * A command for MapFragment, handed to MapFragment.postEvent. The action says what to do (1 my
 * location marker, 2 focus point, 3 clear focus, 10 pointer marker, 11/12/13 labelled markers,
 * 20/21 stop/start location, 100 UI settings); the data bundle carries the point and texts under
 * the keys MapFragment reads. Events wait until the map has loaded and, while my location is on,
 * until the first fix, unless they may run without a location.
 */
public class MapEvent {

    /** Marker at my location (uses the last fix, not a point of the event). */
    public static final int ACTION_MY_LOCATION = 1;
    /** Focus marker at the event's point. */
    public static final int ACTION_FOCUS = 2;

    /** Look up the address of the point and show it in the focus info window. */
    public static final int FLAG_ADDRESS = 64;

    /** Marker icon styles (MapFragment.getMarkerIconRes). */
    public static final int STYLE_PROJECTION = 3;
    public static final int STYLE_ME = 5;

    // The same literal as MapFragment's private key.
    private static final String BUNDLE_LAT_LNG = "BUNDLE_LAT_LNG";

    private final int action;
    private final Bundle data = new Bundle();
    private int flags;
    private int markerStyle;
    private boolean moveCamera;
    private boolean runWithoutLocation;

    public MapEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public Bundle getData() {
        return data;
    }

    public int getFlags() {
        return flags;
    }

    public int getMarkerStyle() {
        return markerStyle;
    }

    /**
     * True if the event may run while my location is on but no fix has come yet.
     */
    public boolean canRunWithoutLocation() {
        return runWithoutLocation;
    }

    /**
     * True if the camera moves to the event's point after the action.
     */
    public boolean isMoveCamera() {
        return moveCamera;
    }

    /**
     * Only valid events are queued.
     */
    public boolean isValid() {
        return action > 0;
    }

    public MapEvent setLatLng(LatLng latLng) {
        data.putParcelable(BUNDLE_LAT_LNG, latLng);
        return this;
    }

    public MapEvent setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public MapEvent setMarkerStyle(int markerStyle) {
        this.markerStyle = markerStyle;
        return this;
    }

    public MapEvent setMoveCamera(boolean moveCamera) {
        this.moveCamera = moveCamera;
        return this;
    }

    public MapEvent setRunWithoutLocation(boolean runWithoutLocation) {
        this.runWithoutLocation = runWithoutLocation;
        return this;
    }
}
