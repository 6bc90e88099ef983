/*
 * STAND-IN for com.amap.api.services.core.PoiItem of the AMap search SDK (com.amap.api:search),
 * which is not on the class path here. Only the members this app calls: getTitle, getSnippet
 * (the address), getLatLonPoint, getProvinceName, getCityName, getAdName (the district), and
 * getDistance (metres from the centre of a bound search, -1 otherwise). Items are made by the
 * stand-in PoiSearch from the place list (see StandInPlaces).
 */
package com.amap.api.services.core;

public class PoiItem {

    private final StandInPlaces.Place place;
    private final int distance;

    PoiItem(StandInPlaces.Place place, int distance) {
        this.place = place;
        this.distance = distance;
    }

    public String getTitle() {
        return place.name;
    }

    public String getSnippet() {
        return place.address;
    }

    public LatLonPoint getLatLonPoint() {
        return new LatLonPoint(place.latitude, place.longitude);
    }

    public String getProvinceName() {
        return place.province;
    }

    public String getCityName() {
        return place.city;
    }

    public String getAdName() {
        return place.district;
    }

    public int getDistance() {
        return distance;
    }

    @Override
    public String toString() {
        return place.name;
    }
}
