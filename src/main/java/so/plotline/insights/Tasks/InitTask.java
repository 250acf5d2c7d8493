/*
 * Starts the Plotline SDK off the main thread and applies the configuration JSON that
 * PlotlineApi.initialize hands back to its callback. The constructor reads the app's version name
 * and the device API level and sets up the database. doInBackground then initializes the singleton
 * with the key and user and sets default attributes before making the call. The callback fills the
 * Plotline singleton's stores, flags and schedulers, marks it initialized, tracks opening events,
 * caches resources and finally runs and clears the registered init callbacks.
 */
package so.plotline.insights.Tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.WidgetDataSaveTask;
import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Helpers.EventLogger;
import so.plotline.insights.Initializer;
import so.plotline.insights.Network.PlotlineApi;
import so.plotline.insights.Plotline;

/**
 * Takes no execute parameters and returns no result, so all input comes from the fields the
 * constructor sets.
 */
public class InitTask extends AsyncTask<Void, Void, Void> {

    /**
     * Both values stay empty strings if the lookup below fails, and the empty strings are then
     * passed to setDefaultAttributes.
     */
    public String appVersion = "", sdkVersion = "";
    public String apiKey, userId;
    public Context appContext;

    @SuppressLint("HardwareIds")
    public InitTask(final Context context, String apiKey, String userId) {
        // The application context is kept rather than the caller's context, and it is later handed
        // to ImageLoader when resources are cached.
        appContext = context.getApplicationContext();
        try {
            // The database setup shares the try with the version lookup, so if it throws, both
            // versions stay empty.
            Plotline.getInstance().initializeDb(context);
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Holds the device's Android API level (for example "33"), not a version of this
            // library.
            sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Assigned outside the try, so the key and user are kept even when the lookups fail.
        this.apiKey = apiKey;
        this.userId = userId;
    }

    @Override
    public Void doInBackground(Void... voids) {

        // Initialize Plotline sdk
        Plotline.getInstance().initialize(apiKey, userId);
        // Set default attributes for api calls
        Plotline.getInstance().setDefaultAttributes(appVersion, sdkVersion);

        // Required keys "events", "attributes", "studies" and "compositeCodeEvents" are read
        // first, so a missing one throws before any state is changed. A later failure leaves
        // earlier setters applied but skips setInitialized, event tracking and the init callbacks.
        PlotlineApi.initialize(dataJson -> {
                JSONArray eventsJson = new JSONArray(), attributesJson = new JSONArray();
                JSONArray studiesJson = new JSONArray();
                JSONArray metricEventsJSON = new JSONArray();
                JSONArray widgets = new JSONArray();
                // Groups composite code events by codeEventName. For example, entries named A, A
                // and B become {A: [first, second], B: [third]}.
                HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
                try {
                    eventsJson = dataJson.getJSONArray("events");
                    attributesJson = dataJson.getJSONArray("attributes");
                    studiesJson = dataJson.getJSONArray("studies");
                    List<JSONObject> compositeCodeEvents = EventLogger.toJsonObjectList(dataJson.getJSONArray("compositeCodeEvents"));
                    for (JSONObject codeEvent : compositeCodeEvents) {
                        // An entry without codeEventName throws here and aborts the whole
                        // callback.
                        String eventName = codeEvent.getString("codeEventName");
                        if (!compositeCodeEventsMap.containsKey(eventName)) {
                            compositeCodeEventsMap.put(eventName, new ArrayList<JSONObject>());
                        }
                        compositeCodeEventsMap.get(eventName).add(codeEvent);
                    }
                    // Set flag for shouldRegisterAttributesEvents from server
                    if (dataJson.has("shouldRegisterAttributesEvents"))
                        Plotline.getInstance().setShouldRegisterAttributesEvents(dataJson.getBoolean("shouldRegisterAttributesEvents"));

                    // Set flag for shouldEnableFlows from server
                    if (dataJson.has("shouldEnableFlows"))
                        Plotline.getInstance().setShouldEnableFlows(dataJson.getBoolean("shouldEnableFlows"));

                    // Set the search interval from server
                    if (dataJson.has("searchIntervalMillis"))
                        Plotline.getInstance().setSearchIntervalMillis(dataJson.getLong("searchIntervalMillis"));

                    // To set default color of diff products
                    if (dataJson.has("productColors"))
                        Plotline.setColor(dataJson.getJSONObject("productColors"));

                    // To set landscape width of study
                    if (dataJson.has("studyLandscapeWidth")) {
                        int width = dataJson.getInt("studyLandscapeWidth");
                        Plotline.getInstance().setStudyLandscapeWidth(width);
                    }

                    // Load journeys if present
                    if (dataJson.has("journeys")) {
                        JSONArray journeysJSON = dataJson.getJSONArray("journeys");
                        Plotline.getInstance().getJourneyStore().loadJourneys(journeysJSON);

                        // Defaults to 10 when decisionTaskInterval is absent.
                        int timeOfDecisionCalcInterval = 10;
                        if (dataJson.has("decisionTaskInterval"))
                            timeOfDecisionCalcInterval = dataJson.getInt("decisionTaskInterval");
                        // The scheduler is created only once. A later configuration with a
                        // different interval keeps the existing task.
                        if (Plotline.getInstance().getDecisionTask() == null) {
                            DecisionTask decisionTask = new DecisionTask(timeOfDecisionCalcInterval);
                            Plotline.getInstance().setDecisionScheduler(decisionTask);
                        }

                    }

                    // Load flows if present
                    if (dataJson.has("flows")) {
                        JSONArray flowsJSON = dataJson.getJSONArray("flows");
                        Plotline.getInstance().getFlowStore().loadFlows(flowsJSON);
                    }

                    if (dataJson.has("metricEventsType")) {
                        String metricEventType = dataJson.getString("metricEventsType");
                        Plotline.getInstance().setsMetricEventsType(metricEventType);

                        // Only the exact value "ALL" sets up batching, with defaults of 10 events
                        // and a wait time of 30.
                        if (metricEventType.equals("ALL")) {
                            int maxBatchLen = 10;
                            if (dataJson.has("maxEventsBatch"))
                                maxBatchLen = dataJson.getInt("maxEventsBatch");

                            int maxWaitTime = 30;
                            if (dataJson.has("maxEventsWaitTime"))
                                maxWaitTime = dataJson.getInt("maxEventsWaitTime");

                            // As with the decision task, an existing uploader is kept, and new
                            // batch settings are ignored.
                            if (Plotline.getInstance().getEventsBatchUploader() == null) {
                                EventsBatchUploader eventsBatchUploader = new EventsBatchUploader(maxBatchLen, maxWaitTime);
                                Plotline.getInstance().setEventsBatchUploader(eventsBatchUploader);
                            }
                        }
                    }

                    if (dataJson.has("metricEvents")) {
                        metricEventsJSON = dataJson.getJSONArray("metricEvents");
                        Plotline.getInstance().setsMetricEvents(EventLogger.toSet(metricEventsJSON));
                    }

                    if (dataJson.has("widgets")) {
                        widgets = dataJson.getJSONArray("widgets");
                        for (int i = 0; i < widgets.length(); i++) {
                            JSONObject widget = widgets.getJSONObject(i);
                            // Only widgets that carry inTargetGroup set to false log the
                            // control-group event, with flowId taken from widgetId. Widgets
                            // without the key count as in the target group.
                            if (widget.has("inTargetGroup") && !widget.getBoolean("inTargetGroup")) {
                                JSONObject props = new JSONObject();
                                props.put("flowId", widget.getString("widgetId"));
                                EventLogger.logEvent("Plotline Control Group Assigned", props, null);
                            }
                        }
                        // Every widget is persisted on the shared thread pool, control-group ones
                        // included, so this callback does not wait for the save.
                        WidgetDataSaveTask widgetDataSaveTask = new WidgetDataSaveTask(widgets);
                        widgetDataSaveTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
                    }

                    // These mandatory sets are applied after the optional sections.
                    // setInitialized(true) runs only after all earlier steps have succeeded, and
                    // before identify and the app-open track.
                    Plotline.getInstance().setEvents(EventLogger.toSet(eventsJson));
                    Plotline.getInstance().setAttributes(EventLogger.toSet(attributesJson));
                    Plotline.getInstance().setCompositeCodeEventsMap(compositeCodeEventsMap);
                    Plotline.getInstance().getStudyStore().loadCampaigns(studiesJson);
                    Plotline.getInstance().setInitialized(true);
                    // Identify the user with data
                    Plotline.identify(new JSONObject());
                    // Track default app open event

                    Plotline.track("Default: App Open");

                    Log.d("Plotline", "Plotline SDK successfully initialized");
                    // Track events sent by the server
                    if (dataJson.has("serverEvents")) {
                        // Has its own try, so a malformed server event stops only the remaining
                        // server events. Resource caching and the init callbacks still run. Each
                        // entry needs both eventName and properties.
                        try {
                            JSONArray serverEvents = dataJson.getJSONArray("serverEvents");
                            for (int x = 0; x < serverEvents.length(); x++) {
                                JSONObject serverEvent = serverEvents.getJSONObject(x);
                                Plotline.track(serverEvent.getString("eventName"), serverEvent.getJSONObject("properties"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Save and cache resources
                    if (dataJson.has("res")) {
                        try {
                            JSONArray res = dataJson.getJSONArray("res");
                            // Each res entry is read as a string and passed to ImageLoader with
                            // the application context and no listener.
                            for (int i = 0; i < res.length(); i++){
                                ImageLoader.loadResource(res.getString(i), appContext, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Callbacks run only after everything above succeeded. Each has its own try,
                    // so one throwing does not stop the rest.
                    for (Initializer.InitCallback callback : Plotline.getInstance().getInitCallbacks()) {
                        try {
                            callback.onInitialized();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // Clearing after the loop means each registered callback fires once for this
                    // initialization.
                    Plotline.getInstance().clearCallBacks();

                } catch (Exception e) {
                    e.printStackTrace();
                }
        });
        // Returns as soon as PlotlineApi.initialize returns. Whatever the callback does happens
        // whenever that call invokes it.
        return null;
    }

}
