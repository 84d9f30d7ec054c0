/*
 * Adds load-more paging to a pull-to-refresh list. When scrolling reaches the last row and no
 * refresh is running, it sets a busy flag, shows the footer spinner and calls the registered
 * listener once. The caller must call onLoadMoreCompleted when its data arrives, which clears the
 * flag and hides the spinner, before another load can fire. The list installs its own scroll
 * listener on the base class and relays events to any listener given through setOnScrollListener.
 */
package com.jalvivex.agent.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.jalvivex.agent.R;

public class MyListView extends PullToRefreshListView {
	private OnLoadingMoreListener loadingMoreListener;

	/**
	 * Set by onLoadMore and cleared only by onLoadMoreCompleted; while it is set, further loads
	 * are blocked.
	 */
	private boolean isLoadingMore = false;

	View footer = null;

	ProgressBar moreProgressbar = null;

	public interface OnLoadingMoreListener {
		void onLoadMore();
	}

	AbsListView.OnScrollListener onScrollListener;

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(view, scrollState);
            }
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Only pay any attention to the scroll if we aren't refreshing and
			// if we have a loading more listener
            if (!isRefreshing()) {
                if (loadingMoreListener != null && !isLoadingMore) {

                    // With every item on screen no load starts, and the early return also skips
                    // relaying this onScroll to the caller's listener.
                    if (visibleItemCount == totalItemCount) {
                        onLoadMoreCompleted();
                        return;
                    }

                    // Example: first 10, visible 5 and total 15 give 15 >= 15, so the last row,
                    // which counts the footer, is visible.
                    boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
                    if (loadMore) {
                        onLoadMore();
                    }
                }

                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
		}
	};

	public MyListView(Context context) {
		super(context);
		initLoadMore(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLoadMore(context);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLoadMore(context);
	}

	void initLoadMore(Context context) {

		footer = LayoutInflater.from(context).inflate(R.layout.layout_load_more, this, false);
		moreProgressbar = (ProgressBar) footer.findViewById(R.id.loadmore_progressbar);

		addFooterView(footer, null, false);
		// Goes through super because the override below only stores the caller's listener.
		super.setOnScrollListener(scrollListener);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		onScrollListener = listener;
	}

	public void onLoadMore() {
        if (loadingMoreListener != null && !isLoadingMore) {
            isLoadingMore = true;
            moreProgressbar.setVisibility(View.VISIBLE);
            loadingMoreListener.onLoadMore();
        }
	}

	public void onLoadMoreCompleted() {
		if (isLoadingMore) {
			isLoadingMore = false;
			moreProgressbar.setVisibility(View.GONE);
		}
	}

	public void setLoadingMoreListener(OnLoadingMoreListener loadingMoreListener) {
		this.loadingMoreListener = loadingMoreListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}
}
