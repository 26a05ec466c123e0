package com.evdetor.boysskinsforminecraft.skins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evdetor.boysskinsforminecraft.MainActivity;
import com.evdetor.boysskinsforminecraft.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one full skin on a background thread and hands the bitmap to MainActivity. The context
 * must be a MainActivity, because onPreExecute and onPostExecute cast it.
 */
public class SkinDownloadTask extends AsyncTask<String, Void, Integer> {
    private Context context;
    private Bitmap bitmap;
    private int responseCode;
    
    public SkinDownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        MainActivity activity = (MainActivity)context;
        activity.onSkinDownloadStarted();
    }

    /**
     * Get a HTTP connection to the skin with the specified name and remember the response code.
     * The URL comes from the cache or from the next mirror in turn.
     * The connection is disconnected if the response is not OK.
     */
    private HttpURLConnection openConnection(String name) {
        HttpURLConnection con = null;
        try {
            // A cached URL is preferred. Otherwise each call advances the round-robin mirror index
            // shared with previews.
            String url = MirrorManager.skinUrl(context.getApplicationContext(), name);
            URL skinUrl = new URL(url);
            con = (HttpURLConnection) skinUrl.openConnection();
            con.connect();
            // If an exception is thrown before this line, responseCode keeps its earlier value,
            // which is 0 for a new task.
            responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                con.disconnect();
            }
        } catch(Exception e) {
        }        
        return con;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            HttpURLConnection con = openConnection(params[0]);
            // Both checks are needed. A non-OK connection has already been disconnected, and con
            // is null when opening the URL failed.
            if (responseCode == HttpURLConnection.HTTP_OK && con != null) {
                bitmap = BitmapFactory.decodeStream(con.getInputStream());
                // Only a URL that answered 200 with an image is cached, so later requests for this
                // name go to the same mirror.
                if (bitmap != null) {
                    MirrorManager.addToCache(context.getApplicationContext(),
                            con.getURL().toString(), false);
                }
            }
            if (con != null) {
                con.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        
        // A 404 and a null bitmap show the same message. The else branch also covers other
        // response codes, because bitmap stays null for them.
        if (result == HttpURLConnection.HTTP_NOT_FOUND) {
            Toast.makeText(context, R.string.skin_not_loaded, Toast.LENGTH_SHORT).show();
        } else {
            if (bitmap != null) {
                MainActivity activity = (MainActivity)context;
                activity.onSkinDownloaded(bitmap);
            } else {
                Toast.makeText(context, R.string.skin_not_loaded, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
