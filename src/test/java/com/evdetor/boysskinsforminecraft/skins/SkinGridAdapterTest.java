/*
 * Checks SkinGridAdapter's paging without a screen: numbered orders run between 000001 and 006914
 * in pages of 30, favorites page through the stored names, and the extra row adds one tile.
 */
package com.evdetor.boysskinsforminecraft.skins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Typeface;
import android.view.View;
import android.widget.GridView;

import com.evdetor.boysskinsforminecraft.AppLauncher;
import com.evdetor.boysskinsforminecraft.skins.SkinGridAdapter.SortOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkinGridAdapterTest {
    private final SkinGridAdapter adapter =
            new SkinGridAdapter(RuntimeEnvironment.getApplication(), Typeface.DEFAULT_BOLD);

    @Test
    public void numberedOrdersNameAndPageUpToTheLastSkin() {
        assertEquals("006914", adapter.getItem(0));
        assertEquals("006885", adapter.getItem(29));
        // Positions past the loaded pages give null rather than throwing.
        assertNull(adapter.getItem(30));
        adapter.loadNextPage();
        assertEquals(60, adapter.getCount());

        adapter.setSortOrder(SortOrder.OLDEST);
        // Changing the order drops back to one page.
        assertEquals(30, adapter.getCount());
        assertEquals("000001", adapter.getItem(0));
        for (int i = 0; i < 300; i++) adapter.loadNextPage();
        // Three hundred more loads would reach 9030 names, but the count stops at 6914, the last
        // skin.
        assertEquals(6914, adapter.getCount());
        assertEquals("006914", adapter.getItem(6913));

        adapter.setSortOrder(SortOrder.NEWEST);
        assertEquals(60, adapter.getCount());
        for (int i = 0; i < 300; i++) adapter.loadNextPage();
        // Fully paged in NEWEST, the last position holds the first skin.
        assertEquals("000001", adapter.getItem(6913));
    }

    @Test
    public void favoritesPageUpToTheLastFavorite() {
        adapter.setSortOrder(SortOrder.FAVORITES);
        assertEquals(0, adapter.getCount());
        String[] names = new String[45];
        for (int i = 0; i < names.length; i++) names[i] = String.format("%06d", 100 + i);
        adapter.setFavorites(names);
        // 45 favorites, 000100 to 000144, show 30 at first; two more loads stop at 45, not 90.
        assertEquals(30, adapter.getCount());
        adapter.loadNextPage();
        adapter.loadNextPage();
        assertEquals(45, adapter.getCount());
        assertEquals("000144", adapter.getItem(44));
    }

    @Test
    public void extraRowWithFavoritesIsAnUnstarredTile() {
        adapter.hasExtraRow = true;
        adapter.setFavorites(new String[] {"006913"});
        // NEWEST shows 30 tiles plus the extra row; the extra tile at position 30 stays unstarred
        // though a favorite is set.
        assertEquals(31, adapter.getCount());
        // A null convertView makes getView build a fresh tile.
        View tile = adapter.getView(30, null, new GridView(RuntimeEnvironment.getApplication()));
        assertFalse(AppLauncher.starred(tile));
    }
}
