/*
 * Builds server answers for flows out of small JSON helpers in FlowTestBase. FlowsTest then checks
 * that each step type opens the matching dialog or view with the server's layout, that the server
 * hears of shows and decisions, and that page, element, journey and decision flows start when they
 * should. A test starts the SDK with goFlow or a hand-built answer, tracks the trigger, waits
 * until FlowManager's current view is showing, then searches the dialog's decor view for texts and
 * view classes. Some tests edit server.data after startSdk, so later campaign requests get the
 * changed step.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.material.imageview.ShapeableImageView;

import so.plotline.insights.FlowViews.BottomSheetViews.BottomSheetView;
import so.plotline.insights.FlowViews.Carousel.CarouselLayout;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.FlowPipDialog;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageDialog;
import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.FlowViews.ModalView.ModalView;
import so.plotline.insights.FlowViews.PipDialog;
import so.plotline.insights.FlowViews.PipVideoView;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;

// the flows' test data and view lookups, shared with FlowActionsTest and WidgetsTest
abstract class FlowTestBase extends PlotlineTestBase {
    /**
     * One shared style block put into every node, so each node carries the same colour, border and
     * font settings.
     */
    public static final String STYLES = "{\"bgColor\":\"#FFFFFF\",\"borderSize\":1,\"borderColor\":\"#000000\",\"borderRadius\":4,\"fontSize\":14,"
            + "\"fontColor\":\"#000000\",\"fontSpacing\":0,\"fontWeight\":400,\"lineHeight\":0,\"textDecoration\":[],\"fontFamily\":\"\"}";

    public static JSONObject node(String type, String value, JSONObject action, JSONObject... children) throws Exception {
        // Base node with zero offsets and margins, padding of 4 on each side and zero width and
        // height. Type, value and children are filled in afterwards.
        JSONObject node = new JSONObject("{\"offsetX\":0,\"offsetY\":0,\"margin\":[0,0,0,0],\"padding\":[4,4,4,4],\"width\":0,\"height\":0,\"alignX\":\"CENTER\","
                + "\"alignY\":\"CENTER\",\"layoutDirection\":\"VERTICAL\",\"layoutWeight\":1,\"styles\":" + STYLES + "}");
        node.put("layoutType", type).put("value", value).put("layouts", new JSONArray(Arrays.asList(children)));
        // onAction is present only when an action is given, so text nodes carry none.
        if (action != null) node.put("onAction", action);
        return node;
    }

    public static JSONObject text(String value) throws Exception {
        return node("TEXT", value, null);
    }

    public static JSONObject button(String label, String effect, Object target) throws Exception {
        // The action name is tap- followed by the label, which click reports echo back. The target
        // is always sent as a string, so a JSON target is turned into its text here.
        return node("BUTTON", label, new JSONObject().put("action", "tap-" + label).put("effect", effect).put("target", target.toString()).put("platform", "ANDROID"));
    }

    public static JSONObject step(String id, String type, String trigger, JSONObject layout) throws Exception {
        // Step defaults: no delay, no auto-dismiss, a backdrop, BOTTOM position and no animation.
        // clientElementId text1 is the id that addTarget gives its view.
        return new JSONObject("{\"clientElementId\":\"text1\",\"delay\":0,\"dismissAfter\":0,\"showBackdrop\":true,\"backdropColor\":\"#80000000\","
                + "\"showCloseButton\":false,\"closeButtonColor\":\"#000000\",\"closeButtonSize\":16,\"position\":\"BOTTOM\",\"transitionIn\":\"\","
                + "\"transitionOut\":\"\",\"arrowHeight\":8,\"arrowWidth\":12,\"showAnimation\":false}")
                .put("stepId", id).put("stepType", type).put("triggerEvents", new JSONArray().put(trigger)).put("layout", layout);
    }

    public static JSONObject flow(String id, String type, String trigger) throws Exception {
        // A null trigger gives an empty triggerEvents list, for flows that a page or a journey
        // starts instead of an event.
        return new JSONObject().put("flowId", id).put("flowType", type).put("triggerEvents", trigger == null ? new JSONArray() : new JSONArray().put(trigger))
                .put("clientElementId", "text1").put("userFilters", new JSONArray());
    }

    public static JSONObject campaign(String flowId, JSONObject... steps) throws Exception {
        return new JSONObject().put("type", "FLOW").put("flowId", flowId).put("steps", new JSONArray(Arrays.asList(steps)));
    }

    public static JSONObject init(JSONObject... flows) throws Exception {
        // No events, attributes or studies are known, so every tracked name counts as new to the
        // server.
        return new JSONObject("{\"events\":[],\"attributes\":[],\"studies\":[],\"compositeCodeEvents\":[],\"searchIntervalMillis\":100}")
                .put("flows", new JSONArray(Arrays.asList(flows)));
    }

    // flow f1 starts on the event "go" and shows the steps
    public static String goFlow(JSONObject... steps) throws Exception {
        // The campaign is keyed by f1, the same id as the flow in init.
        return new JSONObject().put("init", init(flow("f1", "PAGE", "go"))).put("campaigns", new JSONObject().put("f1", campaign("f1", steps))).toString();
    }

    public FlowManager.PlotlineView current() {
        // The view FlowManager is showing now. It stays null until a step appears, as the
        // delayed-step test checks.
        return FlowManager.getInstance().currentView;
    }

    public void waitShown(String what) {
        waitFor(what, () -> current() != null && current().isShowing());
    }

    public Dialog show(String type, JSONObject layout) throws Exception {
        // Shows one step of the given type and returns the latest dialog, which is the one the
        // step opened.
        startSdk(goFlow(step("s1", type, "go", layout)));
        Plotline.track("go");
        waitShown(type);
        return ShadowDialog.getLatestDialog();
    }

    public static List<View> findAll(View root, Class<?> type, List<View> found) {
        // Depth-first walk: adds the root itself when it matches, then visits each child in order.
        if (type.isInstance(root)) found.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) findAll(((ViewGroup) root).getChildAt(i), type, found);
        return found;
    }

    public static TextView findText(View root, String text) {
        // Matches the exact text and returns the first TextView in depth-first order. Buttons
        // extend TextView, so labels on them are found too.
        for (View v : findAll(root, TextView.class, new ArrayList<>())) if (((TextView) v).getText().toString().equals(text)) return (TextView) v;
        return null;
    }

    public static View decor(Dialog dialog) {
        // The decor view holds the whole window, so searches also reach views outside the step's
        // content.
        return dialog.getWindow().getDecorView();
    }

    // the campaign events the server got with this action type
    public List<JSONObject> events(String actionType) {
        List<JSONObject> found = new ArrayList<>();
        for (so.plotline.stub.PlotlineStubServer.Request r : server.requests("v1/sdk/campaign-event")) {
            // All campaign events use one path. actionType, such as show, click or decision, tells
            // them apart.
            if (actionType.equals(r.json().optString("actionType"))) found.add(r.json());
        }
        return found;
    }

    public TextView addTarget() {
        TextView target = new TextView(activity);
        // Uses android.R.id.text1 so that steps with clientElementId text1 anchor to this view.
        // The view is added to the host activity's root layout.
        target.setId(android.R.id.text1);
        target.setText("Target");
        activity.root.addView(target);
        return target;
    }

}

