/*
 * STAND-IN for com.amap.api.services.geocoder.RegeocodeQuery of the AMap search SDK
 * (com.amap.api:search), which is not on the class path here. Only the members this app and the
 * stand-in GeocodeSearch use: RegeocodeQuery(point, radius, latLonType), getPoint, getRadius.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

    private final LatLonPoint point;
    private final float radius;
    private final String latLonType;

    /**
     * @param point      point to decode
     * @param radius     metres around the point in which a place counts as the point's own
     * @param latLonType "autonavi" (AMap coordinates) or "gps"
     */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
        this.latLonType = latLonType;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    public float getRadius() {
        return radius;
    }
}
