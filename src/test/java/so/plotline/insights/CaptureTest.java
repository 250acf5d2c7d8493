/*
 * Robolectric tests, on the PlotlineTestBase harness with a stub server, of the two capture paths.
 * The first two put the sdk in test-user mode, track a page so the floating button appears, then
 * drag, tap or click it and inspect what the stub received: the upload-url request, the PNG upload
 * and the page registration, or with a failing upload no registration. The third attaches a web
 * view, calls its bridge from a separate thread as page script would, and waits for the event,
 * attribute and page change.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Modal.FloatingButton;
import so.plotline.stub.PlotlineStubServer;

// A test user captures the page through the floating button; a host's web view reaches the sdk through its bridge.
public class CaptureTest extends PlotlineTestBase {
    /**
     * Init data with no events, attributes, studies or composite events, so no campaign interferes
     * with capture.
     */
    public static final String DATA = "{\"init\":{\"events\":[],\"attributes\":[],\"studies\":[],\"compositeCodeEvents\":[]}}";

    @Test
    public void floatingButtonUploadsTheScreenshotAndRegistersThePage() throws Exception {
        // Test-user mode and its token are set before startSdk.
        Plotline.getInstance().setIsTestUser(true);
        Plotline.getInstance().setTestUserToken("token-1");
        startSdk(DATA);
        TextView target = new TextView(activity);
        target.setId(android.R.id.text1);
        target.setText("Target");
        activity.root.addView(target);
        PlotlineWidget widget = new PlotlineWidget(activity, "text2");
        widget.setId(android.R.id.text2);
        activity.root.addView(widget);
        Plotline.trackPage("Home", activity);
        // Tracking a page as a test user brings up the floating button labeled with the page name.
        waitFor("button", () -> activity.findViewById(R.id.plotlinefloatingbutton) != null);
        FloatingButton button = activity.findViewById(R.id.plotlinefloatingbutton);
        TextView label = button.findViewById(R.id.plotlinefloatingbutton_screen_name);
        assertEquals("Home", label.getText().toString());
        // a test user sees the widget's placeholder
        assertEquals("Plotline Widget: text2", ((TextView) widget.getChildAt(0)).getText().toString());

        // a drag moves it and keeps the place; a tap is a click
        float x = button.getX(), y = button.getY();
        // Down at 10,10 and up at 60,110 is a 50 by 100 drag, well past touch slop, so the
        // listener stores x plus 50.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 60, 110);
        touch(button, MotionEvent.ACTION_UP, 60, 110);
        assertEquals(x + 50, FlowManager.getInstance().buttonX, 0.1);
        assertEquals(y + 100, button.getY(), 0.1);
        touch(button, MotionEvent.ACTION_DOWN, 60, 110);
        // A one-pixel move stays under slop, so this is a tap, which hides the button while it
        // captures.
        touch(button, MotionEvent.ACTION_UP, 61, 110);
        assertEquals(View.INVISIBLE, button.getVisibility());
        // Done means the page request arrived and the button is visible again.
        waitFor("page registered", () -> !server.requests("v1/sdk/page").isEmpty() && button.getVisibility() == View.VISIBLE);
        PlotlineStubServer.Request urlRequest = server.requests("v1/sdk/page/upload-url").get(0);
        assertEquals("a:Home", urlRequest.json().getString("clientPageId"));
        assertEquals("token-1", urlRequest.headers.get("x-test-user-token"));
        byte[] png = server.uploads.get("/upload/a:Home.png");
        // Bytes 1 to 3 of a PNG signature read PNG, showing the upload is the encoded screenshot.
        assertEquals("PNG", new String(Arrays.copyOfRange(png, 1, 4)));

        JSONObject page = server.requests("v1/sdk/page").get(0).json();
        assertEquals(server.url() + "/upload/a:Home.png", page.getString("pageImage"));
        assertEquals(activity.getWindow().getDecorView().getWidth(), page.getInt("pageWidth"));
        HashMap<String, JSONObject> elements = new HashMap<>();
        JSONArray list = page.getJSONArray("pageElements");
        for (int i = 0; i < list.length(); i++) elements.put(list.getJSONObject(i).getString("clientElementId"), list.getJSONObject(i));
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // Element y is the view's window location, the same coordinates as the screenshot.
        assertEquals(at[1], elements.get("text1").getInt("y"));
        assertEquals(target.getHeight(), elements.get("text1").getInt("height"));
        assertTrue(elements.get("text2").getBoolean("isWidget"));
    }

    @Test
    public void refusedScreenshotUploadRegistersNoPage() throws Exception {
        Plotline.getInstance().setIsTestUser(true);
        startSdk(DATA);
        // The stub refuses the screenshot PUT with status 500.
        server.uploadStatus = 500;
        Plotline.trackPage("Home", activity);
        waitFor("button", () -> activity.findViewById(R.id.plotlinefloatingbutton) != null);
        activity.findViewById(R.id.plotlinefloatingbutton).performClick();
        // Waiting for either the page request or the error log keeps the test from hanging
        // whichever way it goes.
        waitFor("upload answered", () -> !server.requests("v1/sdk/page").isEmpty()
                || ShadowLog.getLogsForTag("Plotline").stream().anyMatch(log -> log.msg.startsWith("Error in Screenshot Image Upload")));
        assertEquals(1, server.uploads.size());
        assertTrue(server.requests("v1/sdk/page").isEmpty());
    }

    public static void touch(View view, int action, float x, float y) {
        // Zero times and meta state; with no offset the given x and y double as the raw
        // coordinates FloatingButton reads.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void webViewBridgeDeliversWhatThePageCalls() throws Exception {
        startSdk(DATA);
        WebView webView = new WebView(activity);
        Plotline.setWebView(webView, activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The Robolectric shadow returns the object registered under the name Plotline.
        WebViewHelper.JsBridge bridge = (WebViewHelper.JsBridge) shadowOf(webView).getJavascriptInterface("Plotline");
        assertNotNull(bridge);

        // as a page script's Plotline.track(...) etc. would, on the bridge's own thread
        Thread script = new Thread(() -> {
            bridge.track("Web Buy", "{\"sku\":\"a1\"}");
            bridge.identify("{\"tier\":\"gold\"}");
            bridge.trackPage("Cart");
        });
        script.start();
        // join makes sure all three calls were posted before the waits start.
        script.join();
        waitFor("web event", () -> server.requests("v1/sdk/event").stream().anyMatch(r -> r.json().optString("eventName").equals("Web Buy") && r.body.contains("sku")));
        waitFor("web attribute", () -> server.requests("v1/sdk/attributes").stream().anyMatch(r -> r.body.contains("tier")));
        // By now the posted trackPage has run and Cart is the current page.
        assertEquals("a:Cart", Plotline.getInstance().getCurrentPage());
    }
}
