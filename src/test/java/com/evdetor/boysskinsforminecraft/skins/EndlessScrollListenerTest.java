/*
 * Feeds the scroll listener plain first-visible, visible-count and total values with a null view,
 * and records the pages it asks for.
 */
package com.evdetor.boysskinsforminecraft.skins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EndlessScrollListenerTest {
    private final List<Integer> pages = new ArrayList<>();
    private final EndlessScrollListener listener = new EndlessScrollListener(5) {
        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            pages.add(page);
        }
    };

    @Test
    public void asksOncePerPageAndStartsOverWhenTheListShrinks() {
        // Three scrolls near the end of 30 items ask once, for page 2; another ask waits until the
        // total grows.
        listener.onScroll(null, 0, 12, 30);
        listener.onScroll(null, 13, 12, 30);
        listener.onScroll(null, 18, 12, 30);
        assertEquals(Arrays.asList(2), pages);
        // The next page arrives; its end asks for page 3.
        listener.onScroll(null, 18, 12, 60);
        listener.onScroll(null, 43, 12, 60);
        assertEquals(Arrays.asList(2, 3), pages);
        // Another order with fewer items: paging begins again.
        listener.onScroll(null, 0, 2, 2);
        listener.onScroll(null, 0, 12, 30);
        listener.onScroll(null, 13, 12, 30);
        assertEquals(Arrays.asList(2, 3, 2), pages);
    }
}
