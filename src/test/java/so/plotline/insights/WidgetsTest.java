/*
 * Tests PlotlineWidget as a host would place it. start serves widgets in the init data and waits
 * until the first one is cached in the database under its client element id. add then attaches a
 * PlotlineWidget for an element id to the activity's root and waits for its size callback. The
 * tests check text filled from identified attributes, buttons, show and click events, user filters
 * and ttl, a stories widget with its dialog and saved slide progress, and clearing the cache.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import androidx.recyclerview.widget.RecyclerView;

import so.plotline.insights.FlowViews.Stories.StoriesView;
import so.plotline.insights.FlowViews.Stories.StoryDialog;
import so.plotline.insights.FlowViews.Stories.StoryFragment;
import so.plotline.insights.Models.Story;

// Widgets as a host meets them: a PlotlineWidget added after init shows the cached widget of its element id.
public class WidgetsTest extends FlowTestBase {
    /**
     * Filled by the widget's size callback; add sets it to null first, so null means the current
     * widget has not reported yet.
     */
    public int[] size;

    public static JSONObject widget(String id, String elementId, JSONObject layout) throws Exception {
        // The element id goes on both the widget and its step.
        return new JSONObject().put("widgetId", id).put("clientElementId", elementId).put("userFilters", new JSONArray())
                .put("widgetStep", step("st-" + id, "WIDGET", "", layout).put("clientElementId", elementId));
    }

    public void start(JSONObject... widgets) throws Exception {
        startSdk(new JSONObject().put("init", init().put("widgets", new JSONArray(Arrays.asList(widgets)))).toString());
        // Only the first widget's element id is waited for.
        String elementId = widgets[0].getString("clientElementId");
        waitFor("widgets cached", () -> cached(elementId));
    }

    public static boolean cached(String elementId) {
        try {
            // The checked exception is wrapped so the check can run inside a BooleanSupplier for
            // waitFor.
            return CoreTest.db(() -> Plotline.getInstance().getDb().widgetDataDao().getWidgetData(elementId)) != null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public PlotlineWidget add(String elementId) {
        size = null;
        // The callback also fires for an empty widget, with 0 by 0, so waiting on size works
        // whether or not anything is shown.
        PlotlineWidget widget = new PlotlineWidget(activity, elementId, (w, h) -> size = new int[]{w, h});
        activity.root.addView(widget);
        waitFor("widget ready", () -> size != null);
        return widget;
    }

    @Test
    public void widgetShowsItsContentRunsItsButtonAndFollowsIdentify() throws Exception {
        start(widget("w1", "banner", node("CONTAINER", "", null, text("Hi {{name}}"), button("Go", "TRACK_EVENT", "{\"eventName\":\"tapped\"}"))));
        Plotline.identify(new JSONObject().put("name", "Ann"));
        // The attributes request is waited for before add, so "{{name}}" is filled with "Ann" when
        // the widget first renders.
        waitFor("attribute stored", () -> !server.requests("v1/sdk/attributes").isEmpty());
        PlotlineWidget widget = add("banner");
        assertNotNull(findText(widget, "Hi Ann"));
        assertTrue(size[0] > 0 && size[1] > 0);
        waitFor("show event", () -> events("show").size() == 1);
        assertEquals("w1", events("show").get(0).optString("flowId"));

        findText(widget, "Go").performClick();
        waitFor("tracked", () -> server.requests("v1/sdk/event").stream().anyMatch(r -> r.json().optString("eventName").equals("tapped")));
        waitFor("click event", () -> events("click").size() == 1);
        assertEquals("tap-Go", events("click").get(0).optString("action"));

        // A later identify re-renders a widget already on screen, and the show event is not sent
        // again.
        Plotline.identify(new JSONObject().put("name", "Bob"));
        waitFor("rendered again", () -> findText(widget, "Hi Bob") != null);
        // shown once only
        add("banner");
        assertEquals(1, events("show").size());
    }

    @Test
    public void loaderSkipsExpiredAndFilteredOutWidgets() throws Exception {
        JSONObject proOnly = widget("w2", "offer", node("CONTAINER", "", null, text("Pro offer")))
                .put("userFilters", new JSONArray("[{\"type\":\"ATTRIBUTE\",\"name\":\"plan\",\"comparison\":\"EQUALS\",\"value\":\"pro\"}]"));
        // Two widgets share the element id "offer": w2 needs plan "pro", and w3 has no filter. w4
        // has a ttl of 1, and after the 5 ms sleep it is expected to have expired.
        start(proOnly, widget("w3", "offer", node("CONTAINER", "", null, text("Any offer"))),
                widget("w4", "old", node("CONTAINER", "", null, text("Old"))).put("ttl", 1));
        assertNotNull(findText(add("offer"), "Any offer"));
        Thread.sleep(5);
        PlotlineWidget old = add("old");
        // An expired widget adds no views and reports a size of 0 by 0.
        assertEquals(0, old.getChildCount());
        assertEquals(0, size[0] + size[1]);

        Plotline.identify(new JSONObject().put("plan", "pro"));
        waitFor("attribute stored", () -> !server.requests("v1/sdk/attributes").isEmpty());
        // Once plan is "pro", w2 passes its filter and is the one shown for "offer".
        assertNotNull(findText(add("offer"), "Pro offer"));
    }

    @Test
    public void storiesWidgetOpensItsStoriesAndKeepsTheLastSlideSeen() throws Exception {
        JSONObject stories = new JSONObject().put("widgetId", "w5").put("clientElementId", "stories").put("widgetType", "STORIES").put("userFilters", new JSONArray())
                .put("content", new JSONObject().put("storySettings", new JSONObject().put("padding", new JSONArray("[4,8,4,8]")))
                        .put("storiesData", new JSONArray().put(story("s1", "First", 2)).put(story("s2", "Second", 1))));
        start(stories);
        PlotlineWidget widget = add("stories");
        StoriesView thumbnails = (StoriesView) widget.getChildAt(0);
        // The padding array is [4,8,4,8], and the test expects its second entry, 8, to be the left
        // padding.
        assertEquals(8, thumbnails.getPaddingLeft());
        waitFor("thumbnails", () -> findText(thumbnails, "First") != null && findText(thumbnails, "Second") != null);

        ((View) findText(thumbnails, "First").getParent()).performClick();
        // Robolectric cannot run an animation of a window's root view
        ShadowDialog.getLatestDialog().getWindow().getDecorView().clearAnimation();
        waitFor("story open", () -> ShadowDialog.getLatestDialog() instanceof StoryDialog && ShadowDialog.getLatestDialog().isShowing());
        StoryDialog dialog = (StoryDialog) ShadowDialog.getLatestDialog();
        assertEquals("First", dialog.titleView.getText().toString());
        // a slide with no overlay is kept, and shown with nothing over it
        assertEquals(2, dialog.getCurrentStory().slides.size());
        assertTrue(findText(dialog.stepContainer, "Shop") == null);
        // Opening a story stores slide index 0 as the last slide viewed.
        waitFor("first slide saved", () -> slideSaved("s1", 0));

        waitFor("slide on screen", () -> dialog.pager.findViewById(R.id.story_image) != null);
        View slide = (View) dialog.pager.findViewById(R.id.story_image).getParent();
        // A tap at x 1000, with a down and an up 10 ms apart, moves the pager from slide 0 to
        // slide 1.
        slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000, 10, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1000, 10, 0));
        assertEquals(1, dialog.pager.getCurrentItem());
        waitFor("slide events", () -> events("show").size() == 2);
        assertEquals("s1-1", events("show").get(1).optString("slideId"));
        // s1-1 is the last of s1's two slides, so its show event carries isCompleted.
        assertTrue(events("show").get(1).optBoolean("isCompleted"));
        waitFor("last slide saved", () -> slideSaved("s1", 1));

        HashMap<String, String> redirect = new HashMap<>();
        // The CALLBACK button's data, {"to":"shop"}, reaches the listener as a map; the tap also
        // closes the dialog and sends a click event for slide s1-1.
        Plotline.setPlotlineRedirectListener(redirect::putAll);
        findText(dialog.stepContainer, "Shop").performClick();
        assertEquals("shop", redirect.get("to"));
        assertTrue(!dialog.isShowing());
        waitFor("click event", () -> events("click").size() == 1 && events("click").get(0).optString("slideId").equals("s1-1"));
        // the seen story goes last
        RecyclerView.Adapter<?> adapter = thumbnails.getAdapter();
        List<Story> order = ((so.plotline.insights.FlowViews.Stories.StoriesAdapter) adapter).stories;
        // The adapter's list is read again on each poll, until s2, the story not yet seen, comes
        // first.
        waitFor("unseen first", () -> order.get(0).storyId.equals("s2"));

        // a slide the system recreates (rotation, process restore) has no dialog listener; a tap on it is no crash
        StoryFragment restored = StoryFragment.newInstance("http://127.0.0.1:1/s1.png");
        activity.getSupportFragmentManager().beginTransaction().add(restored, null).commitNow();
        // The test passes if these touches throw nothing.
        restored.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000, 10, 0));
        restored.getView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1000, 10, 0));
    }

    public static JSONObject story(String id, String title, int slides) throws Exception {
        JSONArray slidesData = new JSONArray();
        for (int i = 0; i < slides; i++) {
            // Slide ids are the story id plus the index, so story "s1" with two slides has "s1-0"
            // and "s1-1".
            JSONObject slide = new JSONObject().put("slideId", id + "-" + i).put("duration", 5000).put("slideType", "IMAGE")
                    .put("backgroundUrl", "http://127.0.0.1:1/" + id + ".png");
            // the first slide is a picture with nothing over it
            if (i > 0) slide.put("overlayLayout", node("CONTAINER", "", null, button("Shop", "CALLBACK", "{\"to\":\"shop\"}")));
            slidesData.put(slide);
        }
        return new JSONObject().put("storyId", id).put("thumbnailImg", "http://127.0.0.1:1/t.png").put("storyTitle", title)
                .put("userFilters", new JSONArray()).put("slidesData", slidesData);
    }

    public static boolean slideSaved(String storyId, int index) {
        try {
            // The database keeps one row per story, holding the index of the last slide viewed.
            so.plotline.insights.Database.StoryView row = CoreTest.db(() -> Plotline.getInstance().getDb().storyViewDao().getStoryView(storyId));
            return row != null && row.lastViewedSlideIndex == index;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void clearWidgetDataLeavesNoWidget() throws Exception {
        start(widget("w9", "banner", node("CONTAINER", "", null, text("Hello"))));
        // Clearing removes the cached widget, so a widget added afterwards shows nothing and
        // reports a size of 0 by 0.
        Plotline.clearWidgetData(activity);
        waitFor("cleared", () -> !cached("banner"));
        assertEquals(0, add("banner").getChildCount());
        assertEquals(0, size[0] + size[1]);
    }
}