// Flows as a host meets them: each step type shows the server's content, page, journey and decision flows start.
public class FlowsTest extends FlowTestBase {
    @Test
    public void bottomSheetShowsTheServersContentAndTheServerHearsOfIt() throws Exception {
        Dialog dialog = show("BOTTOMSHEET", node("CONTAINER", "", null, text("Hello sheet")));
        // BOTTOMSHEET opens a BottomSheetView, and the show event names flow f1 and step s1.
        assertTrue(dialog instanceof BottomSheetView);
        assertNotNull(findText(decor(dialog), "Hello sheet"));
        waitFor("show event", () -> events("show").size() == 1);
        assertEquals("f1", events("show").get(0).optString("flowId"));
        assertEquals("s1", events("show").get(0).optString("stepId"));
    }

    @Test
    public void modalShowsEveryElementTypeAndABackdropTapDismissesIt() throws Exception {
        // A grid of 2 columns by 1 row, with spacing of 4 both ways, holding two texts.
        JSONObject grid = node("GRID", "", null, text("g1"), text("g2")).put("gridSettings", new JSONObject("{\"numCols\":2,\"numRows\":1,\"hSpacing\":4,\"vSpacing\":4}"));
        // One node of each layout type inside a single container: text, button, image, shapeable
        // image, grid, carousel and web view.
        Dialog dialog = show("MODAL", node("CONTAINER", "", null, text("Title"), button("Ok", "", ""), node("IMAGE", "http://127.0.0.1:1/i.png", null),
                node("SHAPEABLEIMAGE", "http://127.0.0.1:1/s.png", null), grid, node("CAROUSEL", "", null, text("c1"), text("c2")),
                node("WEBVIEW", "<html><body>web</body></html>", null)));
        assertTrue(dialog instanceof ModalView);
        View root = decor(dialog);
        for (String label : new String[]{"Title", "Ok", "g1", "g2", "c1", "c2"}) assertNotNull(label, findText(root, label));
        // Only SHAPEABLEIMAGE makes a ShapeableImageView, so the count is 1 even though IMAGE also
        // shows a picture.
        assertEquals(1, findAll(root, ShapeableImageView.class, new ArrayList<>()).size());
        assertEquals(1, findAll(root, CarouselLayout.class, new ArrayList<>()).size());
        assertEquals(1, findAll(root, PlotlineWebView.class, new ArrayList<>()).size());

        ((View) ((ModalView) dialog).content.getParent()).performClick();
        // The click above lands on the parent of the content, which is the backdrop around it. The
        // step must close and the shown flag must clear.
        waitFor("dismissed", () -> !dialog.isShowing() && !Plotline.getInstance().getStudyShown());
    }

