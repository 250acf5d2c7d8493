/*
 * Static helpers that load images through Glide, convert dp to screen pixels, build sized image
 * views, derive local cache paths for media urls, and fill {{ key }} text templates from a value
 * map. Callers either load straight into an ImageView or preload into Glide's cache with a
 * LoadListener told of the outcome. Most size helpers read the system display metrics; the Context
 * overloads read that context's resources instead.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageLoader {
    /**
     * Callbacks of loadResource: one of the two runs for each request.
     */
    public interface LoadListener {
        void onResourceLoaded();
        void onResourceFailed();
    }

    // {{ attribute }} placeholders of a text
    public static final Pattern TEMPLATE = Pattern.compile("\\{\\{\\s*([^{}\\s]+)\\s*\\}\\}");

    public static void loadImage(String url, Context context, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    // downloads the image into glide's cache and reports the result
    public static void loadResource(String url, Context context, LoadListener listener) {
        // preload fetches with no target view, so the image sits in Glide's cache for a later
        // loadImage of the same url.
        Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (listener != null) listener.onResourceFailed();
                // Returning false lets Glide carry on with its own handling; the listener only
                // observes the outcome.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (listener != null) listener.onResourceLoaded();
                return false;
            }
        }).preload();
    }

    public static float dpToPx(double dp) {
        // Uses the system density, e.g. 16 dp at density 2.75 gives 44 px.
        return (float) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // image width in px, at most the screen width
    public static float getScaledWidth(double widthDp) {
        // E.g. 500 dp at density 2 is 1000 px and stays 1000 on a 1080 px wide screen; at density
        // 3 it is 1500 px and is capped to 1080.
        return Math.min(dpToPx(widthDp), getScreenWidth());
    }

    public static int getScreenWidth() { return Resources.getSystem().getDisplayMetrics().widthPixels; }

    public static int getScreenHeight() { return Resources.getSystem().getDisplayMetrics().heightPixels; }

    public static int getScreenWidth(Context context) { return context.getResources().getDisplayMetrics().widthPixels; }

    public static int getScreenHeight(Context context) { return context.getResources().getDisplayMetrics().heightPixels; }

    /**
     * Videos are bounded by the full screen in pixels, width first and height second.
     */
    public static Pair<Integer, Integer> getMaxVideoDimensions() {
        return new Pair<>(getScreenWidth(), getScreenHeight());
    }

    // square image of the given size placed in a FrameLayout; null without an url
    public static ImageView createImageView(Context context, String url, int size, int gravity, int top, int right, int bottom, int left) {
        if (url == null || url.isEmpty()) return null;
        ImageView imageView = new ImageView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = gravity;
        imageView.setLayoutParams(params);
        // Margins are in pixels as given and are reordered into setMargins' left, top, right,
        // bottom order.
        applyMargins(imageView, size, top, right, bottom, left);
        loadImage(url, context, imageView);
        return imageView;
    }

    public static void applyMargins(View view, int size, int top, int right, int bottom, int left) {
        // The cast needs the view to already hold FrameLayout params, as createImageView sets;
        // other params throw ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
    }

    // name and extension (with its dot) of the last path segment of an url
    public static Pair<String, String> getFileNameAndExtension(String url) {
        if (url == null) return null;
        // The last segment excludes any query, e.g. a path ending in clip.v2.mp4 gives ("clip.v2",
        // ".mp4"), and a name like .hidden gives ("", ".hidden").
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        if (dot < 0) return new Pair<>(name, "");
        return new Pair<>(name.substring(0, dot), name.substring(dot));
    }

    // local file where a downloaded video or audio of this url is kept
    public static String getVideoCachePath(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) return null;
        Pair<String, String> nameExt = getFileNameAndExtension(url);
        String ext = nameExt != null ? nameExt.second : "";
        // Equal urls give the same file; the name is the url's String hash in hex, e.g. a hash of
        // -1 gives plotline_ffffffff followed by the url's extension.
        return new File(context.getCacheDir(), "plotline_" + Integer.toHexString(url.hashCode()) + ext).getAbsolutePath();
    }

    /**
     * Audio uses the same naming, so one url maps to one cache file whether it is played as video
     * or audio.
     */
    public static String getAudioCachePath(Context context, String url) { return getVideoCachePath(context, url); }

    public static List<String> getTemplateKeys(String text) {
        List<String> keys = new ArrayList<>();
        if (text == null) return keys;
        Matcher m = TEMPLATE.matcher(text);
        while (m.find()) keys.add(m.group(1));
        return keys;
    }

    // replaces each placeholder with its value; null when a value is missing
    public static String fillTemplate(String text, Map<String, String> values) {
        // text must not be null, since the matcher needs it.
        Matcher m = TEMPLATE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = values == null ? null : values.get(m.group(1));
            // One missing key aborts the whole text instead of leaving a placeholder; a null map
            // fails on the first placeholder, while text without placeholders comes back
            // unchanged.
            if (value == null) return null;
            // quoteReplacement keeps $ and \ in a value from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        // Adds the text after the last placeholder.
        m.appendTail(sb);
        return sb.toString();
    }
}
