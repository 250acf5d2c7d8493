/*
 * Sets up each test the way a host app would use the SDK. startSdk starts a PlotlineStubServer
 * answering with the given data, builds a HostActivity through its Robolectric lifecycle, passes
 * the server's URL to Plotline.init and blocks until the SDK reports itself initialized. waitFor
 * is the shared way to wait for SDK work. tearDown resets the static singletons so the next test
 * starts from nothing.
 */
package so.plotline.insights;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import so.plotline.stub.PlotlineStubServer;

// Runs the SDK as a host app would: a FragmentActivity of its own, Plotline.init against the stand-in server.
@RunWith(RobolectricTestRunner.class)
public abstract class PlotlineTestBase {
    public static class HostActivity extends FragmentActivity {
        public LinearLayout root;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that views built in this activity get the
            // MaterialComponents theme.
            setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            setContentView(root);
        }
    }

    public PlotlineStubServer server;
    public HostActivity activity;

    public void startSdk(String dataJson) throws Exception {
        // The server must be running before init, because its URL goes into Plotline.init.
        server = new PlotlineStubServer(dataJson).start(0);
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Plotline.init(activity, "test-key", "user-1", server.url());
        waitFor("init", () -> Plotline.getInstance().getInitialized());
    }

    // runs the main looper (its clock too) until the condition holds, at most 10 s
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Each pass advances the looper clock by 50 ms and sleeps 20 ms of real time so background
        // threads can post back; fail throws, which ends the loop once the deadline passes.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @After
    public void tearDown() {
        // logout runs while the instance still exists, and the statics are nulled only after that;
        // server is null if startSdk failed before starting it.
        Plotline.logout();
        if (Plotline.getInstance().getDb() != null) Plotline.getInstance().getDb().close();
        Plotline.instance = null;
        FlowManager.instance = null;
        if (server != null) server.stop();
    }
}