    @Test
    public void fullPageStepFillsTheScreen() throws Exception {
        Dialog dialog = show("FULLPAGEMODAL", node("CONTAINER", "", null, text("Everything")));
        assertTrue(dialog instanceof FullPageDialog);
        View content = ((FullPageDialog) dialog).content;
        // The text sits in its own node wrapper inside content, which is why getParent is called
        // twice.
        assertEquals(content, findText(decor(dialog), "Everything").getParent().getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getLayoutParams().height);
    }

    @Test
    public void pipStepShowsItsContentInAFloatingWindowAndBackClosesItOnce() throws Exception {
        // Dismiss action on the root container: it tracks Closed.
        JSONObject dismiss = new JSONObject().put("action", "dismiss").put("effect", "TRACK_EVENT")
                .put("target", new JSONObject().put("eventName", "Closed").toString()).put("platform", "ANDROID");
        Dialog dialog = show("PIPVIDEO", node("CONTAINER", "", dismiss, text("Small")));
        assertTrue(dialog instanceof PipDialog);
        assertNotNull(findText(decor(dialog), "Small"));

        // Back closes the PiP dialog.
        dialog.onBackPressed();
        waitFor("closed", () -> !dialog.isShowing());
        // Keeps running main-thread work for about 400 ms (20 rounds of 20 ms), so a second run of
        // the dismiss action would have time to land before the count is read.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(20);
        }
        // the step's dismiss action ran once
        assertEquals(1, (int) CoreTest.event("Closed").count);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void videoStepPreloadsEachVideoAndShowsThemWithTheirContent() throws Exception {
        // The xhdpi qualifier gives a density of 2, so dpToPx(40) in the last check is 80 px.
        startSdk(goFlow(step("s1", "MODAL", "go", text("placeholder"))));
        JSONObject settings = new JSONObject("{\"autoplay\":false,\"repeat\":false,\"playButtonUrl\":\"\",\"pauseButtonUrl\":\"\",\"defaultMute\":false,"
                + "\"muteUrl\":\"http://127.0.0.1:1/m.png\",\"unmuteUrl\":\"http://127.0.0.1:1/u.png\"}");
        List<JSONObject> videos = new ArrayList<>();
        for (String name : new String[]{"a.mp4", "b.mp4"}) {
            String url = server.url() + "/media/" + name;
            // The metadata is registered on the cache file path the video is saved to, so the 160
            // by 90 size is reported once the preload has written the file.
            DataSource source = DataSource.toDataSource(ImageLoader.getVideoCachePath(activity, url));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90");
            videos.add(node("VIDEO", url, null).put("videoSettings", settings));
        }
        // the first video holds a text over it
        videos.get(0).put("layouts", new JSONArray().put(text("On video"))).put("videoSettings", new JSONObject(settings.toString()).put("isBackground", true));
        // The placeholder step is replaced in server.data before tracking, so the campaign fetched
        // on go carries the two videos.
        server.data.getJSONObject("campaigns").getJSONObject("f1").getJSONArray("steps").getJSONObject(0)
                .put("layout", node("CONTAINER", "", null, videos.get(0), videos.get(1)));
        Plotline.track("go");
        waitShown("video step");
        View root = decor(ShadowDialog.getLatestDialog());
        // Each video URL is requested once, two requests in all.
        assertEquals(2, server.requests(".mp4").size());
        assertNotNull(findText(root, "On video"));
        List<View> players = findAll(root, PipVideoView.class, new ArrayList<>());
        assertEquals(2, players.size());
        // the mute icon keeps its 40dp
        assertEquals((int) ImageLoader.dpToPx(40), ((PipVideoView) players.get(0)).muteButton.getLayoutParams().width);
    }

