/*
 * Runs nearby and text place searches against the AMap PoiSearch service and feeds converted
 * results to the delegate. One PoiSearch instance is shared by every request. Each start or page
 * call builds a fresh Query, stores it in query, and attaches a new listener that remembers that
 * query and the request id. When the asynchronous answer arrives, the listener accepts it only if
 * its query is still the latest one and the delegate judges the request current. It then records
 * pageCount so getPageParam can decide whether another page exists.
 */
package blueprint.capture.map.places;

import android.content.Context;
import android.util.Pair;

import blueprint.capture.map.R;
import blueprint.capture.map.bean.IPlacesData;
import blueprint.capture.map.bean.PlacesDataFactory;
import blueprint.capture.map.bean.PlacesDataOfGD;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.zalderia.blueprint.util.CollectionUtil;
import com.zalderia.blueprint.util.UIUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MapPlacesSearchForGaode extends MapPlacesSearch {
    public final PoiSearch poiSearch;
    /**
     * Initial query with a fixed category and no city; every search replaces it before sending.
     */
    public PoiSearch.Query query = new PoiSearch.Query("", "餐饮", "");
    public long radius;
    /**
     * currentPage is the page last requested; pageCount comes from the last accepted result and
     * stays 0 until one arrives.
     */
    public int currentPage;
    public int pageCount;
    public String city;

    public MapPlacesSearchForGaode(Context context) {
        super(context);
        poiSearch = new PoiSearch(context.getApplicationContext(), query);
    }

    @Override
    public IPlacesData createPlacesData() {
        return new PlacesDataOfGD();
    }

    /**
     * Returns the current page number as text while a further page exists, else empty, which makes
     * search() stop. Example: pageCount 3, currentPage 1 gives "1"; the loader then asks for page
     * 2, after which 2 + 1 >= 3 yields empty. Before any accepted result pageCount is 0, so paging
     * is off.
     */
    @Override
    public String getPageParam() {
        if (currentPage + 1 >= pageCount) {
            return "";
        }
        return String.valueOf(currentPage);
    }

    @Override
    public void loadNearbyPage(String pageParam, Double latitude, Double longitude, int requestId) {
        // Advances to the page after the one handed out by getPageParam; pageParam must be a
        // decimal integer or parseInt throws.
        currentPage = Integer.parseInt(pageParam) + 1;
        // A new Query object, not a mutation, so listeners of earlier requests see sentQuery
        // differ from query and drop their results.
        query = new PoiSearch.Query("", "餐饮", city);
        query.setPageNum(currentPage);
        poiSearch.setQuery(query);
        PoiSearch.SearchBound bound = new PoiSearch.SearchBound(
                new LatLonPoint(latitude, longitude),
                (int) radius,
                true);
        poiSearch.setBound(bound);
        poiSearch.setOnPoiSearchListener(new MyPoiSearchListener(
                new Pair<>(latitude, longitude),
                requestId
        ));
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void loadTextPage(String pageParam, String text, int requestId) {
        currentPage = Integer.parseInt(pageParam) + 1;
        query = new PoiSearch.Query(text, "", city);
        query.setPageNum(currentPage);
        poiSearch.setQuery(query);
        // pageLoad true tells the delegate this answer is a further page rather than a fresh text
        // search.
        poiSearch.setOnPoiSearchListener(new MyPoiSearchListenerOnText(true, requestId));
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void startNearbySearch(double latitude, double longitude, long radius, int requestId) {
        // A radius of 0 falls back to 2000; any other value, including a negative one, is kept as
        // is.
        this.radius = 0 == radius ? 2000 : radius;
        // Resets paging so getPageParam reports no further page until this search's result sets
        // pageCount.
        currentPage = 0;
        pageCount = 0;
        query = new PoiSearch.Query("", "餐饮", city);
        query.setPageNum(currentPage);
        poiSearch.setQuery(query);
        PoiSearch.SearchBound bound = new PoiSearch.SearchBound(
                new LatLonPoint(latitude, longitude),
                (int) this.radius,
                true);
        poiSearch.setBound(bound);
        poiSearch.setOnPoiSearchListener(new MyPoiSearchListener(
                new Pair<>(latitude, longitude),
                requestId
        ));
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void startTextSearch(String text, int requestId) {
        currentPage = 0;
        pageCount = 0;
        query = new PoiSearch.Query(text, "", city);
        query.setPageNum(currentPage);
        poiSearch.setQuery(query);
        // The shared PoiSearch keeps the bound of the last nearby search; a text search is by city.
        poiSearch.setBound(null);
        poiSearch.setOnPoiSearchListener(new MyPoiSearchListenerOnText(false, requestId));
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Handles the answer to one nearby request, carrying the location and request id it was sent
     * with.
     */
    public class MyPoiSearchListener implements PoiSearch.OnPoiSearchListener {

        public Pair<Double, Double> location;
        public int requestId;
        /** The query of this request; a later request of the same id swaps in another. */
        public final PoiSearch.Query sentQuery = query;

        public MyPoiSearchListener(Pair<Double, Double> location, int requestId) {
            this.location = location;
            this.requestId = requestId;
        }

        @Override
        public void onPoiSearched(PoiResult result, int resultCode) {
            boolean ok = false;
            List<IPlacesData> pois = Collections.emptyList();
            // A non-success code shows a network error toast and is reported to the delegate as
            // 303 with an empty list; success is reported as 200 even when the result is rejected.
            if (AMapException.CODE_AMAP_SUCCESS == resultCode) {
                if (null != result && null != result.getQuery()) {
                    boolean current = requestId == searchState;
                    boolean locationValid;
                    // Without a location or delegate, locationValid stays false and the result is
                    // rejected; with a delegate, its isRequestCurrent verdict replaces the plain
                    // requestId == searchState check.
                    if (null != location && null != delegate) {
                        locationValid = delegate.isLocationCurrent(location.first, location.second);
                        current = delegate.isRequestCurrent(requestId, searchState);
                    } else {
                        locationValid = false;
                    }
                    // Also requires that no later request has replaced query since this listener
                    // was built.
                    if (locationValid && current && sentQuery == query) {
                        ok = true;
                    }
                    if (ok) {
                        // pageCount is updated only for accepted results, so stale answers cannot
                        // change paging.
                        pageCount = result.getPageCount();
                        pois = convertPois(result.getPois());
                    }
                }
            } else {
                UIUtil.showToast(R.string.bp_err_net_invalid);
            }
            // The delegate is told about every answer, accepted or not; ok tells it whether pois
            // may be used.
            if (null != delegate) {
                delegate.onSearchResult(AMapException.CODE_AMAP_SUCCESS == resultCode
                        ? 200 : 303, ok, pois
                );
            }
        }

        @Override
        public void onPoiItemSearched(PoiItem poiItem, int resultCode) {
        }

        /**
         * Copies each PoiItem's title, snippet and coordinates into a new place from
         * PlacesDataFactory, then its province, city and district names; returns an empty
         * LinkedList when CollectionUtil reports the input empty.
         */
        public final List<IPlacesData> convertPois(Collection<PoiItem> pois) {
            List<IPlacesData> ret = new LinkedList<>();
            if (!CollectionUtil.isEmpty(pois)) {
                for (PoiItem poi : pois) {
                    IPlacesData placesData = PlacesDataFactory.createPlacesData(
                            poi.getTitle(),
                            poi.getSnippet(),
                            poi.getLatLonPoint().getLatitude(),
                            poi.getLatLonPoint().getLongitude());
                    placesData.setProvince(poi.getProvinceName());
                    placesData.setCity(poi.getCityName());
                    placesData.setDistrict(poi.getAdName());
                    ret.add(placesData);
                }
            }
            return ret;
        }
    }

    /**
     * Handles the answer to one text request; unlike the nearby listener it needs no location, and
     * it can accept a result without a delegate, using requestId == searchState alone.
     */
    public class MyPoiSearchListenerOnText implements PoiSearch.OnPoiSearchListener {

        public boolean pageLoad;
        public int requestId;
        /** The query of this request; a later request of the same id swaps in another. */
        public final PoiSearch.Query sentQuery = query;

        public MyPoiSearchListenerOnText(boolean pageLoad, int requestId) {
            this.pageLoad = pageLoad;
            this.requestId = requestId;
        }

        @Override
        public void onPoiSearched(PoiResult result, int resultCode) {
            boolean ok = false;
            List<IPlacesData> pois = Collections.emptyList();
            if (AMapException.CODE_AMAP_SUCCESS == resultCode) {
                if (null != result && null != result.getQuery()) {
                    if (requestId == searchState) {
                        ok = true;
                    }
                    if (null != delegate) {
                        // onTextSearched runs for every successful answer with a query, before the
                        // current-request check.
                        delegate.onTextSearched(pageLoad);
                        ok = delegate.isRequestCurrent(requestId, searchState);
                    }
                    // Drops the answer when a later request has swapped in another Query.
                    ok = ok && sentQuery == query;
                    if (ok) {
                        pageCount = result.getPageCount();
                        pois = convertPois(result.getPois());
                    }
                }
            } else {
                UIUtil.showToast(R.string.bp_err_net_invalid);
            }
            if (null != delegate) {
                delegate.onSearchResult(AMapException.CODE_AMAP_SUCCESS == resultCode
                        ? 200 : 303, ok, pois
                );
            }
        }

        @Override
        public void onPoiItemSearched(PoiItem poiItem, int resultCode) {
        }

        public final List<IPlacesData> convertPois(Collection<PoiItem> pois) {
            List<IPlacesData> ret = new LinkedList<>();
            if (!CollectionUtil.isEmpty(pois)) {
                for (PoiItem poi : pois) {
                    IPlacesData placesData = PlacesDataFactory.createPlacesData(
                            poi.getTitle(),
                            poi.getSnippet(),
                            poi.getLatLonPoint().getLatitude(),
                            poi.getLatLonPoint().getLongitude());
                    placesData.setProvince(poi.getProvinceName());
                    placesData.setCity(poi.getCityName());
                    placesData.setDistrict(poi.getAdName());
                    ret.add(placesData);
                }
            }
            return ret;
        }
    }
}
