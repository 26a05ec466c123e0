package com.evdetor.boysskinsforminecraft.skins;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class manages access to each mirror's preview and skin subdirectories, and manages
 * a cache of previously downloaded previews and skins.
 */
public class MirrorManager {
    /**
     * All state is static and shared by every caller. Each cache holds full URLs, newest first,
     * split from a "|"-joined preference string.
     */
    private static String[] previewMirrors;
    private static String[] previewCache;
    private static String[] skinMirrors;
    private static String[] skinCache;
    /**
     * One index serves both preview and skin lookups, so each kind of lookup also advances the
     * other's position.
     */
    private static int mirrorIndex = 0;
    /**
     * Prevents fetchMirrorList from starting a second request while one is pending.
     */
    private static boolean serverFetchInProgress = false;

    /**
     * Adds a URL pointing to a downloaded image to a cache, which is basically
     * a string array and shared preferences. Avoids duplicates.
     * @param context Context
     * @param url URL to add to cache
     * @param lowQuality true, if it is a preview, false if it is a skin
     */
    public static void addToCache(Context context, String url, boolean lowQuality) {
        if (lowQuality) {
            /* "mcboys_previews_cache" */
            String previewsCacheKey = new String(new char[] {
                    0x6D, 0x63, 0x62, 0x6F, 0x79, 0x73, 0x5F, 0x70, 0x72, 0x65, 0x76, 0x69, 0x65,
                    0x77, 0x73, 0x5F, 0x63, 0x61, 0x63, 0x68, 0x65 });

            /* Do not add preview to cache, if its name has been there anyway */
            if (previewCache != null) {
                // Exact, case-insensitive URL match, checked against the in-memory array only.
                for (int i = 0; i < previewCache.length; ++i) {
                    if (previewCache[i].equalsIgnoreCase(url)) {
                        return;
                    }
                }
            }

            // Second check, against the stored string: any entry containing the file name, like
            // "100081.png", counts as cached, even on another mirror.
            String stored = PrefsHelper.getString(context, previewsCacheKey, "");
            if (!stored.isEmpty()) {
                /* Check if the string contains the last path segment */
                if (stored.contains(url.substring(url.lastIndexOf("/") + 1))) {
                    return;
                }
                // The new URL goes in front, e.g. "u2" and the stored "u1" give "u2|u1".
                url += "|" + stored;
            }

            /* Now that the string is considered valid, add it to the the string array */
            if ((url != null) && !url.isEmpty()) previewCache = url.trim().split("\\|");

            /* And store it in the application preferences */
            PrefsHelper.putString(context, previewsCacheKey, url);
        } else {
            /* "mcboys_skins_cache" */
            String skinsCacheKey = new String(new char[] {
                    0x6D, 0x63, 0x62, 0x6F, 0x79, 0x73, 0x5F, 0x73, 0x6B, 0x69, 0x6E, 0x73, 0x5F,
                    0x63, 0x61, 0x63, 0x68, 0x65 });

            /* Do not add skin to cache, if its name has been there anyway */
            if (skinCache != null) {
                // Same rules as the preview branch: exact match in memory first, then a file-name
                // match in the stored string.
                for (int i = 0; i < skinCache.length; ++i) {
                    if (skinCache[i].equalsIgnoreCase(url)) {
                        return;
                    }
                }
            }

            String stored = PrefsHelper.getString(context, skinsCacheKey, "");
            if (!stored.isEmpty()) {
                /* Check if the string contains the last path segment */
                if (stored.contains(url.substring(url.lastIndexOf("/") + 1))) {
                    return;
                }
                url += "|" + stored;
            }

            /* Now that the string is considered valid, add it to the the string array */
            if ((url != null) && !url.isEmpty()) skinCache = url.trim().split("\\|");

            /* And store it in the application preferences */
            PrefsHelper.putString(context, skinsCacheKey, url);
        }
    }