    @Test
    public void floaterShowsItsTwoImagesAndLetsGoOfScrollsOnceDismissed() throws Exception {
        JSONObject image = node("IMAGE", "http://127.0.0.1:1/f.png", null).put("width", 60).put("height", 60);
        // Two copies of one 60 by 60 image node.
        Dialog dialog = show("FLOATER", node("CONTAINER", "", null, image, new JSONObject(image.toString())));
        assertTrue(dialog instanceof FlowPipDialog);
        assertEquals(2, findAll(decor(dialog), android.widget.ImageView.class, new ArrayList<>()).size());

        // Dismissing first means the scroll change fired below reaches a floater that has already
        // closed.
        dialog.dismiss();
        idle();
        // Scroll listeners are fired by hand through reflection. The floater's visibility staying
        // FULLY_VISIBLE shows that its listener no longer acts after dismissal.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
        assertEquals(FlowPipDialog.Visibility.FULLY_VISIBLE, ((FlowPipDialog) dialog).visibility);
    }

    @Test
    public void delayedStepWaitsAndGoesAfterDismissAfter() throws Exception {
        // delay 1 and dismissAfter 1: nothing shows right after the track, then the step appears
        // and later closes by itself.
        startSdk(goFlow(step("s1", "MODAL", "go", node("CONTAINER", "", null, text("Brief"))).put("delay", 1).put("dismissAfter", 1)));
        Plotline.track("go");
        idle();
        // Right after track and idle the delay has not passed yet, so there is no current view.
        assertEquals(null, current());
        waitShown("after the delay");
        waitFor("gone after dismissAfter", () -> !current().isShowing() && !Plotline.getInstance().getStudyShown());
    }

    @Test
    public void stepAudioIsFetchedAndPlaysWhileTheStepShows() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer the SDK creates, so the step's player can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startSdk(goFlow(step("s1", "MODAL", "go", node("CONTAINER", "", null, text("Listen")))));
        String url = server.url() + "/media/welcome.mp3";
        server.data.getJSONObject("campaigns").getJSONObject("f1").getJSONArray("steps").getJSONObject(0).put("audioUrl", url);
        // Registers a 5000 ms duration with no preparation delay for the audio's cache path, so
        // the downloaded file can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ImageLoader.getAudioCachePath(activity, url)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Plotline.track("go");
        waitShown("modal");
        assertEquals(1, server.requests("/media/welcome.mp3").size());
        assertTrue(players.get(0).isPlaying());
        // Closing the step through handleAction with effect END must stop the audio.
        current().handleAction("s1", "close", "END", "", "ANDROID", true, false);
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void pageFlowAnchorsItsStepAtTheElementAndDropsItWhenTheElementMoves() throws Exception {
        // An ELEMENT flow on a:Home, which trackPage("Home") below produces, with a COACHMARK step
        // anchored to text1.
        startSdk(new JSONObject().put("init", init(flow("f1", "ELEMENT", "a:Home")))
                .put("campaigns", new JSONObject().put("f1", campaign("f1", step("s1", "COACHMARK", "a:Home", node("CONTAINER", "", null, text("Look here")))))).toString());
        TextView target = addTarget();
        Plotline.trackPage("Home", activity);
        waitShown("coachmark");
        CoachmarkView coachmark = ((CoachmarkPlotlineView) current()).coachmarkView;
        assertNotNull(findText(coachmark, "Look here"));
        int[] at = new int[2];
        // Window coordinates of the target. With position BOTTOM, the content's top must be at or
        // below the target's bottom edge.
        target.getLocationInWindow(at);
        // position BOTTOM: the content sits below the element
        assertTrue(coachmark.content.getTop() >= at[1] + target.getHeight());
        // Gives null instead of throwing when no show event has arrived yet.
        assertEquals("f1", events("show").isEmpty() ? null : events("show").get(0).optString("flowId"));

        // Moving the target 120 px down makes the anchor position stale, and the coachmark has to
        // close.
        target.setTranslationY(120);
        waitFor("coachmark gone", () -> !coachmark.isShowing() && !Plotline.getInstance().getStudyShown());
    }

    @Test
    public void composeElementAnchorsAStep() throws Exception {
        startSdk(new JSONObject().put("init", init(flow("f1", "ELEMENT", "a:Home")))
                .put("campaigns", new JSONObject().put("f1", campaign("f1", step("s1", "TOOLTIP", "a:Home", node("CONTAINER", "", null, text("Tip")))))).toString());
        // With the COMPOSE framework, the element's bounds come from addComposeCoordinates instead
        // of the view tree.
        Plotline.setFramework("COMPOSE");
        Plotline.trackPage("Home", activity);
        Plotline.addComposeCoordinates("text1", new RectF(10, 40, 110, 80));
        waitShown("tooltip");
        CoachmarkView tooltip = ((CoachmarkPlotlineView) current()).coachmarkView;
        // The rect's bottom is 80, so a tooltip at position BOTTOM starts at 80 or lower, and
        // FlowManager keeps the rect as given.
        assertTrue(tooltip.content.getTop() >= 80);
        assertEquals(new RectF(10, 40, 110, 80), FlowManager.getInstance().elementBounds);
    }

