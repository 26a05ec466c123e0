/*
 * Drives MainActivity as a user would, through StandInServers: opening the grid, scrolling,
 * sorting from the menu, tapping a skin, downloading it, making it a favorite and the failure
 * toasts. startApp runs the activity to resumed and drains the main looper, then each test acts on
 * the grid by adapter position and waits with AppLauncher.waitFor for results posted from
 * background work. Favorites are seeded and read through PrefsHelper under the same "favorites"
 * key MainActivity uses.
 */
package com.evdetor.boysskinsforminecraft;

import static com.evdetor.boysskinsforminecraft.AppLauncher.grid;
import static com.evdetor.boysskinsforminecraft.AppLauncher.preview;
import static com.evdetor.boysskinsforminecraft.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;

import com.evdetor.boysskinsforminecraft.skins.ImageDownloadTask;
import com.evdetor.boysskinsforminecraft.skins.MirrorManager;
import com.evdetor.boysskinsforminecraft.skins.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.StandInServers;

/**
 * What a user does, from the app's start, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private GridView grid;

    @Before
    public void startServers() throws Exception {
        // StandInServers.start returns at once after its first call, so running it before every
        // test costs nothing and still covers a test run alone.
        StandInServers.start();
    }

    private void startApp() {
        // setup() takes the activity through create, start and resume, so onCreate has asked for
        // the mirror list and built the grid before the idle lets the first tiles bind.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = grid(activity);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String caption(int position) {
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one; at the top, position 2 is child 2.
        return AppLauncher.caption(grid.getChildAt(position - grid.getFirstVisiblePosition()));
    }

    private boolean starred(int position) {
        return AppLauncher.starred(grid.getChildAt(position - grid.getFirstVisiblePosition()));
    }

    /** Taps the tile and waits for the skin dialog. */
    private AlertDialog openSkin(int position) throws InterruptedException {
        // Passes the position as the child index too, so it is right only while the grid shows its
        // top row.
        grid.performItemClick(grid.getChildAt(position), position, position);
        waitFor("the skin dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void gridOpensNewestFirstWithPreviewsFromTheMirrors() throws Exception {
        startApp();
        // One page holds 30 skins, newest first from 006914 down to 006885.
        assertEquals(30, grid.getCount());
        assertEquals("006914", caption(0));
        assertEquals("006913", caption(1));
        waitFor("the first preview", () -> preview(grid.getChildAt(0)).isComplete());
        // The URL that loaded is cached and used again.
        String url = MirrorManager.previewUrl(activity, "006914");
        assertTrue(url, url.matches("http://mirror.*/006914\\.png"));
        assertEquals(url, MirrorManager.previewUrl(activity, "006914"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        startApp();
        // Selecting the last of 30 tiles brings the end into view, so the scroll listener loads a
        // page; the 60th tile is 6914 minus 59, 006855.
        grid.setSelection(29);
        waitFor("the next page", () -> grid.getCount() == 60);
        assertEquals("006855", grid.getAdapter().getItem(59));
    }

    @Test
    public void menuSortsOldestAndFavorites() throws Exception {
        // Seeded newest first: in OLDEST order 000002 lands at position 1 and gets the star, and
        // the FAVORITES order lists the two in stored order.
        PrefsHelper.putString(app(), "favorites", "006913|000002");
        startApp();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Oldest", menu.getItem(1).getTitle().toString());

        // Menu item 0 is NEWEST, 1 OLDEST and 2 FAVORITES, the ordinals onOptionsItemSelected
        // indexes SortOrder with.
        activity.onOptionsItemSelected(menu.getItem(1));
        idle();
        assertEquals("000001", caption(0));
        assertTrue(starred(1));

        activity.onOptionsItemSelected(menu.getItem(2));
        idle();
        assertEquals(2, grid.getCount());
        assertEquals("006913", caption(0));
        assertEquals("000002", caption(1));

        activity.onOptionsItemSelected(menu.getItem(0));
        idle();
        assertEquals("006914", caption(0));
        assertTrue(starred(1));
    }

    @Test
    public void tappedSkinIsShownOrAMissingOneToasted() throws Exception {
        startApp();
        AlertDialog dialog = openSkin(0);
        assertEquals("Loading skin…", ShadowToast.getTextOfLatestToast());
        assertEquals("006914", shadowOf(dialog).getTitle().toString());
        assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Favorite", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // Clears the last dialog so the null check below sees only what the second tap made.
        ShadowAlertDialog.reset();
        // The skin at position 3, 006911, is expected to yield the skin_not_loaded toast instead
        // of a dialog.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        waitFor("the toast", () -> activity.getString(R.string.skin_not_loaded).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadSavesTheSkinAndStopsTheGame() throws Exception {
        // A package named like the game makes the save path stop it; the last assert reads that
        // from the background package the shadow ActivityManager records.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.mojang.minecraftpe";
        shadowOf(app().getPackageManager()).installPackage(game);
        startApp();
        openSkin(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // progressDialog is the one onCreateDialog made, shown here with the download message.
        ShadowProgressDialog progress = shadowOf(activity.progressDialog);
        assertEquals("Downloading skin…", progress.getMessage().toString());

        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "006914.png");
        // onImageDownloaded writes skinName plus .png into the app's external Pictures folder, so
        // the file's appearance marks the end of the download.
        waitFor("the saved skin", file::exists);
        assertEquals("Skin saved to " + file.getPath(), ShadowToast.getTextOfLatestToast());
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals("com.mojang.minecraftpe", shadowOf(manager).getBackgroundPackage());
    }

    @Test
    public void favoriteIsStarredListedAndKept() throws Exception {
        startApp();
        // Position 1 is 006913, which then becomes the only favorite.
        AlertDialog dialog = openSkin(1);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("Adding to favorites…", shadowOf(activity.progressDialog).getMessage().toString());
        waitFor("the star", () -> starred(1));
        assertFalse(starred(0));
        // A second time adds no duplicate.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // Waiting for the dialog to close ensures the second task has ended before the stored
        // value is read; it stays 006913 because onFavoriteDownloaded skips a name already in the
        // list.
        waitFor("the second download", () -> !activity.progressDialog.isShowing());
        assertEquals("006913", PrefsHelper.getString(activity, "favorites", ""));

        // A new activity reads favorites back from preferences in onCreate, so the star and the
        // FAVORITES order survive.
        startApp();
        assertTrue(starred(1));
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().getItem(2));
        idle();
        assertEquals(1, grid.getCount());
        assertEquals("006913", caption(0));
    }

    @Test
    public void failedDownloadsShowTheCode() throws Exception {
        startApp();
        AlertDialog dialog = openSkin(0);
        // Pointing the HTTP proxy at port 1, where nothing listens, makes every mirror request
        // fail while the HTTPS setting stays; the finally restores it for later tests.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("the download failure", () -> "Download failed (000001)".equals(ShadowToast.getTextOfLatestToast()));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            waitFor("the favorite failure",
                    () -> "Could not add to favorites (000001)".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // A failed favorite leaves the preference empty.
        assertEquals("", PrefsHelper.getString(activity, "favorites", ""));
    }

    @Test
    public void skinThatIsNoImageFailsAndIsNotCached() throws Exception {
        // As on a device, data that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        startApp();
        // OLDEST order puts 000002 at position 1.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().getItem(1));
        idle();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        waitFor("the toast", () -> activity.getString(R.string.skin_not_loaded).equals(ShadowToast.getTextOfLatestToast()));
        // Runs the download task directly, since no dialog opened for this skin.
        new ImageDownloadTask(activity, false).execute("000002");
        waitFor("the download failure", () -> "Download failed (000001)".equals(ShadowToast.getTextOfLatestToast()));
        // The two calls differ, so no URL for 000002 was cached after the failures and skinUrl
        // keeps moving through the mirrors.
        assertNotEquals(MirrorManager.skinUrl(activity, "000002"), MirrorManager.skinUrl(activity, "000002"));
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
