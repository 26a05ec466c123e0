package com.evdetor.boysskinsforminecraft.skins;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.evdetor.boysskinsforminecraft.R;

import java.io.InputStream;

import okhttp3.OkHttpClient;

/**
 * Provides preview tiles for a grid of skins, sorted by number or limited to the favorites.
 * Items are loaded page by page.
 */
public class SkinGridAdapter extends BaseAdapter {
    public enum SortOrder {
        NEWEST, /* Highest file number first */
        OLDEST, /* Lowest file number first */
        FAVORITES /* Only the favorites */
    }
    
    private Context context;
    private Typeface typeface;
    /**
     * When set, getCount reports one row beyond the loaded items, and that row is shown as a
     * placeholder.
     */
    public boolean hasExtraRow = false;
    private String[] favoriteNames = null;
    /**
     * Loaded item counts per order, indexed NEWEST 0, OLDEST 1, FAVORITES 2. Each grows by 30 per
     * page.
     */
    private int[] pageCounts;
    private SortOrder sortOrder = SortOrder.NEWEST;
    private RequestOptions imageOptions;

    /**
     * A simple constructor that also configures image loading.
     * @param c The Android context of this Adapter
     * @param tf Typeface to use for overlay captions inside previews
     */
    public SkinGridAdapter(Context c, Typeface tf) {
        context = c;
        typeface = tf;
        // Both numbered orders start with one page of 30. Favorites start at 0 until setFavorites
        // is called.
        pageCounts = new int[] {30, 30, 0};
        
        imageOptions = new RequestOptions()
            .timeout(3000)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.preview_placeholder)
            .format(DecodeFormat.PREFER_ARGB_8888);

