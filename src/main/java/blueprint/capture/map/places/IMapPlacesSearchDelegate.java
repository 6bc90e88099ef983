package blueprint.capture.map.places;

import java.util.List;

import blueprint.capture.map.bean.IPlacesData;

/**
 * Receives the answers of an IMapPlacesSearch and decides whether a late answer still counts.
 */
public interface IMapPlacesSearchDelegate {

    /**
     * A new search starts: newType 1 nearby, 2 text; oldState the state before (with flag 4 while a
     * page was loading).
     */
    void onSearchTypeChanged(int newType, int oldState);

    /**
     * @param status 200 when the search answered, 303 when it failed
     * @param ok     true if the places belong to the current search
     * @param places the places of this answer (one page)
     */
    void onSearchResult(int status, boolean ok, List<IPlacesData> places);

    /**
     * True if a nearby answer around this point is still wanted.
     */
    boolean isLocationCurrent(double latitude, double longitude);

    /**
     * True if the answer of request requestId is still wanted while the search is in state.
     */
    boolean isRequestCurrent(int requestId, int state);

    /**
     * A text search answered; pageLoad is true for a further page, false for the first one.
     */
    void onTextSearched(boolean pageLoad);
}
