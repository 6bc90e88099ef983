/*
 * Extends RecyclerView to switch between itself and an optional empty view as the adapter's item
 * count goes to and from zero. One observer, made in the constructor, is moved from adapter to
 * adapter by setAdapter, and each of its callbacks re-runs checkEmptyState. It also holds the
 * callback that LoadMoreScrollListener invokes when the last item scrolls into view.
 */
package com.zalderia.blueprint.framework.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewWrapper extends RecyclerView {

    public interface LoadScrollListener{
        void onLoadMore();
    }

    public View emptyView;

    public LoadScrollListener loadScrollListener;

    public AdapterDataObserver dataObserver;

    public RecyclerViewWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // createDataObserver is overridable and is called here during construction, so an override
        // must not rely on its own subclass's fields being set yet.
        initDataObserver();
    }

    public final void checkEmptyState() {
        // A missing adapter counts as empty, the same as an adapter with zero items.
        boolean isEmpty = getAdapter() == null || getAdapter().getItemCount() == 0;
        setEmptyState(isEmpty);
    }

    public final void initDataObserver(){
        dataObserver = createDataObserver();
    }

    public AdapterDataObserver createDataObserver(){
        return new WrapperDataObserver();
    }

    public final void setEmptyState(boolean isEmpty) {

        // With 0 items and an emptyView, the empty view shows and the list is GONE; with no
        // emptyView the list stays visible; once 3 items are inserted, the empty view goes GONE
        // and the list is VISIBLE.
        if (isEmpty) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer leaves the old adapter first; otherwise the old adapter's later changes
        // would still toggle this view's empty state.
        if(getAdapter() != null){
            getAdapter().unregisterAdapterDataObserver(dataObserver);
        }

        super.setAdapter(adapter);

        // Registering does not update the views by itself; they change on the new adapter's next
        // notification or an explicit checkEmptyState call.
        if(getAdapter() != null){
            getAdapter().registerAdapterDataObserver(dataObserver);
        }
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    public void setLoadScrollListener(LoadScrollListener loadScrollListener) {
        this.loadScrollListener = loadScrollListener;
    }

    public class WrapperDataObserver extends AdapterDataObserver{

        @Override
        public void onChanged() {
            super.onChanged();
            checkEmptyState();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            checkEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            checkEmptyState();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            checkEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            checkEmptyState();
        }
    }
}
