package com.zalderia.blueprint.framework.ui.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

//处理加载的滑动监听器
public class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Set when onLoadMore fires. It is cleared only once the last attached child is no longer
         * the final item (more items came, or the list scrolled back), so reaching the end fires once.
         */
        public boolean loading;
        public boolean hasScrolled;
        public RecyclerViewWrapper wrapper;

        public LoadMoreScrollListener(RecyclerViewWrapper wrapper) {
            this.wrapper = wrapper;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if(!hasScrolled){
                hasScrolled = true;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if(recyclerView.getChildCount() == 0){
                //如果child数量为0，说明无需加载
                return;
            }

            View lastChild = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
            if(lastChild == null){
                return;
            }

            // NO_POSITION (-1) when the last child is not bound to an adapter item, which never
            // matches.
            int lastPosition = recyclerView.getChildAdapterPosition(lastChild);

            // Fires when the last attached child is the final adapter item, e.g. position 19 of 20
            // items.
            if(!loading && lastPosition == recyclerView.getAdapter().getItemCount() - 1){
                //加载原理：直接取出adapter中的数据总量
                //回调加载事件
                loading = true;
                if(wrapper.loadScrollListener != null){
                    wrapper.loadScrollListener.onLoadMore();
                }
            }
            else if(lastPosition != recyclerView.getAdapter().getItemCount() - 1){
                loading = false;
            }
        }
}
