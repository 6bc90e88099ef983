package blueprint.capture.map.google;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import blueprint.capture.map.R;

/**
 * Route from one point to another in Google Maps (its directions URL); without the Google Maps app
 * the URL opens in any app that handles it, e.g. a browser.
 */
public final class GoogleMapNavigation {

    public static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";

    private GoogleMapNavigation() {
    }

    public static void navigate(Activity activity, double fromLatitude, double fromLongitude,
                                double toLatitude, double toLongitude, String fromName, String toName) {
        if (activity == null) {
            return;
        }
        Uri uri = Uri.parse("https://maps.google.com/maps").buildUpon()
                .appendQueryParameter("saddr", point(fromLatitude, fromLongitude, fromName))
                .appendQueryParameter("daddr", point(toLatitude, toLongitude, toName))
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager pm = activity.getPackageManager();
        Intent google = new Intent(intent).setPackage(GOOGLE_MAPS_PACKAGE);
        if (!pm.queryIntentActivities(google, 0).isEmpty()) {
            intent = google;
        } else if (pm.queryIntentActivities(intent, 0).isEmpty()) {
            Toast.makeText(activity, R.string.bp_map_no_navigation_app, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.startActivity(intent);
    }

    // "lat,lon(name)": Google Maps shows the name in brackets as the point's label.
    private static String point(double latitude, double longitude, String name) {
        String p = latitude + "," + longitude;
        return name == null || name.isEmpty() ? p : p + "(" + name + ")";
    }
}
