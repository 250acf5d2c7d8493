/*
 * Hosts a server-configured widget inside a LinearLayout, keyed by an element id. Setting the id
 * or building with one calls renderView, which clears the children. It then shows either a
 * labelled placeholder for test users or starts a background load of the widget data. Loaded data
 * becomes a step view or a stories view, built on the main thread. That view is added only if its
 * client element id still matches this instance's id. The listener gets the laid-out size in dp,
 * or 0,0 when nothing is shown, and taps on the step view are sent on as redirects, callbacks,
 * identify or track calls.
 */
package so.plotline.insights;

import android.app.ActionBar;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.WidgetDataLoader;
import so.plotline.insights.Database.WidgetDataSaveTask;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.FlowViews.Stories.StoriesView;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.Widget;
import so.plotline.insights.Network.PlotlineApi;

/**
 * Every path that reports to the listener checks it for null, so a widget without a listener still
 * renders.
 */
public class PlotlineWidget extends LinearLayout {
    /**
     * Key used for the data lookup and as the view tag; results whose clientElementId differs from
     * it are dropped, so changing it discards loads still in flight for the old id.
     */
    public String elementId;
    public PlotlineWidgetListener listener;
    /**
     * Campaign id, set only on the DEFAULT path; click events send an empty string in its place
     * while it is null.
     */
    public String widgetId;
    /**
     * Last view built by loadView or loadStoriesView; the layout listeners read it through this
     * field.
     */
    public View widgetView;
    /**
     * Static, so it is shared by every instance: it records campaign ids whose show event was
     * already sent, and a campaign re-rendered or placed twice reports show once while the class
     * stays loaded.
     */
    public static final HashSet<String> widgetsShown = new HashSet<>();

