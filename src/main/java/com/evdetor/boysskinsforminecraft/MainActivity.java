package com.evdetor.boysskinsforminecraft;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.evdetor.boysskinsforminecraft.skins.EndlessScrollListener;
import com.evdetor.boysskinsforminecraft.skins.ImageDownloadTask;
import com.evdetor.boysskinsforminecraft.skins.MinecraftAppHelper;
import com.evdetor.boysskinsforminecraft.skins.MirrorManager;
import com.evdetor.boysskinsforminecraft.skins.PrefsHelper;
import com.evdetor.boysskinsforminecraft.skins.SkinDownloadTask;
import com.evdetor.boysskinsforminecraft.skins.SkinGridAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The one screen: a grid of skin previews, sorted from the action bar's menu. A tapped skin is
 * shown with buttons to download it or to make it a favorite.
 */
public class MainActivity extends Activity {
    /**
     * Preference holding the favorite names, newest first, joined by "|".
     */
    private static final String FAVORITES = "favorites";

    /**
     * Made by onCreateDialog(0); ImageDownloadTask shows and updates it.
     */
    public ProgressDialog progressDialog;
    private SkinGridAdapter adapter;
    /**
     * Name of the skin tapped last, like "006914".
     */
    private String skinName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the grid asks for preview URLs, which would fill in the built-in mirrors.
        MirrorManager.fetchMirrorList(this);

        adapter = new SkinGridAdapter(this, Typeface.DEFAULT_BOLD);
        adapter.setFavorites(getFavorites());

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnScrollListener(new EndlessScrollListener(5) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                adapter.loadNextPage();
                adapter.notifyDataSetChanged();
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                skinName = adapter.getItem(position);
                new SkinDownloadTask(MainActivity.this).execute(skinName);
            }
        });
        setContentView(grid);
    }

    /**
     * The item ids are the ordinals of SkinGridAdapter.SortOrder.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.sort_newest);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.sort_oldest);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.sort_favorites);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        adapter.setSortOrder(SkinGridAdapter.SortOrder.values()[item.getItemId()]);
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        return progressDialog;
    }

    public void onSkinDownloadStarted() {
        Toast.makeText(this, R.string.loading_skin, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the skin with buttons to download it or to make it a favorite.
     */
    public void onSkinDownloaded(Bitmap bitmap) {
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        new AlertDialog.Builder(this)
                .setTitle(skinName)
                .setView(image)
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ImageDownloadTask(MainActivity.this, false).execute(skinName);
                    }
                })
                .setNeutralButton(R.string.favorite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ImageDownloadTask(MainActivity.this, true).execute(skinName);
                    }
                })
                .show();
    }

    /**
     * Saves the skin as a PNG file and stops the game, which loads skins when it starts.
     */
    public void onImageDownloaded(Bitmap bitmap) {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), skinName + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            onImageDownloadFailed(e.getMessage());
            return;
        }
        if (MinecraftAppHelper.isMinecraftInstalled(this)) {
            MinecraftAppHelper.killMinecraft(this);
        }
        Toast.makeText(this, getString(R.string.skin_saved, file.getPath()), Toast.LENGTH_LONG).show();
    }

    public void onImageDownloadFailed(String code) {
        Toast.makeText(this, getString(R.string.download_failed, code), Toast.LENGTH_LONG).show();
    }

    /**
     * Adds the skin to the stored favorites, once, and shows them in the grid.
     */
    public void onFavoriteDownloaded(Bitmap bitmap) {
        String names = PrefsHelper.getString(this, FAVORITES, "");
        if (!Arrays.asList(names.split("\\|")).contains(skinName)) {
            names = names.isEmpty() ? skinName : skinName + "|" + names;
            PrefsHelper.putString(this, FAVORITES, names);
        }
        adapter.setFavorites(names.split("\\|"));
        adapter.notifyDataSetChanged();
    }

    public void onFavoriteDownloadFailed(String code) {
        Toast.makeText(this, getString(R.string.favorite_failed, code), Toast.LENGTH_LONG).show();
    }

    /**
     * @return the stored favorite names, or null if there are none
     */
    private String[] getFavorites() {
        String names = PrefsHelper.getString(this, FAVORITES, "");
        return names.isEmpty() ? null : names.split("\\|");
    }
}
