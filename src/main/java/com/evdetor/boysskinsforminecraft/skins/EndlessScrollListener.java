package com.evdetor.boysskinsforminecraft.skins;

import android.widget.AbsListView;

/**
 * Scroll listener that asks for the next page of items when the end of the list comes near.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    /**
     * Number of rows left below the visible ones at which the next page is requested; the
     * constructor replaces the 5.
     */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * Starts true so that the first growth of the list counts as the first page having arrived.
     */
    private boolean loading = true;
    private int lastPage = 0;
    
    public EndlessScrollListener(int visibleThresh) {
        this.visibleThreshold = visibleThresh;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // The item count shrank: reset the paging state
        if (totalItemCount < previousTotal) {
            // lastPage is never reassigned, so a shrinking list resets paging to page 0.
            currentPage = lastPage;
            previousTotal = totalItemCount;
            if (totalItemCount == 0) { loading = true; }
        }

        // If it's still loading, you need to see if the view lengthened
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }
        // If it isn't currently loading, you check to see if you need to load more
        if (!loading && ((totalItemCount-visibleItemCount)<=(firstVisibleItem + visibleThreshold))) {
            onLoadMore(currentPage+1, totalItemCount);
            // Set before the list grows, so onLoadMore fires only once per page.
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * onLoadMore abstract callback method
     * @param page Number of next page
     * @param totalItemsCount Total number of items
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
