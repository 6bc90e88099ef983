/*
 * A plain holder for one location fix. Every field is public and has a getter and setter that read
 * or write it directly, and toString lists all of them.
 */
package com.zalderia.blueprint.capture.model;

/**
 * 一次定位的结果: 经纬度、海拔、精度、方向、速度、时间, 以及逆地理编码得到的地址各级名称。
 * 字段与 AMapLocation 一一对应, 由定位实现 (ILocationCapture) 填写。
 */
public class BpLocation {

    /**
     * The full address text. The level names below are separate fields, and nothing here ties them
     * to it.
     */
    public String address;
    /**
     * Coordinates use double, while accuracy, bearing and speed use float, so those three print
     * with float precision.
     */
    public double latitude;
    public double longitude;
    public double altitude;
    public float accuracy;
    public float bearing;
    public float speed;
    public long time;
    public String adCode;
    public String province;
    public String city;
    public String cityCode;
    public String district;
    public String street;
    public String floor;

    /**
     * Leaves every number at 0 and every string null until a setter or a direct field write fills
     * it in.
     */
    public BpLocation() {
    }

    /**
     * Sets only the coordinates; all other fields keep their defaults. For example, new
     * BpLocation(30.5, 114.3) has altitude 0.0 and a null address.
     */
    public BpLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Getters and setters add no checks, so writing a field directly and calling its setter have
     * the same effect.
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getAdCode() {
        return adCode;
    }

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and nulls print as the word null. So new
        // BpLocation(30.5, 114.3) prints as BpLocation{address='null', latitude=30.5,
        // longitude=114.3, altitude=0.0, ... floor='null'}.
        return "BpLocation{" +
                "address='" + address + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", accuracy=" + accuracy +
                ", bearing=" + bearing +
                ", speed=" + speed +
                ", time=" + time +
                ", adCode='" + adCode + '\'' +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", cityCode='" + cityCode + '\'' +
                ", district='" + district + '\'' +
                ", street='" + street + '\'' +
                ", floor='" + floor + '\'' +
                '}';
    }
}
