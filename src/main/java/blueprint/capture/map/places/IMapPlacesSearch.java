package blueprint.capture.map.places;

import blueprint.capture.map.bean.IPlacesData;

/**
 * Places search of the select-location screen: nearby (around a point), by text, and the next
 * page of the current one. Answers go to the delegate.
 */
public interface IMapPlacesSearch {

    void setDelegate(IMapPlacesSearchDelegate delegate);

    /**
     * @param radius metres; 0 means the implementation's default
     */
    void searchNearby(double latitude, double longitude, long radius);

    /**
     * Loads the next page of the current search; with no further page the delegate gets an empty
     * success.
     */
    void search();

    void searchText(String text);

    void setCity(String city);

    /**
     * An empty place record of the kind this search gives.
     */
    IPlacesData createPlacesData();
}
