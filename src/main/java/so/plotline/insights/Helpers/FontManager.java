/*
 * Resolves a FontStyle to a Typeface and hands it to a FontListener. loadFont tries, in order, the
 * shared typefaceCache, app assets (.ttf then .otf), font resources by name, and then either a
 * download of fontUrl into the cache directory or a request to the Google Fonts provider. Local
 * results are cached under the family name and downloads under their URL, while provider results
 * are passed on uncached. The asset and resource paths answer synchronously; the download and
 * provider paths answer later through an AsyncTask or a provider callback.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.R;

public class FontManager {
    /**
     * Created on first use by getInstance; its only state is the cache that all the static methods
     * share.
     */
    public static FontManager instance;

    public static FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }

        return instance;
    }

    /**
     * A failed download stores null under its URL, so getCachedTypeface returns null for it and
     * loadFont treats that as a miss.
     */
    public Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
    public static interface FontListener {
        public void onFontLoaded(Typeface typeface);
    }

    public static Typeface getCachedTypeface(FontStyle fontStyle) {
        if (fontStyle == null)
            return null;

        Typeface typeface = null;

        // The family name is checked first, so when both the family and the URL are cached the
        // family entry wins.
        if (getInstance().typefaceCache.containsKey(fontStyle.fontFamily)) {
            typeface = getInstance().typefaceCache.get(fontStyle.fontFamily);
        } else if (getInstance().typefaceCache.containsKey(fontStyle.fontUrl)) {
            typeface = getInstance().typefaceCache.get(fontStyle.fontUrl);
        }

        return typeface;
    }

    public static Typeface loadTypeface(Context context, FontStyle fontStyle) {
        if (fontStyle == null || context == null)
            return null;

        String fontName = fontStyle.fontFamily;
        Typeface typeface = null;

        if (fontName.equals("")) {
            return null;
        }

        try {
            // For family Roboto this tries fonts/Roboto.ttf then fonts/Roboto.otf; createFromAsset
            // throws for a missing asset, and the catch moves on to the next attempt.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");

            if (typeface != null) {
                return typeface;
            }
        } catch (Exception e) { e.printStackTrace(); }

        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");

            if (typeface != null) {
                return typeface;
            }
        } catch (Exception e) { e.printStackTrace(); }

        try {
            // getIdentifier gives 0 when no font resource has that name, and getFont then throws,
            // which ends the search with null.
            int id = context.getResources().getIdentifier(fontName, "font", context.getPackageName());
            typeface = ResourcesCompat.getFont(context, id);

            if (typeface != null) {
                return typeface;
            }
        }  catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }

    public static void loadFont(Context context, FontStyle fontStyle, FontManager.FontListener fontListener) {
        if (fontListener == null)
            return;

        // An absent or invalid style gets null at once, before any lookup.
        if (context == null || fontStyle == null || !fontStyle.isValid()) {
            fontListener.onFontLoaded(null);
            return;
        }

        Typeface cachedTypeface = getCachedTypeface(fontStyle);
        if (cachedTypeface != null) {
            fontListener.onFontLoaded(cachedTypeface);
            return;
        }

        Typeface typeface = loadTypeface(context, fontStyle);
        if (typeface != null) {
            getInstance().typefaceCache.put(fontStyle.fontFamily, typeface);
            fontListener.onFontLoaded(typeface);
            return;
        } else {
            //load from url || google fonts
            if (!fontStyle.fontUrl.equals("")) {
                // A non-empty fontUrl always wins over the font provider.
                downloadFont(context, fontStyle, fontListener);
            } else {
                requestFontFromProvider(context, fontStyle, fontListener);
            }
        }
    }

    public static void requestFontFromProvider(Context context, FontStyle fontStyle, FontManager.FontListener fontListener) {
        try {
            String fontName = fontStyle.fontFamily;
            Integer fontWeight = null;
            Float fontWidth = null;
            Float italic = null;
            Boolean bestEffort = true;

            if (fontStyle.textDecorations.contains("BOLD")) {
                fontWeight = 700;
            }

            if (fontStyle.textDecorations.contains("ITALIC")) {
                italic = (float)1;
            }

            // An explicit positive fontWeight overrides the 700 from BOLD, so BOLD with fontWeight
            // 500 asks for 500.
            if (fontStyle.fontWeight != null && fontStyle.fontWeight > 0) {
                fontWeight = fontStyle.fontWeight;
            }

            // For Lato with BOLD and ITALIC this yields
            // name=Lato&weight=700&italic=1.0&besteffort=true; width is always null here and never
            // appears.
            String query = buildFontQuery(fontName, fontWidth, fontWeight, italic, bestEffort);

            // new Handler() binds to the calling thread's Looper and throws on a thread without
            // one, which the catch turns into a null result.
            Handler handler = new Handler();
            // Authority, package and certificate array that identify the Google Play services font
            // provider.
            FontRequest request = new FontRequest("com.google.android.gms.fonts", "com.google.android.gms", query, R.array.com_google_android_gms_fonts_certs_plotline);

            FontsContractCompat.requestFont(context, request, new FontProviderCallback(handler, fontListener), handler);
        } catch (Exception e) {
            e.printStackTrace();
            fontListener.onFontLoaded(null);
        }
    }

    /**
     * Downloads fontUrl on a pool thread, writes it to a temp file and builds the typeface from
     * it; onPostExecute then caches the result on the main thread and notifies the listener.
     */
    public static class FontDownloadTask extends AsyncTask<Void, Void, Typeface> {
        public Context context = null;
        public String fontUrl = "";
        public FontListener fontListener = null;

        public FontDownloadTask(Context context, String fontUrl, FontListener fontListener) {
            this.context = context;
            this.fontUrl = fontUrl;
            this.fontListener = fontListener;
        }

        @Override
        public Typeface doInBackground(Void... voids) {
            try (InputStream input = new BufferedInputStream(new URL(fontUrl).openStream())) {

                Pair<String, String> fileNameAndExtension = ImageLoader.getFileNameAndExtension(fontUrl);

                // A null pair, a null name or extension, or an empty name ends the task with a
                // null typeface.
                if (fileNameAndExtension == null)
                    return null;

                String filename = fileNameAndExtension.first;
                String extension = fileNameAndExtension.second;

                if (extension == null || filename == null)
                    return null;
                else if (filename.isEmpty()) {
                    return null;
                }

                // createTempFile adds random digits to the name and throws for a prefix shorter
                // than three characters, such as ab, which the outer catch turns into null.
                File resourceFile = File.createTempFile(filename, extension, context.getCacheDir());

                try (OutputStream output = new FileOutputStream(resourceFile)) {
                    byte data[] = new byte[1024];
                    int count;

                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                }

                // The inner try has already flushed and closed the file, so createFromFile reads
                // the complete data.
                return Typeface.createFromFile(resourceFile);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Typeface typeface) {
            super.onPostExecute(typeface);

            getInstance().typefaceCache.put(fontUrl, typeface);
            if (fontListener != null) {
                fontListener.onFontLoaded(typeface);
            }
        }
    }

    // hands the typeface of the font provider (or null when it fails) to the listener
    public static class FontProviderCallback extends FontsContractCompat.FontRequestCallback {
        public Handler handler;
        public FontListener fontListener;

        public FontProviderCallback(Handler handler, FontListener fontListener) {
            this.handler = handler;
            this.fontListener = fontListener;
        }

        @Override
        public void onTypefaceRetrieved(Typeface typeface) {
            fontListener.onFontLoaded(typeface);
        }

        @Override
        public void onTypefaceRequestFailed(int reason) {
            // The failure reason is dropped; the listener just gets null.
            fontListener.onFontLoaded(null);
        }
    }

    public static void downloadFont(Context context, FontStyle fontStyle, FontManager.FontListener fontListener) {
        try {
            String fontUrl = fontStyle.fontUrl;
            FontDownloadTask task = new FontDownloadTask(context, fontUrl, fontListener);
            // THREAD_POOL_EXECUTOR lets several downloads run at once instead of queuing on
            // AsyncTask's serial default.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
            fontListener.onFontLoaded(null);
        }
    }

    public static String buildFontQuery(String familyName, Float width, Integer weight, Float italic, Boolean besteffort) {
        // Only when all four options are null is the bare family name returned;
        // requestFontFromProvider always passes bestEffort true, so it always gets the name= form.
        if (weight == null && width == null && italic == null && besteffort == null) {
            return familyName;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("name=").append(familyName);

        if (weight != null) {
            builder.append("&weight=").append(weight);
        }
        if (width != null) {
            builder.append("&width=").append(width);
        }
        if (italic != null) {
            builder.append("&italic=").append(italic.floatValue());
        }
        if (besteffort != null) {
            builder.append("&besteffort=").append(besteffort.booleanValue());
        }

        return builder.toString();
    }
}