        // Let the image loader fetch through OkHttp
        OkHttpClient client = new OkHttpClient.Builder().build();
        Glide.get(context).getRegistry().replace(
            GlideUrl.class, InputStream.class,
            new OkHttpUrlLoader.Factory(client));
    }

    /**
     * @return the request for a preview, used as thumbnail of the main request
     */
    private RequestBuilder<Drawable> loadThumbnail(String path) {
        // Each uncached call advances the mirror index, so the thumbnail and the main request may
        // use different mirrors.
        String url = MirrorManager.previewUrl(context.getApplicationContext(), path);
        RequestBuilder<Drawable> thumbnail = Glide.with(context).load(url).apply(imageOptions);

        thumbnail.listener(new RequestListener<Drawable>()
        {
            @Override
            public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource)
            {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
            {
                // Caches only after a successful load. Returning false lets Glide still deliver
                // the image to the target.
                MirrorManager.addToCache(context, url, true);
                return false;
            }

        });
        return thumbnail;
    }
    
    /**
     * Downloads the skin preview picture from the Internet and puts it into the specified image view.
     * @param path Relative path to the file from which the URL is created
     * @param iv The image view in which it shall be inserted
     */
    private void loadImageInto(String path, ImageView iv) {
        String url = MirrorManager.previewUrl(context.getApplicationContext(), path);
        RequestBuilder<Drawable> request = Glide.with(context).load(url).apply(imageOptions);

        // The thumbnail builds its own preview URL, so it is looked up separately from the main
        // request.
        request.thumbnail(loadThumbnail(path));

        request.listener(new RequestListener<Drawable>()
        {
            @Override
            public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource)
            {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
            {
                MirrorManager.addToCache(context, url, true);
                return false;
            }

        });
        request.into(iv);
    }

    /**
     * Creates a placeholder tile.
     * @param position numbering positions from 0 upwards
     * @param convertView The recycled view, may be null
     * @param parent The parent view group
     * @return The placeholder view
     */
    public View newPlaceholder(int position, View convertView, ViewGroup parent) {
        int lastPosition;
        if (sortOrder == SortOrder.FAVORITES) {
            // For numbered orders the bound is fixed at 6913. Positions at or past the bound
            // always get a freshly inflated view, ignoring convertView.
            lastPosition = favoriteNames != null ? favoriteNames.length - 1 : 0;
        } else {
            lastPosition = 6913;
        }
        if (position < lastPosition) {
            // Recycled view is null, we have to manually inflate/layout it
            if (convertView == null) {
                convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.placeholder_tile,parent, false);
            }
        } else {
            convertView = null;
        }
        return convertView != null
                ? convertView
                : ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.placeholder_tile,parent, false);
    }

    @Override
    public String getItem(int position) {
        String file = null;
        if (sortOrder == SortOrder.FAVORITES) {
            if (favoriteNames != null) {
                file = favoriteNames[position];
            }
        } else {
            // Example: NEWEST maps position 0 to "006914" and position 1 to "006913"; OLDEST maps
            // position 0 to "000001".
            int num = position + 1;
            if (sortOrder == SortOrder.NEWEST) {
                num = 6914 - position;
            }
            // Under NEWEST, position 6914 would give 0, so the value is clamped to 1.
            if (num == 0) num = 1;
            // Only loaded positions get a name. The extra row and unloaded positions return null.
            if (getItemViewType(position) == 1) {
                file = String.format("%06d",num);
            }
        }
        return file;
    }

    /**
     * @return the sort order of file names
     */
    public SortOrder getSortOrder() {
        return sortOrder;
    }

    /**
     * @return the total number of items for the current sort order
     */
    public int getTotalCount() {
        if (sortOrder == SortOrder.FAVORITES) {
            return favoriteNames != null ? favoriteNames.length : 0;
        } else {
            return 6914;
        }
    }

    /**
     * @return the number of loaded items, plus one for the extra row
     */
    @Override
    public int getCount() {
        int ret = 0;
        if (sortOrder == SortOrder.OLDEST) {
           // An order with nothing loaded reports 0, even when hasExtraRow is set.
           ret = pageCounts[1] >  0 ? pageCounts[1] + (hasExtraRow ? 1 : 0) : 0;
        } else if (sortOrder == SortOrder.NEWEST) {
           ret = pageCounts[0] >  0 ? pageCounts[0] + (hasExtraRow ? 1 : 0) : 0;
        } else {
           ret = pageCounts[2] >  0 ? pageCounts[2] + (hasExtraRow ? 1 : 0) : 0;
        }
        return ret;
    }

    /**
     * @return the position for loaded items, -1 otherwise
     */
    @Override
    public long getItemId(int position) {
        // Placeholder rows all share the id -1.
        return getItemViewType(position) == 1 ? position : -1L;
    }

    @Override
    public int getItemViewType(int position) {
        if (sortOrder == SortOrder.OLDEST) {
           return position < pageCounts[1] ? 1 : 0;
        } else if (sortOrder == SortOrder.NEWEST) {
           return position < pageCounts[0] ? 1 : 0;
        } else {
           return position < pageCounts[2] ? 1 : 0;
        }
    }

    /**
     * @return View.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getCount() > 0) {
            // Only positions within the total count are filled with a preview.
            if (position < getTotalCount()) {
                // A RelativeLayout is treated as a placeholder, so it is replaced by a freshly
                // inflated tile.
                if (convertView == null || convertView instanceof RelativeLayout) {
                    // Recycled view is not a view of our type, we create it from scratch
                    convertView = LayoutInflater.from(context).inflate(R.layout.skin_tile,parent, false);
                }

                String cur = getItem(position);

                // findView caches lookups in the view's tag, so recycled tiles skip findViewById.
                TextView overlay = ViewHolderUtil.findView(convertView, R.id.preview_overlay);
                overlay.setTypeface(typeface);
                overlay.setText(cur);
                ImageView star = ViewHolderUtil.findView(convertView, R.id.preview_star);
                // Reset first so that a recycled tile does not keep the star from its earlier
                // item.
                star.setVisibility(View.INVISIBLE);
                if (sortOrder != SortOrder.FAVORITES) {
                    if (favoriteNames != null) {
                        for (int i=0;i<favoriteNames.length;i++) {
                            if (favoriteNames[i].equalsIgnoreCase(cur)) {
                                star.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                }
                ImageView view = ViewHolderUtil.findView(convertView, R.id.tile_content_image);
                loadImageInto(cur, view);
            }
        }

        // convertView is still null here only when nothing is loaded or the position is past the
        // total.
        if (convertView == null) {
            convertView = newPlaceholder(position, convertView, parent);
            if (convertView != null) {
                // The placeholder copies the first child's size so it lines up with the tiles.
                View original = parent.getChildAt(0);
                if (original != null) {
                    convertView.setLayoutParams(new AbsListView.LayoutParams(original.getWidth(), original.getHeight()));
                }
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.skin_tile,parent, false);
            }
        }
        return convertView;
    }

	/**
     * Extends the loaded part of the current sort order by 30 items, up to the total count.
     */
    public void loadNextPage() {
        if (sortOrder == SortOrder.FAVORITES) {
            if (favoriteNames != null) {
                // Example: with 45 favorites, 30 grows to 45, not 60.
                pageCounts[2] = pageCounts[2] + 30 > favoriteNames.length ?
                               favoriteNames.length : pageCounts[2] + 30;
            } else {
                pageCounts[2] = pageCounts[2] + 30;
            }
        } else if (sortOrder == SortOrder.OLDEST) {
            // Example: 6900 grows to 6914, not 6930.
            pageCounts[1] = pageCounts[1] + 30 > 6914 ? 6914 : pageCounts[1] + 30;
        } else {
            /* SortOrder.NEWEST */
            pageCounts[0] = pageCounts[0] + 30 > 6914 ? 6914 : pageCounts[0] + 30;
        }
    }
    
    /**
     * Sets the favorites, which are highlighted with a star overlay.
     * @param favNames A list of file names that point to the previews that are to be highlighted
     */
    public void setFavorites(String[] favNames) {
        this.favoriteNames = favNames;
        if (favNames != null) {
            // At most the first 30 favorites are loaded, e.g. 12 favorites give 12 and 50 give 30.
            pageCounts[2] = favNames.length < 31 ? favNames.length : 30;
        }
    }

    /**
     * @return true if the item at the position is loaded
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 1;
    }

    /**
     * Set sort order of the previews.
     * @param order NEWEST, OLDEST, or FAVORITES
     */
    public void setSortOrder(SortOrder order) {
        // Page counts are kept per order, so switching back to an order resumes where it left off.
        sortOrder = order;
    }

    @Override
    public int getViewTypeCount() {
        // Type 1 is a loaded tile and type 0 a placeholder, matching getItemViewType.
        return 2;
    }
}
