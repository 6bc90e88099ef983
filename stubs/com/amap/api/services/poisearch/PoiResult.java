/*
 * STAND-IN for com.amap.api.services.poisearch.PoiResult of the AMap search SDK (com.amap.api:search),
 * which is not on the class path here. Only the members this app calls: getQuery, getPageCount,
 * getPois (the items of the requested page). Made by the stand-in PoiSearch.
 */
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiResult {

    private final PoiSearch.Query query;
    private final int pageCount;
    private final ArrayList<PoiItem> pois;

    PoiResult(PoiSearch.Query query, int pageCount, ArrayList<PoiItem> pois) {
        this.query = query;
        this.pageCount = pageCount;
        this.pois = pois;
    }

    public PoiSearch.Query getQuery() {
        return query;
    }

    /**
     * Number of pages the whole answer fills.
     */
    public int getPageCount() {
        return pageCount;
    }

    public ArrayList<PoiItem> getPois() {
        return pois;
    }
}
