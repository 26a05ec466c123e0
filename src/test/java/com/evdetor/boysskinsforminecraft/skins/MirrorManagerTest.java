/*
 * Tests MirrorManager's choice of preview and skin URLs: taking the mirror list from the config
 * server at app start, falling back to built-in mirrors when that fetch fails, and a URL cache
 * kept in preferences. Before each test, forget nulls the static mirror lists and caches through
 * reflection, so the next call rebuilds them from preferences as a fresh start would. rotate waits
 * for any fetch to end, then collects the URLs handed out.
 */
package com.evdetor.boysskinsforminecraft.skins;

import static com.evdetor.boysskinsforminecraft.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evdetor.boysskinsforminecraft.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import stubs.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MirrorManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Drops MirrorManager's state, as a new start of the app does; preferences stay. */
    @Before
    public void forget() throws Exception {
        // The names must match MirrorManager's private static fields; a rename there makes
        // getDeclaredField throw here.
        for (String name : new String[] {"previewMirrors", "skinMirrors", "previewCache", "skinCache"}) {
            Field field = MirrorManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Waits for the mirror list, then asks for preview and skin URLs. */
    private Set<String> rotate(int times) throws Exception {
        Field inProgress = MirrorManager.class.getDeclaredField("serverFetchInProgress");
        inProgress.setAccessible(true);
        waitFor("the mirror list", () -> {
            try {
                // The flag is false once the mirror-list fetch has ended, whether it succeeded or
                // failed.
                return !inProgress.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Set<String> urls = new HashSet<>();
        // Previews and skins share one mirror index, so each kind is asked in a row.
        for (int i = 0; i < times; i++) urls.add(MirrorManager.previewUrl(context, "000009"));
        for (int i = 0; i < times; i++) urls.add(MirrorManager.skinUrl(context, "000009"));
        return urls;
    }

    @Test
    public void appStartTakesTheServerListOneBeforeZero() throws Exception {
        StandInServers.start();
        // create() alone runs onCreate and so starts the fetch; two calls per kind give four URLs
        // from two hosts, mirror10 with a /mcboys path and mirror2 without.
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(Set.of("http://mirror10.example/mcboys/previews/000009.png",
                "http://mirror10.example/mcboys/skins/000009.png",
                "http://mirror2.example/previews/000009.png",
                "http://mirror2.example/skins/000009.png"), rotate(2));
    }

    @Test
    public void failedFetchFallsBackToTheBuiltInMirrors() throws Exception {
        StandInServers.start();
        String port = System.getProperty("https.proxyPort");
        // With the HTTPS proxy on a dead port the config fetch fails; nine calls per kind giving
        // 18 distinct URLs means each call moved to a different built-in mirror.
        System.setProperty("https.proxyPort", "1");
        try {
            MirrorManager.fetchMirrorList(context);
            Set<String> urls = rotate(9);
            assertEquals(18, urls.size());
            assertTrue(urls.contains("http://mirror1.example/mcboys/previews/000009.png"));
            assertTrue(urls.contains("http://mirror2.example/skins/000009.png"));
            assertTrue(urls.contains("http://mirror9.example/mcboys/skins/000009.png"));
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    @Test
    public void cacheKeepsEachFileOnceNewestFirstAcrossStarts() throws Exception {
        // The last argument picks the preview cache (true) or the skin cache (false).
        MirrorManager.addToCache(context, "http://a.example/previews/000005.png", true);
        MirrorManager.addToCache(context, "http://b.example/previews/000005.png", true);
        MirrorManager.addToCache(context, "http://b.example/previews/000006.png", true);
        MirrorManager.addToCache(context, "http://a.example/skins/000005.png", false);
        // The stored preview list shows both rules: the later b.example URL for 000005 was dropped
        // since that file was already cached, and 000006, added last, comes first; the skin URL is
        // kept apart.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getAll().containsValue(
                "http://b.example/previews/000006.png|http://a.example/previews/000005.png"));

        // Clears memory only, so the URLs below come from the stored caches, with no servers
        // started.
        forget();
        assertEquals("http://a.example/previews/000005.png", MirrorManager.previewUrl(context, "000005"));
        assertEquals("http://b.example/previews/000006.png", MirrorManager.previewUrl(context, "000006"));
        assertEquals("http://a.example/skins/000005.png", MirrorManager.skinUrl(context, "000005"));
    }
}
