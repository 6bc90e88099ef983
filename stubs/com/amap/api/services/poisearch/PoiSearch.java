/*
 * STAND-IN for com.amap.api.services.poisearch.PoiSearch of the AMap search SDK (com.amap.api:search),
 * which is not on the class path here (the real search asks Gaode's servers). Only the members this
 * app calls: PoiSearch(Context, Query), setQuery, setBound, setOnPoiSearchListener, searchPOIAsyn;
 * Query(query, category, city) with setPageNum; SearchBound(center, radius, distanceSort);
 * OnPoiSearchListener. It answers from the small place list of StandInPlaces: with a bound, the
 * places within the radius (keyword and category applied), nearest first; without one, the places
 * whose name holds the keyword (places of the query's city first). As in the real SDK, query and
 * bound stay set on the PoiSearch until changed (setBound(null) drops the bound). Pages count from
 * 0 and hold 10 items. As in the real SDK the answer comes later on the main thread, with code 1000 (1900 when
 * the place list can't be read).
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Searches with the query, bound and listener set at the time of the call.
     */
    public void searchPOIAsyn() {
        final Query q = query;
        final SearchBound b = bound;
        final OnPoiSearchListener l = listener;
        PoiResult result = null;
        int code = AMapException.CODE_AMAP_SUCCESS;
        try {
            List<PoiItem> all = b != null
                    ? StandInPlaces.nearby(b.center, b.radius, q.query, q.category, b.distanceSort)
                    : StandInPlaces.byText(q.query, q.category, q.city);
            int pageCount = (all.size() + Query.PAGE_SIZE - 1) / Query.PAGE_SIZE;
            int from = Math.min(all.size(), Math.max(0, q.pageNum) * Query.PAGE_SIZE);
            int to = Math.min(all.size(), from + Query.PAGE_SIZE);
            result = new PoiResult(q, pageCount, new ArrayList<>(all.subList(from, to)));
        } catch (AMapException e) {
            code = e.getErrorCode();
        }
        final PoiResult r = result;
        final int c = code;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onPoiSearched(r, c);
                }
            }
        });
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int resultCode);

        void onPoiItemSearched(PoiItem item, int resultCode);
    }

    public static class Query {
        static final int PAGE_SIZE = 10;

        final String query;
        final String category;
        final String city;
        int pageNum;

        /**
         * @param query    keyword(s) matched against place names, "|" between alternatives
         * @param category type(s) matched against place types, "|" between alternatives
         * @param city     city name or city code; text searches list its places first
         */
        public Query(String query, String category, String city) {
            this.query = query;
            this.category = category;
            this.city = city;
        }

        /**
         * Page to fetch, counting from 0.
         */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radius;
        final boolean distanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
            this.radius = radiusInMeters;
            this.distanceSort = isDistanceSort;
        }
    }
}