    @Test
    public void journeyStartsItsFlowAndAClickBringsTheNextFlow() throws Exception {
        // Journey j1 starts on the event start. Its campaign is keyed by the journey id j1 and
        // shows flow f1.
        JSONObject init = init().put("journeys", new JSONArray().put(new JSONObject("{\"journeyId\":\"j1\",\"triggerEvents\":[\"start\"],\"userFilters\":[]}")));
        JSONObject first = campaign("f1", step("s1", "MODAL", "start", node("CONTAINER", "", null, button("Next", "END", "")))).put("journeyId", "j1");
        JSONObject second = campaign("f2", step("s2", "MODAL", "later", node("CONTAINER", "", null, text("Second flow"))));
        // nextFlows maps f1 to f2, a PAGE flow on later. Ending f1 with its END button has to load
        // f2 into the flow store.
        startSdk(new JSONObject().put("init", init).put("campaigns", new JSONObject().put("j1", first).put("f2", second))
                .put("nextFlows", new JSONObject().put("f1", flow("f2", "PAGE", "later"))).toString());
        Plotline.track("start");
        waitShown("journey flow");
        waitFor("show event", () -> events("show").size() == 1);
        // A journey flow's show event carries the journey id.
        assertEquals("j1", events("show").get(0).optString("journeyId"));

        findText(decor(ShadowDialog.getLatestDialog()), "Next").performClick();
        waitFor("next flow loaded", () -> Plotline.getInstance().getFlowStore().flowsById.containsKey("f2"));
        Plotline.track("later");
        waitFor("next flow shown", () -> current().isShowing() && findText(decor(ShadowDialog.getLatestDialog()), "Second flow") != null);
    }

    @Test
    public void startedJourneyPageFlowIsNotAskedForAgainNorItsJourneyRestarted() throws Exception {
        // f3 is a PAGE flow in journey j1 with no trigger events, and one campaign answers for
        // both f3 and j1.
        JSONObject init = init(flow("f3", "PAGE", null).put("journeyId", "j1"))
                .put("journeys", new JSONArray().put(new JSONObject("{\"journeyId\":\"j1\",\"triggerEvents\":[\"Signed Up\"],\"userFilters\":[]}")));
        JSONObject last = campaign("f3", step("s3", "MODAL", "", node("CONTAINER", "", null, button("Done", "END", "")))
                .put("triggerEvents", new JSONArray())).put("journeyId", "j1");
        startSdk(new JSONObject().put("init", init).put("campaigns", new JSONObject().put("f3", last).put("j1", last)).toString());
        // trackPage shows f3 directly, with no journey trigger needed.
        Plotline.trackPage("Profile", activity);
        waitShown("journey's last flow");
        findText(decor(ShadowDialog.getLatestDialog()), "Done").performClick();
        waitFor("ended", () -> !current().isShowing() && !Plotline.getInstance().getStudyShown());
        // Signed Up is j1's trigger, but j1 has already run, so no step may show and the campaign
        // requests must stop.
        Plotline.track("Signed Up");
        int asked = 0;
        // 60 rounds of 50 ms take about 3 s. The count at round 40 is the baseline, and any
        // request after it makes the last assert fail.
        for (int i = 0; i < 60; i++) {
            // the asks made before the first answer came are over after the first 40
            if (i == 40) asked = server.requests("v1/sdk/campaigns").size();
            idle();
            Thread.sleep(50);
        }
        assertFalse(current().isShowing());
        assertEquals(asked, server.requests("v1/sdk/campaigns").size());
    }

    @Test
    public void decisionFlowIsReported() throws Exception {
        // A DECISION flow in journey j1 with no trigger and decisionTaskInterval 1. The decision
        // task reports it with action yes without any track call.
        JSONObject init = init(flow("d1", "DECISION", null).put("journeyId", "j1")).put("journeys", new JSONArray()).put("decisionTaskInterval", 1);
        startSdk(new JSONObject().put("init", init).toString());
        waitFor("decision", () -> events("decision").size() == 1);
        assertEquals("d1", events("decision").get(0).optString("flowId"));
        assertEquals("yes", events("decision").get(0).optString("action"));
        assertEquals("j1", events("decision").get(0).optString("journeyId"));
    }
}
