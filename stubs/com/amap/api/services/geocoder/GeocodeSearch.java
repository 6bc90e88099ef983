/*
 * STAND-IN for com.amap.api.services.geocoder.GeocodeSearch of the AMap search SDK
 * (com.amap.api:search), which is not on the class path here (the real reverse geocoding asks
 * Gaode's servers). Only the members this app calls: GeocodeSearch(Context),
 * setOnGeocodeSearchListener, getFromLocationAsyn, getFromLocation, OnGeocodeSearchListener.
 * Reverse geocoding answers from the place list of StandInPlaces: the province, city and district
 * of the nearest place, and its name (building) and address when it lies within the query's
 * radius. The point is taken as given (no WGS-84 conversion for "gps" queries). The asynchronous
 * answer comes later on the main thread, with code 1000 (1900 and a null result when the place
 * list can't be read).
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.StandInPlaces;

public class GeocodeSearch {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Reverse geocodes the query's point.
     */
    public RegeocodeAddress getFromLocation(RegeocodeQuery query) throws AMapException {
        LatLonPoint point = query.getPoint();
        if (point == null) {
            throw new AMapException("no point to decode", AMapException.CODE_AMAP_CLIENT_UNKNOWN_ERROR);
        }
        StandInPlaces.Place nearest = StandInPlaces.nearest(point.getLatitude(), point.getLongitude());
        if (nearest == null) {
            return new RegeocodeAddress("", "", "", "", "", "", "");
        }
        boolean near = nearest.distanceTo(point.getLatitude(), point.getLongitude()) <= query.getRadius();
        StringBuilder format = new StringBuilder(nearest.province);
        if (!TextUtils.equals(nearest.city, nearest.province)) {
            format.append(nearest.city);
        }
        format.append(nearest.district);
        if (near) {
            format.append(nearest.address);
        }
        return new RegeocodeAddress(format.toString(), nearest.province, nearest.city, nearest.cityCode,
                nearest.district, nearest.adCode, near ? nearest.name : "");
    }

    /**
     * Reverse geocodes the query's point; the listener set at the time of the call gets the answer.
     */
    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final OnGeocodeSearchListener l = listener;
        RegeocodeResult result = null;
        int code = AMapException.CODE_AMAP_SUCCESS;
        try {
            result = new RegeocodeResult(query, getFromLocation(query));
        } catch (AMapException e) {
            code = e.getErrorCode();
        }
        final RegeocodeResult r = result;
        final int c = code;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onRegeocodeSearched(r, c);
                }
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int resultCode);

        void onGeocodeSearched(GeocodeResult result, int resultCode);
    }
}
