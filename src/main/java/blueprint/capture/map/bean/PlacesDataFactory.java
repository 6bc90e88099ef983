package blueprint.capture.map.bean;

/**
 * Makes the place records of search results.
 */
public final class PlacesDataFactory {

    private PlacesDataFactory() {
    }

    /**
     * A place with plain coordinates; province, city and district are set by the caller.
     */
    public static IPlacesData createPlacesData(String name, String address, double latitude, double longitude) {
        return new PlacesDataOfNormal(name, address, latitude, longitude);
    }
}