    /**
     * Searches for a URL that ends with a string like "100081.png" in the appropriate cache.
     * @param context Context
     * @param nameSuffix Like "100081.png"
     * @param lowQuality true, if it is a preview, false if it is a skin
     * @return the URL as found in the cache
     */
    private static String findCached(Context context, String nameSuffix, boolean lowQuality) {
        if (lowQuality) {
            /* "mcboys_previews_cache" */
            String previewsCacheKey = new String(new char[] {
                    0x6D, 0x63, 0x62, 0x6F, 0x79, 0x73, 0x5F, 0x70, 0x72, 0x65, 0x76, 0x69, 0x65,
                    0x77, 0x73, 0x5F, 0x63, 0x61, 0x63, 0x68, 0x65 });

            // The array is loaded from preferences only while it is null. After that, only
            // addToCache changes it.
            if (previewCache == null) {
                String stored = PrefsHelper.getString(context, previewsCacheKey, "");
                if ((stored != null) && !stored.isEmpty()) previewCache = stored.trim().split("\\|");
            }
            if (previewCache != null) {
                for (int i = 0; i < previewCache.length; ++i) {
                    if (previewCache[i].endsWith(nameSuffix)) {
                        return previewCache[i];
                    }
                }
            }
        } else {
            /* "mcboys_skins_cache" */
            String skinsCacheKey = new String(new char[] {
                    0x6D, 0x63, 0x62, 0x6F, 0x79, 0x73, 0x5F, 0x73, 0x6B, 0x69, 0x6E, 0x73, 0x5F,
                    0x63, 0x61, 0x63, 0x68, 0x65 });

            if (skinCache == null) {
                String stored = PrefsHelper.getString(context, skinsCacheKey, "");
                if ((stored != null) && !stored.isEmpty()) skinCache = stored.trim().split("\\|");
            }
            if (skinCache != null) {
                for (int i = 0; i < skinCache.length; ++i) {
                    if (skinCache[i].endsWith(nameSuffix)) {
                        return skinCache[i];
                    }
                }
            }
        }
        // An empty string, never null, means not cached; callers test isEmpty().
        return "";
    }

    /**
     * Retrieves a URL pointing to one of the previews directories on any of the mirrors,
     * using a round-robin strategy. It is either from the cache or new with some mirror.
     * @param context Context
     * @param fileName Like "100081"
     * @return The URL for the preview file on some mirror
     */
    public static String previewUrl(Context context, String fileName) {
        // Falls back to the built-in mirrors if the server list has not arrived yet.
        if (previewMirrors == null) {
            initMirrors();
        }
        fileName += ".png";
        String url = findCached(context, fileName, true);
        if (url.isEmpty()) {
	    /* Round robin over the mirrors */
	    if (++mirrorIndex >= previewMirrors.length) {
	        mirrorIndex = 0;
	    }
            // Example: "100081" becomes the mirror base plus "100081.png"; the base must end in
            // "/".
            url = previewMirrors[mirrorIndex] + fileName;
        }
        return url;
    }

    /**
     * Retrieves a URL pointing to one of the skins directories on any of the mirrors,
     * using a round-robin strategy. It is either from the cache or new with some mirror.
     * @param context Context
     * @param fileName Like "100081"
     * @return The URL for the skin file on some mirror
     */
    public static String skinUrl(Context context, String fileName) {
        // Both mirror arrays are assigned together, here and in the server callback.
        if (skinMirrors == null) {
            initMirrors();
        }
        fileName += ".png";
        String url = findCached(context, fileName, false);
        if (url.isEmpty()) {
	    /* Round robin over the mirrors */
	    if (++mirrorIndex >= skinMirrors.length) {
	        mirrorIndex = 0;
	    }
            url = skinMirrors[mirrorIndex] + fileName;
        }
        return url;
    }

    /**
     * Decode a string that represents a hexadecimal number, like "AC6261676D632E6E382E31"
     * @param bytes The hexadecimal number to decode
     * @return The decoded string
     */
    private static String decodeHex(String bytes) {
        StringBuilder result = new StringBuilder();
        char[] hexBytes = bytes.toCharArray();
        // Each pair of hex digits becomes one char, e.g. "4142" gives "AB". An odd trailing digit
        // is ignored, and a non-hex digit yields -1 from Character.digit without an error.
        for (int i = 0; i < hexBytes.length - 1; i += 2) {
            int a = Character.digit(hexBytes[i],16);
            int b = Character.digit(hexBytes[i + 1],16);
            result.append((char)(a * 16 + b));
        }
        return result.toString();
    }

