/*
 * Holds one place as plain string fields plus a library LatLonPoint for its coordinates, and
 * implements IPlacesData over them. Coordinates go in through setLatLon, which wraps the two
 * doubles in a new LatLonPoint, and come out of getLatLon as a fresh latitude/longitude Pair.
 * Equality and hashing cover all six fields. The object crosses process boundaries via
 * writeToParcel and the Parcel constructor, which must read fields in the same order they are
 * written.
 */
package blueprint.capture.map.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.amap.api.services.core.LatLonPoint;

import java.util.Objects;

public class PlacesDataOfGD implements IPlacesData, IPlacesDataOfGaoDe {
    /**
     * Required by Parcelable; rebuilds an instance through the Parcel constructor below.
     */
    public static final Parcelable.Creator<PlacesDataOfGD> CREATOR
            = new Parcelable.Creator<PlacesDataOfGD>() {
        @Override
        public PlacesDataOfGD createFromParcel(Parcel source) {
            return new PlacesDataOfGD(source);
        }

        @Override
        public PlacesDataOfGD[] newArray(int size) {
            return new PlacesDataOfGD[size];
        }
    };

    public String name;
    public String address;
    public LatLonPoint latLon;
    public String province;
    public String city;
    public String district;

    public PlacesDataOfGD() {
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
     * Builds a new Pair on each call from the stored LatLonPoint, latitude first.
     */
    @Override
    public Pair<Double, Double> getLatLon() {
        return new Pair<>(latLon.getLatitude(), latLon.getLongitude());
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
        this.latLon = new LatLonPoint(latitude, longitude);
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

    /**
     * Matches only objects of exactly this class, so a subclass instance is never equal to a
     * PlacesDataOfGD; null fields compare equal to null fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || PlacesDataOfGD.class != o.getClass()) return false;
        PlacesDataOfGD that = (PlacesDataOfGD) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(address, that.address) &&
                Objects.equals(latLon, that.latLon) &&
                Objects.equals(province, that.province) &&
                Objects.equals(city, that.city) &&
                Objects.equals(district, that.district);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, address, latLon, province, city, district);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the wire format: name, address, latLon, province, city, district; the
     * Parcel constructor reads them back in that same order, and reordering one side only would
     * scramble the fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeParcelable(this.latLon, 0);
        dest.writeString(this.province);
        dest.writeString(this.city);
        dest.writeString(this.district);
    }

    public PlacesDataOfGD(Parcel in) {
        this.name = in.readString();
        this.address = in.readString();
        // Uses LatLonPoint's class loader so the parcelable coordinate class can be found when
        // unparceling.
        this.latLon = in.readParcelable(LatLonPoint.class.getClassLoader());
        this.province = in.readString();
        this.city = in.readString();
        this.district = in.readString();
    }
}
