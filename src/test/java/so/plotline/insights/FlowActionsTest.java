/*
 * Checks each effect a step's button can carry. Each test builds a one-flow answer whose steps all
 * trigger on the event go, shows the first step, clicks a button by its label and then checks
 * listeners, started intents, the clipboard, the database or recorded requests. tap() does the
 * start, the track and the click, and serverGot searches the recorded request bodies for a piece
 * of text. Click reports are read through events("click") from FlowTestBase.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// What each action of a step's button does, and the click the server hears of.
public class FlowActionsTest extends FlowTestBase {
    // shows the first of the steps (all on "go") and taps its button
    public void tap(String label, JSONObject... steps) throws Exception {
        // Every step triggers on go, so this track shows the first step. Later tracks of go in a
        // test show the next ones.
        startSdk(goFlow(steps));
        Plotline.track("go");
        waitShown("step");
        findText(decor(ShadowDialog.getLatestDialog()), label).performClick();
        idle();
    }

    public static JSONObject modal(String id, JSONObject... children) throws Exception {
        // Puts the children inside one CONTAINER root that has no action of its own, as a MODAL
        // step on go.
        return step(id, "MODAL", "go", node("CONTAINER", "", null, children));
    }

    public boolean serverGot(String path, String part) {
        // A plain substring match on the raw body, so the text counts wherever it appears in the
        // JSON.
        for (so.plotline.stub.PlotlineStubServer.Request r : server.requests(path)) if (r.body.contains(part)) return true;
        return false;
    }

    @Test
    public void trackEventTracksAndTheServerGetsTheClickOfTheFlow() throws Exception {
        // TRACK_EVENT's target is the JSON of the event to track. The click report then names flow
        // f1, step s1 and the button's action tap-Track, and the step closes.
        tap("Track", modal("s1", button("Track", "TRACK_EVENT", new JSONObject().put("eventName", "Tapped"))));
        waitFor("event", () -> serverGot("v1/sdk/event", "Tapped"));
        waitFor("click", () -> events("click").size() == 1);
        JSONObject click = events("click").get(0);
        assertEquals("f1", click.optString("flowId"));
        assertEquals("s1", click.optString("stepId"));
        assertEquals("tap-Track", click.optString("action"));
        assertTrue(!current().isShowing() && !Plotline.getInstance().getStudyShown());
    }

    @Test
    public void redirectGoesToTheListenerElseOpensTheUrl() throws Exception {
        String[] heard = new String[1];
        Plotline.setPlotlineRedirectUrlListener(url -> heard[0] = url);
        // Two steps: the first one REDIRECTs while a listener is set, and the second one,
        // REDIRECTANDEND, is clicked after the listener is cleared.
        tap("Open", modal("s1", button("Open", "REDIRECT", "https://example.com/a")), modal("s2", button("End", "REDIRECTANDEND", "https://example.com/b")));
        assertEquals("https://example.com/a", heard[0]);

        // With no listener, the URL opens as an ACTION_VIEW intent. REDIRECTANDEND also empties
        // the flow's remaining steps, and its click report is marked isCompleted.
        Plotline.setPlotlineRedirectUrlListener(null);
        // Tracking go again shows the next step, s2.
        Plotline.track("go");
        waitFor("second step", () -> current().isShowing() && findText(decor(ShadowDialog.getLatestDialog()), "End") != null);
        findText(decor(ShadowDialog.getLatestDialog()), "End").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/b", intent.getDataString());
        assertTrue(Plotline.getInstance().getFlowStore().steps.isEmpty());
        waitFor("completed click", () -> events("click").size() == 2 && events("click").get(1).optBoolean("isCompleted"));
    }

    @Test
    public void callbackHandsTheListenerItsMap() throws Exception {
        Map<String, String> heard = new HashMap<>();
        Plotline.setPlotlineRedirectListener(heard::putAll);
        // CALLBACK turns the target JSON into a string map and hands it to the redirect listener.
        tap("Cb", modal("s1", button("Cb", "CALLBACK", new JSONObject().put("screen", "cart"))));
        assertEquals("cart", heard.get("screen"));
    }

    @Test
    public void identifyStoresTheAttributes() throws Exception {
        // IDENTIFY_USER stores the target's keys as attributes, and plan, which the server does
        // not know, is sent to it.
        tap("Me", modal("s1", button("Me", "IDENTIFY_USER", new JSONObject().put("plan", "gold"))));
        waitFor("attributes sent", () -> serverGot("v1/sdk/attributes", "plan"));
        String stored = CoreTest.db(() -> Plotline.getInstance().getDb().attributeDao().getByNames(java.util.Collections.singletonList("plan")).get(0).value);
        assertEquals("gold", stored);
    }

    @Test
    public void skipJumpsToTheNamedStep() throws Exception {
        // SKIP names s3, so the next go shows Third and passes over s2.
        tap("Skip", modal("s1", button("Skip", "SKIP", "s3")), modal("s2", text("Second")), modal("s3", text("Third")));
        Plotline.track("go");
        waitFor("third step", () -> current().isShowing() && findText(decor(ShadowDialog.getLatestDialog()), "Third") != null);
    }

    @Test
    public void copyTextSetsTheClipboardAndToasts() throws Exception {
        // COPY_TEXT puts copyText on the clipboard and shows copyToast as a toast.
        tap("Copy", modal("s1", button("Copy", "COPY_TEXT", new JSONObject().put("copyText", "CODE42").put("copyToast", "Copied"))));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dismissalRunsTheStepsDismissAction() throws Exception {
        // The root container's action named dismiss tracks Closed when the dialog is cancelled,
        // and no click report is sent for it.
        JSONObject root = node("CONTAINER", "", new JSONObject().put("action", "dismiss").put("effect", "TRACK_EVENT")
                .put("target", new JSONObject().put("eventName", "Closed").toString()).put("platform", "ANDROID"), text("Bye"));
        startSdk(goFlow(step("s1", "MODAL", "go", root)));
        Plotline.track("go");
        waitShown("step");
        ShadowDialog.getLatestDialog().cancel();
        waitFor("dismiss action", () -> serverGot("v1/sdk/event", "Closed"));
        assertTrue(events("click").isEmpty());
    }
}
