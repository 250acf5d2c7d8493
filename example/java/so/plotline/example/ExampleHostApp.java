package so.plotline.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;
import so.plotline.insights.R;
import so.plotline.stub.PlotlineStubServer;

// The example host app: an Activity that does the host's part (init, identify, trackPage, track, a PlotlineWidget),
// run under Robolectric against the stand-in server (stubs/) with stubs/example-data.json. README says how to start it.
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {
    /**
     * Static because Robolectric builds the activity itself; run() must set it before the first
     * activity is built, since onCreate passes it to init.
     */
    public static String endpoint;

    public static class MainActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate and before any view is built, because a theme only applies
            // to views inflated after it is set.
            setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText("Example shop");
            root.addView(title);
            root.addView(new PlotlineWidget(this, "home_banner"));
            setContentView(root);

            Plotline.init(this, "example-api-key", "example-user", endpoint);
            // put can throw JSONException; it is caught so trackPage and track still run.
            try {
                Plotline.identify(new JSONObject().put("plan", "pro"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Plotline.trackPage("Home", this);
            Plotline.track("Checkout Started");
        }
    }

    @Test
    public void run() throws Exception {
        PlotlineStubServer server = PlotlineStubServer.fromFile("stubs/example-data.json").start(0);
        // The endpoint is taken from the running server, so start must come before any activity is
        // built.
        endpoint = server.url();
        // the first launch: init caches the widgets, and the tracked event opens the survey
        Robolectric.buildActivity(MainActivity.class).setup();
        runFor(5000);
        // the user opens the app again: the widget now comes from the cache
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(3000);
        System.out.println("== On screen: the activity");
        print(activity.getWindow().getDecorView(), "  ");
        // Null when no dialog was ever created; only a dialog still showing is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== On screen: a dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        System.out.println("== Requests the stand-in server received");
        for (PlotlineStubServer.Request request : server.requests) {
            String line = request.toString();
            // Lines over 300 characters are cut to their first 300 plus "...".
            System.out.println("  " + (line.length() > 300 ? line.substring(0, 300) + "..." : line));
        }
        server.stop();
    }

    // lets the app talk to the server and show what it gets, for this much of its time
    public static void runFor(int millis) throws InterruptedException {
        // millis / 50 rounds, each moving main-looper time 50 ms and sleeping 30 ms so worker
        // threads can finish and post back. Example: 3000 gives 60 rounds, 3 s looper time, about
        // 1.8 s real time. Under 50 runs nothing.
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(30);
        }
    }

    public static void print(View view, String indent) {
        // Invisible or gone views are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
