/*
 * Part of the STAND-IN for the AMap search SDK (com.amap.api:search), which is not on the class path
 * here: not a class of the real SDK. It holds the small place list that the stand-in PoiSearch and
 * GeocodeSearch answer from instead of Gaode's servers. The list is the class-path resource
 * amap/places.json (stubs/amap/places.json): a JSON array of places, each with name, address,
 * type, province, city, district, adcode, citycode, lat, lon (GCJ-02, as AMap gives them).
 */
package com.amap.api.services.core;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class StandInPlaces {

    public static final String RESOURCE = "/amap/places.json";

    private static final double EARTH_RADIUS = 6371000d;

    private static List<Place> places;

    private StandInPlaces() {
    }

    /**
     * One entry of the place list.
     */
    public static final class Place {
        public final String name;
        public final String address;
        public final String type;
        public final String province;
        public final String city;
        public final String district;
        public final String adCode;
        public final String cityCode;
        public final double latitude;
        public final double longitude;

        Place(JSONObject json) throws JSONException {
            name = json.getString("name");
            address = json.optString("address");
            type = json.optString("type");
            province = json.optString("province");
            city = json.optString("city");
            district = json.optString("district");
            adCode = json.optString("adcode");
            cityCode = json.optString("citycode");
            latitude = json.getDouble("lat");
            longitude = json.getDouble("lon");
        }

        public double distanceTo(double lat, double lon) {
            return distance(latitude, longitude, lat, lon);
        }

        /**
         * True when the given city (a name or a city code) names this place's city.
         */
        public boolean inCity(String cityOrCode) {
            return !TextUtils.isEmpty(cityOrCode)
                    && (cityOrCode.equals(cityCode) || cityOrCode.equals(adCode)
                    || (!TextUtils.isEmpty(city) && (city.startsWith(cityOrCode) || cityOrCode.startsWith(city))));
        }
    }

    /**
     * The place list, read once from the class path.
     */
    public static synchronized List<Place> all() throws AMapException {
        if (places == null) {
            InputStream in = StandInPlaces.class.getResourceAsStream(RESOURCE);
            if (in == null) {
                throw new AMapException("place list " + RESOURCE + " not found on the class path",
                        AMapException.CODE_AMAP_CLIENT_UNKNOWN_ERROR);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                JSONArray array = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
                List<Place> list = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    list.add(new Place(array.getJSONObject(i)));
                }
                places = Collections.unmodifiableList(list);
            } catch (IOException | JSONException e) {
                throw new AMapException("place list " + RESOURCE + " unreadable: " + e.getMessage(),
                        AMapException.CODE_AMAP_CLIENT_UNKNOWN_ERROR);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return places;
    }

    /**
     * Great-circle distance in metres.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1d, Math.sqrt(a)));
    }

    /**
     * Places within radius metres of the centre whose name holds the keyword and whose type holds
     * the category (each may be empty: any), as POI items with their distance, nearest first when
     * distanceSort is set.
     */
    public static List<PoiItem> nearby(LatLonPoint center, int radius, String keyword, String category,
                                       boolean distanceSort) throws AMapException {
        List<PoiItem> ret = new ArrayList<>();
        for (Place place : all()) {
            double d = place.distanceTo(center.getLatitude(), center.getLongitude());
            if (d <= radius && matches(place.name, keyword) && matches(place.type, category)) {
                ret.add(new PoiItem(place, (int) Math.round(d)));
            }
        }
        if (distanceSort) {
            Collections.sort(ret, new Comparator<PoiItem>() {
                @Override
                public int compare(PoiItem o1, PoiItem o2) {
                    return Integer.compare(o1.getDistance(), o2.getDistance());
                }
            });
        }
        return ret;
    }

    /**
     * Places whose name holds the keyword (keywords may be joined by "|") and whose type holds the
     * category; at least one of the two must be given. Places of the given city come first.
     */
    public static List<PoiItem> byText(String keyword, String category, String city) throws AMapException {
        List<PoiItem> inCity = new ArrayList<>();
        List<PoiItem> others = new ArrayList<>();
        if (TextUtils.isEmpty(keyword) && TextUtils.isEmpty(category)) {
            return inCity;
        }
        for (Place place : all()) {
            if (matches(place.name, keyword) && matches(place.type, category)) {
                (place.inCity(city) ? inCity : others).add(new PoiItem(place, -1));
            }
        }
        inCity.addAll(others);
        return inCity;
    }

    /**
     * The place nearest to the point, or null when the list is empty.
     */
    public static Place nearest(double latitude, double longitude) throws AMapException {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place place : all()) {
            double d = place.distanceTo(latitude, longitude);
            if (d < bestDistance) {
                best = place;
                bestDistance = d;
            }
        }
        return best;
    }

    private static boolean matches(String value, String wanted) {
        if (TextUtils.isEmpty(wanted)) {
            return true;
        }
        if (value == null) {
            return false;
        }
        for (String part : wanted.split("\\|")) {
            String p = part.trim();
            if (!p.isEmpty() && value.contains(p)) {
                return true;
            }
        }
        return false;
    }
}
