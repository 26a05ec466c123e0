/*
 * Fetches one skin image off the UI thread, turns it into a bitmap and drives the activity's
 * progress dialog meanwhile. onPreExecute opens the dialog with a message chosen by the favorite
 * flag. doInBackground gets the URL and connection through MirrorManager, decodes the stream and,
 * when a bitmap results, adds that URL to the skin cache. onPostExecute closes the dialog and
 * hands the bitmap or a failure to the activity's favorite or plain callbacks. The bitmap field
 * carries the result from the worker thread to onPostExecute.
 */
package com.evdetor.boysskinsforminecraft.skins;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.evdetor.boysskinsforminecraft.MainActivity;
import com.evdetor.boysskinsforminecraft.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a skin image and decodes it into a bitmap image.
 * Informs the main activity about success or failure.
 */
public class ImageDownloadTask extends AsyncTask<String, String, Integer> {
    private MainActivity activity;
    /**
     * Picks both the progress message and which pair of activity callbacks gets the result.
     */
    private boolean favorite;
    private Bitmap bitmap;

    public ImageDownloadTask(MainActivity act, boolean fav) {
        favorite = fav;
        activity = act;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        activity.showDialog(0);
        if (favorite) {
            activity.progressDialog.setMessage(activity.getString(R.string.favorite_progress));
        } else {
            activity.progressDialog.setMessage(activity.getString(R.string.download_progress));
        }
    }

    /**
     * Get a HTTP connection to the skin with the specified name.
     * The URL comes from the cache or from the next mirror in turn.
     * The connection is disconnected, and null returned, if the response is not OK.
     */
    private HttpURLConnection openConnection(String name) {
        HttpURLConnection con = null;
        try {
            String url = MirrorManager.skinUrl(activity.getApplicationContext(), name);
            URL skinUrl = new URL(url);
            con = (HttpURLConnection) skinUrl.openConnection();
            con.connect();
            // A status other than 200, such as 404, makes this return null; an exception swallowed
            // below returns whatever con held when it was thrown.
            int responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                con.disconnect();
                con = null;
            }
        } catch(Exception e) {
        }        
        return con;
    }

    @Override
    protected Integer doInBackground(String... params) {
        /* Returns 1 on success, 0 on failure */
        try {
            publishProgress("0");
            String skinName = params[0];
            HttpURLConnection con = openConnection(skinName);
            if (con != null) {
                publishProgress("50");
                publishProgress("75");
                InputStream inputStream = con.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                con.disconnect();
                // A response that does not decode as an image leaves bitmap null, and returning
                // here keeps that URL out of the skin cache.
                if (bitmap == null) {
                    return 0;
                }
                publishProgress("100");
                MirrorManager.addToCache(activity.getApplicationContext(),
                        con.getURL().toString(), false);
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Each published value is a numeric string, parsed back into the percentage shown.
        activity.progressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(Integer result) {
        try { activity.dismissDialog(0); } catch (Exception e) { /* May cause IllegalArgumentException */}
        activity.progressDialog.setProgress(0);
        if (favorite) {
            // Every failure path of doInBackground returns 0, so all failures pass the same error
            // code.
            if (result == 0) {
                activity.onFavoriteDownloadFailed("000001");
            } else {
                activity.onFavoriteDownloaded(bitmap);
            }
        } else {
            if (result == 0) {
                activity.onImageDownloadFailed("000001");
            } else {
                activity.onImageDownloaded(bitmap);
            }
        }
    }
}
