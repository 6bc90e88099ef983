/*
 * STAND-IN for com.amap.api.services.geocoder.GeocodeResult of the AMap search SDK
 * (com.amap.api:search), which is not on the class path here. The app only names it (in
 * OnGeocodeSearchListener.onGeocodeSearched) and calls no member; the stand-in GeocodeSearch does
 * no forward geocoding, so it never makes one.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
