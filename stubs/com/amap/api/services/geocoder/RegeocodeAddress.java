/*
 * STAND-IN for com.amap.api.services.geocoder.RegeocodeAddress of the AMap search SDK
 * (com.amap.api:search), which is not on the class path here. Only the members this app calls:
 * getFormatAddress, getBuilding, getProvince, getCity, getCityCode, getDistrict, getAdCode.
 * Made by the stand-in GeocodeSearch.
 */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

    private final String formatAddress;
    private final String province;
    private final String city;
    private final String cityCode;
    private final String district;
    private final String adCode;
    private final String building;

    RegeocodeAddress(String formatAddress, String province, String city, String cityCode,
                     String district, String adCode, String building) {
        this.formatAddress = formatAddress;
        this.province = province;
        this.city = city;
        this.cityCode = cityCode;
        this.district = district;
        this.adCode = adCode;
        this.building = building;
    }

    /**
     * Full address, e.g. "北京市东城区东交民巷".
     */
    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getAdCode() {
        return adCode;
    }

    /**
     * Name of the place at the point, empty when none lies within the query's radius.
     */
    public String getBuilding() {
        return building;
    }
}
