/*
 * Boots the app under Robolectric against StandInServers, waits until each visible grid tile has
 * finished its Glide preview request, then prints the activity title, the menu titles, the tile
 * counts and one line per visible tile. Each tile's line gives its caption, whether its preview
 * loaded and whether it is starred. The static helpers read a tile's caption, star and Glide
 * request, find the GridView and pump the main looper. MainActivityTest and the skins tests reuse
 * these helpers, so changing a view id or the tag they read changes those tests too.
 */
package com.evdetor.boysskinsforminecraft;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubs.StandInServers;

/**
 * Starts the app with Robolectric as its host: the stand-in servers, then MainActivity; once the
 * visible previews have arrived it prints what the screen shows. Run by the README's start command
 * (JUnitCore), not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        StandInServers.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = grid(activity);
        // Done once no visible tile's request is still running and at least one tile exists; the
        // count check stops an empty, not yet laid out grid from passing at once.
        waitFor("the visible previews", () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (preview(grid.getChildAt(i)).isRunning()) return false;
            }
            return grid.getChildCount() > 0;
        });
        Menu menu = shadowOf(activity).getOptionsMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) titles.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        System.out.println("== " + activity.getTitle() + " (menu: " + titles + "): "
                + grid.getCount() + " tiles, " + grid.getChildCount() + " visible");
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            System.out.println(caption(tile) + (preview(tile).isComplete() ? "  preview loaded" : "  placeholder")
                    + (starred(tile) ? "  star" : ""));
        }
    }

    public static String caption(View tile) {
        return ((TextView) tile.findViewById(R.id.preview_overlay)).getText().toString();
    }

    public static boolean starred(View tile) {
        return tile.findViewById(R.id.preview_star).getVisibility() == View.VISIBLE;
    }

    public static GridView grid(MainActivity activity) {
        // setContentView(grid) makes the GridView the only child of the content frame, so child 0
        // is the grid.
        return (GridView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * @return Glide's request for the tile's preview
     */
    public static Request preview(View tile) {
        // Glide keeps its request as a tag on the tile's image view under its own key; a tile
        // Glide never touched gives null here.
        return (Request) tile.findViewById(R.id.tile_content_image)
                .getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
    }

    /**
     * Runs the main looper until the condition holds, at most 20 seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // Runs the tasks queued on the main looper, where posted results of background loads
            // land; the sleep then gives network threads time before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // Fails the calling test with the name of what never happened.
        assertTrue("timed out waiting for " + what, false);
    }
}
