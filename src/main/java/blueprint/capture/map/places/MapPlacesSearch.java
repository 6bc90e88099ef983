/*
 * Keeps the shared state of a place search (mode, last location or text, and a state word) and
 * turns public calls into abstract start and page-load calls for a concrete map backend.
 * searchNearby and searchText reset the mode and start a first page. search loads the next page of
 * whichever mode is active, using getPageParam from the subclass. The state word also serves as
 * the request id handed to each backend call, so results can be checked against the mode still in
 * effect.
 */
package blueprint.capture.map.places;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.zalderia.blueprint.util.LogUtil;

import java.util.Collections;

public abstract class MapPlacesSearch implements IMapPlacesSearch {

    private static final String BP_TAG = "BLUEPRINT_MAP";

    public IMapPlacesSearchDelegate delegate;
    public Pair<Double, Double> location;
    public String text;
    // 1 表示附近搜索，2 表示文字搜索；翻页时再置上 4 位。
    public int searchState = 0x00000000;

    public MapPlacesSearch(Context context) {

    }

    @Override
    public void setDelegate(IMapPlacesSearchDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void searchNearby(double latitude, double longitude, long radius) {

        this.location = new Pair<>(latitude, longitude);
        this.text = null;
        if (null != delegate) {
            // Called before searchState is reset, so the delegate receives both the new type 1 and
            // the previous state word.
            delegate.onSearchTypeChanged(1, searchState);
        }
        searchState = 1;
        startNearbySearch(latitude, longitude, radius, 1);
    }

    @Nullable
    public String getPageParam() {
        return null;
    }
    public abstract void startNearbySearch(double latitude, double longitude, long radius, int requestId);
    public abstract void loadNearbyPage(String pageParam, Double latitude, Double longitude, int requestId);

    @Override
    public void search() {
        String pageParam = getPageParam();
        // An empty or null page param means no further page, reported as a successful empty
        // result.
        if (TextUtils.isEmpty(pageParam)) {
            if (null != delegate) {
                delegate.onSearchResult(200, true, Collections.emptyList());
            }
            return;
        }

        // Sets the paging bit on top of the mode: nearby 1 becomes 5, text 2 becomes 6;
        // clearSearchFlag strips it back to pick the loader.
        searchState |= 4;

        int searchType = clearSearchFlag(searchState);
        if (1 == searchType) {
            loadNearbyPage(pageParam, location.first, location.second, searchState);
        } else if (2 == searchType) {
            loadTextPage(pageParam, text, searchState);
        }
    }

    // 去掉翻页标志位，得到搜索类型
    public static int clearSearchFlag(int fullState) {
        return fullState & ~4;
    }

    @Override
    public void searchText(String text) {
        if (TextUtils.equals(this.text, text)) {
            if (null != delegate) {
                delegate.onSearchResult(200, true, Collections.emptyList());
            }
            return;
        }
        LogUtil.log(BP_TAG, "start search text");
        this.text = text;
        this.location = null;
        if (null != delegate) {
            delegate.onSearchTypeChanged(2, searchState);
        }
        searchState = 2;
        startTextSearch(text, 2);
    }

    public abstract void startTextSearch(String text, int requestId);
    public abstract void loadTextPage(String pageParam, String text, int requestId);

    @Override
    public void setCity(String city) {

    }
}
