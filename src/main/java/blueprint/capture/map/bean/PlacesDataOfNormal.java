/*
 * Holds one place with its coordinates as two plain doubles and implements IPlacesData directly
 * over public fields. setLatLon and getLatLon write and read latitude and longitude. The
 * four-argument constructor fills name, address and coordinates while leaving province, city and
 * district null. The Parcel constructor restores every field in the order writeToParcel emits it.
 */
package blueprint.capture.map.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.Objects;

public class PlacesDataOfNormal implements IPlacesData {
    public static final Parcelable.Creator<PlacesDataOfNormal> CREATOR
            = new Parcelable.Creator<PlacesDataOfNormal>() {
        @Override
        public PlacesDataOfNormal createFromParcel(Parcel source) {
            return new PlacesDataOfNormal(source);
        }

        @Override
        public PlacesDataOfNormal[] newArray(int size) {
            return new PlacesDataOfNormal[size];
        }
    };

    public String name;
    public String address;
    /**
     * Zero by default, so an instance never given coordinates reports (0.0, 0.0) rather than null.
     */
    public double latitude;
    public double longitude;
    public String province;
    public String city;
    public String district;

    public PlacesDataOfNormal() {
    }

    public PlacesDataOfNormal(String name, String address, double latitude, double longitude) {
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String getAddress() {
        return address;
    }

    /**
     * Boxes the two doubles into a new Pair on every call, latitude first.
     */
    @Override
    public Pair<Double, Double> getLatLon() {
        return new Pair<>(latitude, longitude);
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public void setLatLon(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void setProvince(String province) {
        this.province = province;
    }

    @Override
    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public void setDistrict(String district) {
        this.district = district;
    }

    @Override
    public String getProvince() {
        return province;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String getDistrict() {
        return district;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance or a PlacesDataOfGD with the same
        // values is never equal.
        if (o == null || PlacesDataOfNormal.class != o.getClass()) return false;
        PlacesDataOfNormal that = (PlacesDataOfNormal) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // how Objects.hash boxes the doubles in hashCode, so equal objects keep equal hashes.
        return Double.compare(that.latitude, latitude) == 0 &&
                Double.compare(that.longitude, longitude) == 0 &&
                Objects.equals(name, that.name) &&
                Objects.equals(address, that.address) &&
                Objects.equals(province, that.province) &&
                Objects.equals(city, that.city) &&
                Objects.equals(district, that.district);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, address, latitude, longitude, province, city, district);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes latitude and longitude as raw doubles between address and province; the Parcel
     * constructor must read in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.province);
        dest.writeString(this.city);
        dest.writeString(this.district);
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them; a mismatch would shift every later
     * value into the wrong field.
     */
    public PlacesDataOfNormal(Parcel in) {
        this.name = in.readString();
        this.address = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.province = in.readString();
        this.city = in.readString();
        this.district = in.readString();
    }
}
