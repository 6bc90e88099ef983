/*
 * STAND-IN for com.amap.api.services.geocoder.RegeocodeResult of the AMap search SDK
 * (com.amap.api:search), which is not on the class path here. Only the member this app calls:
 * getRegeocodeAddress. Made by the stand-in GeocodeSearch.
 */
package com.amap.api.services.geocoder;

public class RegeocodeResult {

    private final RegeocodeQuery query;
    private final RegeocodeAddress address;

    RegeocodeResult(RegeocodeQuery query, RegeocodeAddress address) {
        this.query = query;
        this.address = address;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return address;
    }
}
