/*
 * Describes a parcelable place record with a name, address, latitude/longitude pair and province,
 * city and district, each readable and settable.
 */
package blueprint.capture.map.bean;

import android.os.Parcelable;
import android.util.Pair;

public interface IPlacesData extends Parcelable {
    String name();
    Pair<Double, Double> getLatLon();
    String getAddress();

    void setName(String name);
    void setAddress(String address);
    void setLatLon(double latitude, double longitude);
    void setProvince(String province);
    void setCity(String city);
    void setDistrict(String district);

    String getProvince();
    String getCity();
    String getDistrict();
}
