/*
 * Shows a step's layout value in a WebView, either as inline HTML or as a URL to load, and lets
 * the page report clicks through a JavaScript object named Plotline that forwards them to the
 * WebViewListener together with the current step id.
 */
package so.plotline.insights.FlowViews.WebView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Models.Layout;

public class PlotlineWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public PlotlineWebView(@NonNull Context context, Layout stepLayout, WebViewListener webViewListener) {
        super(context);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Page scripts call Plotline.onClick with the six arguments of JsBridge.onClick; the
        // bridge runs on a WebView background thread, not the UI thread.
        addJavascriptInterface(new JsBridge(context, webViewListener), "Plotline");

        // Only a value containing both literal tags counts as inline HTML, loaded with no base
        // URL; anything else is passed to loadUrl.
        if (stepLayout.value.contains("<html>") && stepLayout.value.contains("</html>"))
            this.loadDataWithBaseURL(null, stepLayout.value, "text/html", "UTF-8", null);
        else
            this.loadUrl(stepLayout.value);
    }

    public static interface WebViewListener {
        public void onAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed);
    }

    public class JsBridge {
        public Context context;
        public WebViewListener listener;

        public JsBridge(Context context, WebViewListener webViewListener) {
            this.context = context;
            this.listener = webViewListener;
        }

        @JavascriptInterface
        public void onClick(String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
            try {
                if (listener != null) {
                    // The step id is read at click time, and any exception from the listener is
                    // printed instead of reaching the page.
                    listener.onAction(FlowManager.getCurrentStepId(), action, effect, target, platform, requireDismiss, isDismissed);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