    /**
     * Fills the mirror lists with the built-in mirrors.
     */
    private static void initMirrors() {
        // Every base ends in "/" because file names are appended directly.
        String p1 = "http://mirror1.example/mcboys/previews/";
        String p2 = "http://mirror2.example/previews/";
        String p3 = "http://mirror3.example/mcboys/previews/";
        String p4 = "http://mirror4.example/mcboys/previews/";
        String p5 = "http://mirror5.example/mcboys/previews/";
        String p6 = "http://mirror6.example/mcboys/previews/";
        String p7 = "http://mirror7.example/mcboys/previews/";
        String p8 = "http://mirror8.example/mcboys/previews/";
        String p9 = "http://mirror9.example/mcboys/previews/";

        previewMirrors = new String[] { p1, p2, p3, p4, p5, p6, p7, p8, p9 };

        String s1 = "http://mirror1.example/mcboys/skins/";
        String s2 = "http://mirror2.example/skins/";
        String s3 = "http://mirror3.example/mcboys/skins/";
        String s4 = "http://mirror4.example/mcboys/skins/";
        String s5 = "http://mirror5.example/mcboys/skins/";
        String s6 = "http://mirror6.example/mcboys/skins/";
        String s7 = "http://mirror7.example/mcboys/skins/";
        String s8 = "http://mirror8.example/mcboys/skins/";
        String s9 = "http://mirror9.example/mcboys/skins/";

        skinMirrors = new String[] { s1, s2, s3, s4, s5, s6, s7, s8, s9 };
    }

    /**
     * Fetches the mirror list from the server. The "one" array is used if present, else the
     * "zero" array; each entry is a hexadecimal encoded base URL. On any failure the built-in
     * mirrors are used.
     * @param context Context
     */
    public static void fetchMirrorList(Context context) {
        String JSON_URL = "https://config.example/mcssrv.json";

        // Does nothing once mirrors are set, whether by the built-in list or by the server. This
        // includes the case where previewUrl has already filled them.
        if (serverFetchInProgress || previewMirrors != null) return;
        serverFetchInProgress = true;

        // Short 1.5 second timeouts make a slow config server fall back quickly.
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(1500, TimeUnit.MILLISECONDS)
            .readTimeout(1500, TimeUnit.MILLISECONDS).build();
        // FORCE_NETWORK bypasses OkHttp's response cache, so the list is always fetched fresh.
        Request request = new Request.Builder()
            .url(JSON_URL)
            .cacheControl(CacheControl.FORCE_NETWORK).build();

        Call call = client.newCall(request);
        // OkHttp runs these callbacks on its own background thread, not the UI thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                    c.cancel();
                    /* Unable to fetch/decode the mirror list, so --> use static */
                    initMirrors();
                    // Once the built-in mirrors are set, later calls return early even with the
                    // flag cleared.
                    serverFetchInProgress = false;
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                try {
                    if (response != null) {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            String json = responseBody.string();
                            if (json != null && !json.isEmpty()) {
                                JSONObject obj = new JSONObject(json);
                                JSONArray arr;
                                // "one" takes precedence. If neither key exists, getJSONArray
                                // throws, and the catch falls back to the built-in list.
                                if (obj.has("one")) {
                                    arr = obj.getJSONArray("one");
                                } else {
                                    arr = obj.getJSONArray("zero");
                                }
                                // Filled apart and set when complete, as the UI thread reads
                                // the lists meanwhile. If reading any entry fails, the catch
                                // sets the built-in ones.
                                String[] previews = new String[arr.length()];
                                String[] skins = new String[arr.length()];
                                for (int i = 0; i < arr.length(); ++i) {
                                    String decodedHex = decodeHex(arr.getString(i));
                                    // This host's paths have no "mcboys/" segment, matching the
                                    // built-in list. Each decoded base must end in "/".
                                    if (decodedHex.startsWith("http://mirror2.example")) {
                                        previews[i] = decodedHex + "previews/";
                                        skins[i] = decodedHex + "skins/";
                                    } else {
                                        previews[i] = decodedHex + "mcboys/previews/";
                                        skins[i] = decodedHex + "mcboys/skins/";
                                    }
                                }
                                previewMirrors = previews;
                                skinMirrors = skins;
                            } else {
                                /* Unable to decode the mirror list, so --> use static */
                                MirrorManager.initMirrors();
                            }
                        } else {
                            /* Unable to fetch or decode the mirror list, so --> use static */
                            MirrorManager.initMirrors();
                        }
                    } else {
                        /* Unable to fetch or decode the mirror list, so --> use static */
                        MirrorManager.initMirrors();
                    }
                }
                catch(Exception e) {
                    /* Unable to fetch or decode the mirror list, so --> use static */
                    MirrorManager.initMirrors();
                }
                // Reached on every path, because the catch above handles all exceptions.
                serverFetchInProgress = false;
            }
        });
    }
}
