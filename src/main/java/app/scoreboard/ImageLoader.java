/*
 * Puts images into views in two ways: local drawables looked up by name, and remote images loaded
 * through one Volley image loader. That loader shares ApiManager's request queue and keeps decoded
 * bitmaps in a small in-memory cache. The url-based loadImage goes through the lazily created
 * singleton, while the name-based one only reads resources. resolveSource formats a media path
 * into the song_url string.
 */
package app.scoreboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.ApiManager;

public class ImageLoader {

    private static ImageLoader instance;

    private final com.android.volley.toolbox.ImageLoader imageLoader;

    private ImageLoader() {
        imageLoader = new com.android.volley.toolbox.ImageLoader(ApiManager.getInstance().getRequestQueue(), new com.android.volley.toolbox.ImageLoader.ImageCache() {
            // LruCache without a sizeOf override counts entries, so it keeps at most 20 bitmaps
            // and evicts the least recently used one.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public com.android.volley.toolbox.ImageLoader getImageLoader() {
        return imageLoader;
    }

    // Local drawable by name: a resource name as is, or a country name (isResourceName == false)
    public static void loadImage(Context context, ImageView imageView, String name, boolean isResourceName) {
        // A country name becomes a resource name by lowercasing it (default locale) and turning
        // spaces and hyphens into underscores, for example "North Macedonia" becomes
        // "north_macedonia".
        String drawableName = isResourceName ? name : name.toLowerCase().replace(' ', '_').replace('-', '_');
        // getIdentifier returns 0 when no drawable has that name.
        int resId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        if (resId != 0) {
            imageView.setImageResource(resId);
        } else {
            // Clears the view, so one that showed an image before doesn't keep it.
            imageView.setImageDrawable(null);
        }
    }

    // Remote image; a relative url is taken from the server's base url
    public static void loadImage(Context context, NetworkImageView imageView, String url) {
        // A null or empty url is left as it is. Any url not starting with "http" (which also
        // covers https) is prefixed with base_url, so "/img/a.png" becomes base_url +
        // "/img/a.png".
        if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
            url = context.getString(R.string.base_url) + url;
        }
        imageView.setImageUrl(url, getInstance(context).getImageLoader());
    }

    // Model handed to Glide for a media path
    public static Object resolveSource(Context context, String encodedPath) {
        // The path is passed as the first format argument of the song_url string resource.
        return context.getString(R.string.song_url, encodedPath);
    }
}