    /**
     * No element id is known here and renderView is not called, so the widget stays empty until
     * setElementId is called.
     */
    public PlotlineWidget(Context context) {
        super(context);
        this.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);
    }

    public PlotlineWidget(Context context, String elementId) {
        super(context);
        this.setTag(elementId);
        this.elementId = elementId;
        this.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        // let's try to render the view
        renderView();
    }

    /**
     * The listener is stored before renderView runs, so even the synchronous test-user path and
     * early 0,0 reports can reach it.
     */
    public PlotlineWidget(Context context, String elementId, PlotlineWidgetListener listener) {
        super(context);
        this.setTag(elementId);
        this.elementId = elementId;
        this.listener = listener;
        this.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        // let's try to render the view
        renderView();
    }

    /**
     * Initializes the database first because the save task depends on it, then hands an empty
     * JSONArray to the save task on the shared thread pool; any exception is only printed.
     */
    public static void clearWidgetData(Context context) {
        try {
            Plotline.getInstance().initializeDb(context);
            new WidgetDataSaveTask(new JSONArray()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout-inflation constructor: elementId is still null, so renderView falls back to the
     * resource entry name of this view's id, for example android:id="@+id/home_banner" gives
     * "home_banner".
     */
    public PlotlineWidget(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        renderView();
    }

    /**
     * Replaces the id and tag and re-renders from scratch; a view loaded earlier for the old id no
     * longer matches elementId and is not added.
     */
    public void setElementId(String elementId) {
        DebugHelper.log("setElementId called for " + elementId);

        this.elementId = elementId;
        this.setTag(elementId);
        renderView();
    }


    /**
     * Clears the container, resolves the element id, and then takes the test-user branch or the
     * data-loading branch; with no resolvable id it leaves the widget empty and never calls the
     * listener.
     */
    public void renderView() {
        DebugHelper.log("renderView called for " + elementId);

        this.removeAllViews();

        if (elementId == null) {
            try {
                // A view with no id has getId() equal to View.NO_ID, so the lookup throws
                // NotFoundException, which is caught and leaves elementId null.
                elementId = this.getResources().getResourceEntryName(this.getId());
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        if (elementId != null) {
            // Test users see a fixed tinted label naming the element id instead of the real
            // widget, which lets them check placement without loading data.
            if (Plotline.getInstance().getIsTestUser()) {
                final TextView testView = new TextView(getContext());
                testView.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
                testView.setPadding(0, (int) ImageLoader.dpToPx(20), 0, (int) ImageLoader.dpToPx(20));

                testView.setText("Plotline Widget: " + elementId);
                testView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                testView.setBackgroundColor(Color.parseColor("#e8e6f7"));
                testView.setTextColor(Color.parseColor("#6255ff"));

                this.addView(testView);

                // Width and height are zero until layout has run, so the size is read in a
                // one-shot global layout callback.
                testView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Remove the listener to prevent it from being called multiple times
                        testView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // The cast holds because the label was given LinearLayout.LayoutParams,
                        // which extend MarginLayoutParams.
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) testView.getLayoutParams();
                        int widthWithMargin = testView.getWidth() + params.leftMargin + params.rightMargin;
                        int heightWithMargin = testView.getHeight() + params.topMargin + params.bottomMargin;

                        // The (int) casts drop any fraction, so 359.7 dp is reported as 359.
                        int widthDp = (int) ViewUtils.pxToDp(widthWithMargin);
                        int heightDp = (int) ViewUtils.pxToDp(heightWithMargin);

                        DebugHelper.log("Plotline Widget:" +  widthDp + ", " + heightDp);

                        if (listener != null) {
                            listener.onWidgetReady(widthDp, heightDp);
                        }
                    }
                });

            } else {

                // Loading runs on the thread pool; the callback receives the Widget, or null when
                // none is stored for this element id.
                WidgetDataLoader loader = new WidgetDataLoader(getContext(), elementId, widget -> {
                    // A widget with neither a step nor stories has nothing to draw, so it is
                    // reported as size 0,0, the same as a missing one.
                    if (widget == null || (widget.widgetStep == null && !widget.content.hasStories)) {
                        DebugHelper.log("No widget configured for " + elementId) ;
                        if (listener != null) {
                            listener.onWidgetReady(0, 0);
                        }

                    } else {
                        DebugHelper.log("Loading widget for " + elementId + " with widgetId " + widget.campaignId);

                        // Only DEFAULT and STORIES are handled; any other type matches no case, so
                        // nothing is drawn and the listener is never called.
                        switch (widget.widgetType) {
                            case "DEFAULT":
                                Step widgetStep = widget.widgetStep;
                                widgetId = widget.campaignId;

                                // Resources for the step are preloaded first, so loadView and the
                                // show event run only after preloading finishes.
                                ResourceLoader.preloadAll(getContext(), widget.widgetStep, () -> {
                                    loadView(widgetStep);

                                    /*
                                       Attribute monitor
                                     */
                                    if (widgetStep.liquidAttributes.size() > 0) {
                                        // Monitoring starts only when the step has liquid
                                        // attributes, and each report of changed values is merged
                                        // into the step's properties.
                                        AttributeMonitor.startMonitoring(new AttributeMonitor(widgetStep.liquidAttributes, changedAttributes -> {
                                            boolean isChange = false;

                                            // Each changed key is compared with the stored
                                            // property, for example stored {name: "A"} with change
                                            // {name: "B"} stores "B" and sets isChange; a change
                                            // of {name: "A"} leaves isChange false.
                                            for (String k : changedAttributes.keySet()) {
                                                String storedVal = null;
                                                if (widgetStep.properties.containsKey(k)) {
                                                    storedVal = widgetStep.properties.get(k);
                                                }
                                                if (storedVal == null || !storedVal.equals(changedAttributes.get(k))) {
                                                    isChange = true;
                                                    widgetStep.properties.put(k, changedAttributes.get(k));
                                                }
                                            }

                                            // Rebuilding only on a real difference avoids
                                            // redrawing the widget for repeated reports of the
                                            // same values.
                                            if (isChange) {
                                                loadView(widgetStep);
                                            }
                                        }));
                                    }

                                    // The show event is sent after the first render, and the
                                    // static set keeps it to one event per campaign.
                                    if (!widgetsShown.contains(widget.campaignId)) {
                                        PlotlineApi.sendFlowEvent(widget.campaignId, widgetStep.stepId, null, "show", "", false);
                                        widgetsShown.add(widget.campaignId);
                                    }
                                });

                                break;

                            case "STORIES":
                                loadStoriesView(widget);
                                break;
                        }
                    }
                });
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Builds and attaches the view on the main looper, because callers such as the preload
     * callback may run on another thread; the lambda passed to the factory handles every tap on
     * the step view.
     */
    public void loadView(Step flowStep) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            widgetView = FlowViewFactory.createStepView(this.getContext(), flowStep, (stepId, action, effect, target, platform, requireDismiss, isDismissed) -> {
                // Every tap with an effect is logged as a click; the last argument is true only
                // for END and REDIRECTANDEND, the effects that end the flow.
                if (effect != null) {
                    String widgetIdForLog = widgetId;
                    if (widgetIdForLog == null) {
                        widgetIdForLog = "";
                    }
                    PlotlineApi.sendFlowEvent(widgetIdForLog, flowStep.stepId, null, "click", action, effect.equals("END") || effect.equals("REDIRECTANDEND"));
                }

                if (effect != null) {
                    switch (effect) {
                        case "REDIRECT":
                            // Opens the target as a URI with ACTION_VIEW from the host activity,
                            // and only for ANDROID-targeted actions; a bad URI or missing handler
                            // is caught and printed.
                            if (target != null && platform.equals("ANDROID")) {
                                try {
                                    Intent redirectIntent = new Intent(Intent.ACTION_VIEW);
                                    redirectIntent.setData(Uri.parse(target));
                                    Context activityContext = ActivityUtils.getActivity(getContext());
                                    activityContext.startActivity(redirectIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;

                        case "CALLBACK":
                            if (target != null && platform.equals("ANDROID")) {
                                try {
                                    // The target must be a JSON object; each value is read with
                                    // getString into a flat string map for the app's redirect
                                    // listener, and nothing is parsed into a map when no listener
                                    // is registered.
                                    JSONObject jsonObject = new JSONObject(target);
                                    if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                        HashMap<String, String> map = new HashMap<>();
                                        Iterator<String> keysItr = jsonObject.keys();

                                        while(keysItr.hasNext()) {
                                            String key = keysItr.next();
                                            String value = jsonObject.getString(key);
                                            map.put(key, value);
                                        }

                                        Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(map);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;

                        case "IDENTIFY_USER":
                            if (target != null) {
                                try {
                                    // The target JSON object is passed whole to identify; a
                                    // malformed target throws inside the try and is only printed.
                                    Plotline.identify(new JSONObject(target));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;


                        case "TRACK_EVENT":
                            if (target != null) {
                                try {
                                    JSONObject targetObject = new JSONObject(target);
                                    // eventName is required, so a target without it throws and no
                                    // event is tracked; properties are optional and default to an
                                    // empty object.
                                    String eventName = targetObject.getString("eventName");
                                    JSONObject properties = new JSONObject();
                                    if (targetObject.has("properties")) {
                                        properties = targetObject.getJSONObject("properties");
                                    }
                                    Plotline.track(eventName, properties);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });

            // A null view from the factory means the step could not be drawn, which is reported as
            // 0,0.
            if (widgetView == null) {
                if (listener != null) {
                    listener.onWidgetReady(0, 0);
                }

            } else {
                // Old content is removed before the match check, so a stale result still clears
                // the container even though it is not added.
                this.removeAllViews();

                // check if the widget was not changed
                if (flowStep != null && flowStep.clientElementId != null && elementId != null && flowStep.clientElementId.equals(elementId)) {
                    this.addView(widgetView);

                    // Same one-shot measurement as the test label, so the listener receives the
                    // drawn widget's size in dp once per build.
                    widgetView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Remove the listener to prevent it from being called multiple times
                            widgetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) widgetView.getLayoutParams();
                            int widthWithMargin = widgetView.getWidth() + params.leftMargin + params.rightMargin;
                            int heightWithMargin = widgetView.getHeight() + params.topMargin + params.bottomMargin;

                            int widthDp = (int) ViewUtils.pxToDp(widthWithMargin);
                            int heightDp = (int) ViewUtils.pxToDp(heightWithMargin);

                            DebugHelper.log("Plotline Widget:" +  widthDp + ", " + heightDp);

                            if (listener != null) {
                                listener.onWidgetReady(widthDp, heightDp);
                            }
                        }
                    });

                } else {
                    // The element id changed while this step was loading, so the result is dropped
                    // and reported as 0,0.
                    if (listener != null) {
                        listener.onWidgetReady(0, 0);
                    }
                }
            }
        });
    }

    /**
     * Builds a StoriesView on the main looper and attaches it only when the widget's
     * clientElementId matches the current elementId; otherwise the listener gets 0,0.
     */
    public final void loadStoriesView(Widget widget) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            widgetView = new StoriesView(getContext(), widget);
            this.removeAllViews();

            if (widget.clientElementId != null && elementId != null && widget.clientElementId.equals(elementId)) {
                this.addView(widgetView);

                // Padding is stored in dp as top, right, bottom, left, converted to px here, then
                // reordered for setPadding, which takes left, top, right, bottom; for example [8,
                // 0, 16, 0] gives 8 dp on top and 16 dp below.
                int paddTop = (int) ImageLoader.dpToPx(widget.content.settings.padding[0]);
                int paddRight = (int) ImageLoader.dpToPx(widget.content.settings.padding[1]);
                int paddBottom = (int) ImageLoader.dpToPx(widget.content.settings.padding[2]);
                int paddLeft = (int) ImageLoader.dpToPx(widget.content.settings.padding[3]);
                widgetView.setPadding(paddLeft, paddTop, paddRight, paddBottom);

                // Measured after layout, as on the other paths; the padding set above is part of
                // the view's width and height.
                widgetView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Remove the listener to prevent it from being called multiple times
                        widgetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) widgetView.getLayoutParams();
                        int widthWithMargin = widgetView.getWidth() + params.leftMargin + params.rightMargin;
                        int heightWithMargin = widgetView.getHeight() + params.topMargin + params.bottomMargin;

                        int widthDp = (int) ViewUtils.pxToDp(widthWithMargin);
                        int heightDp = (int) ViewUtils.pxToDp(heightWithMargin);

                        DebugHelper.log("Plotline Widget:" +  widthDp + ", " + heightDp);

                        if (listener != null) {
                            listener.onWidgetReady(widthDp, heightDp);
                        }
                    }
                });

            } else {
                if (listener != null) {
                    listener.onWidgetReady(0, 0);
                }
            }
        });
    }
}
