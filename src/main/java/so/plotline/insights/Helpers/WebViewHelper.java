/*
 * Exposes a javascript object named Plotline inside a host web view and forwards its calls to the
 * sdk. attach enables javascript and registers a new JsBridge; each bridge method takes JSON or
 * plain strings from page script and posts the sdk call to the main looper, where parsing errors
 * are caught and printed.
 */
package so.plotline.insights.Helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import so.plotline.insights.Plotline;

/**
 * Joins a host's web view to the sdk: its pages call Plotline.track / identify / trackPage from javascript
 */
public class WebViewHelper {
    public static WebViewHelper instance;

    /**
     * Creates the shared helper on the first call and returns that same one afterwards.
     */
    public static WebViewHelper getInstance() {
        if (instance == null) {
            instance = new WebViewHelper();
        }
        return instance;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void attach(WebView webView, Activity activity) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(activity), "Plotline");
    }

    public static class JsBridge {
        public final Activity activity;
        // javascript calls come on a background thread; the sdk runs on the main one
        public final Handler handler = new Handler(Looper.getMainLooper());

        public JsBridge(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void track(String eventName, String properties) {
            // A null properties string tracks with no properties; malformed JSON is printed and
            // nothing is tracked.
            handler.post(() -> {
                try {
                    JSONObject props = properties == null ? null : new JSONObject(properties);
                    // Uses the activity overload when the bridge holds one.
                    if (activity != null) Plotline.track(eventName, props, activity);
                    else Plotline.track(eventName, props);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public void identify(String attributes) {
            handler.post(() -> {
                try {
                    // Malformed JSON is caught and printed, so no attributes are set.
                    Plotline.identify(new JSONObject(attributes));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public void trackPage(String pageName) {
            // Passes the bridge's activity as given, null included.
            handler.post(() -> Plotline.trackPage(pageName, activity));
        }
    }
}
