/*
 * Handles a tracked event. track waits for init, reports event names the server has not seen, and
 * queues metric events for batch upload. On a pool thread it then counts the event in the
 * database, and back on the main thread it collects the studies, page flows and journeys the event
 * triggers. Candidates that pass the eligibility check go to the server, whose answer picks what
 * to show: a study dialog, or a flow that is started and then removed from its stores.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.EligibilityChecker;
import so.plotline.insights.Database.EventDao;
import so.plotline.insights.Database.EventEntity;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Network.PlotlineApi;

public class ActivityUtils {

    // The activity of a context, else the resumed one
    public static Activity getActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity is found. A null context, or the first
        // base context that is not a wrapper, ends the loop and falls back to the resumed
        // activity, which may itself be null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return Plotline.getInstance().getResumedActivity();
    }

    public static void track(String eventName) {
        track(eventName, null, null);
    }

    public static void track(String eventName, JSONObject eventProps) {
        track(eventName, eventProps, null);
    }

    public static void track(final String eventName, final JSONObject eventProps, final Context context) {
        final Plotline plotline = Plotline.getInstance();
        // A call made before init is replayed through the init callback with the same arguments,
        // so the event is kept but handled only after init.
        if (!plotline.getInitialized()) {
            plotline.registerInitCallback(() -> track(eventName, eventProps, context));
            return;
        }
        DebugHelper.log("Track event: " + eventName);

        // register events the server does not know yet
        if (!plotline.getEvents().contains(eventName) && plotline.shouldRegisterAttributesEvents()) {
            // The name is added to the known set before the request is sent, so tracking the same
            // new name again does not report it a second time.
            plotline.getEvents().add(eventName);
            List<String> keys = new ArrayList<>();
            if (eventProps != null) {
                Iterator<String> it = eventProps.keys();
                while (it.hasNext()) keys.add(it.next());
            }
            Activity activity = getActivity(context);
            PlotlineApi.trackEvent(eventName, keys, activity != null ? activity.getClass().getSimpleName() : null, null);
        }

        // With type ALL every event is queued; otherwise only names in the metric list are queued.
        // Nothing is queued when there is no uploader.
        if (plotline.getEventsBatchUploader() != null && (plotline.getMetricEventsType().equals("ALL") || plotline.getMetricEvents().contains(eventName))) {
            plotline.getEventsBatchUploader().addEvent(eventName, eventProps);
        }

        // startCampaigns is posted only after saveEvent returns, so it runs after this event's row
        // is written, or after the write has failed. It also runs on the main thread, where
        // dialogs and views can be shown.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            saveEvent(eventName, eventProps);
            new Handler(Looper.getMainLooper()).post(() -> startCampaigns(eventName, eventProps, context));
        });
    }

    // Counts the event in the events table
    public static synchronized void saveEvent(String eventName, JSONObject eventProps) {
        // The method is synchronized, so two pool threads saving the same name cannot both read
        // the old count and lose an increment between the read and the update.
        try {
            EventDao eventDao = Plotline.getInstance().getDb().eventDao();
            long now = System.currentTimeMillis();
            EventEntity event = eventDao.getEvent(eventName);
            // On the first sighting a row is created with count 1 and a one-element timestamp
            // array; for example, now = 1000 gives "[1000]".
            if (event == null) {
                event = new EventEntity();
                event.eventName = eventName;
                event.count = 1;
                event.firstUsed = now;
                event.lastUsed = now;
                event.timestamps = "[" + now + "]";
                event.payload = eventProps != null ? eventProps.toString() : null;
                eventDao.insert(event);
            } else {
                List<Long> timestamps = new ArrayList<>();
                // Timestamps are stored as a JSON array of longs, and each call appends now. A
                // null count is treated as 0, so a stored count of 3 becomes 4 and a null count
                // becomes 1.
                if (event.timestamps != null) timestamps = EligibilityChecker.gson.fromJson(event.timestamps, EligibilityChecker.longListType);
                timestamps.add(now);
                eventDao.updateEvent(eventName, (event.count == null ? 0 : event.count) + 1, now, EligibilityChecker.gson.toJson(timestamps));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Checks the studies, flows and journeys this event triggers, and advances a running flow
    public static void startCampaigns(String eventName, JSONObject eventProps, Context context) {
        Plotline plotline = Plotline.getInstance();
        // Candidates come from three indexes keyed by event name: study triggers, flow trigger
        // events (only when flows are enabled), and journey events.
        List<Campaign> campaigns = new ArrayList<>();
        if (plotline.getStudyStore().campaignIdsByTrigger.containsKey(eventName)) {
            for (String id : plotline.getStudyStore().campaignIdsByTrigger.get(eventName)) {
                campaigns.add(plotline.getStudyStore().campaigns.get(id));
            }
        }
        if (plotline.getShouldEnableFlows() && plotline.getFlowStore().triggerEventIndex.containsKey(eventName)) {
            for (String id : plotline.getFlowStore().triggerEventIndex.get(eventName)) {
                Flow flow = plotline.getFlowStore().flowsById.get(id);
                // element flows wait for their view (PageFlowInspector), decision flows for the DecisionTask
                if (flow != null && flow.flowType.equals("PAGE")) campaigns.add(flow);
            }
        }
        if (plotline.getJourneyStore().journeyIdsByEvent.containsKey(eventName)) {
            for (String id : plotline.getJourneyStore().journeyIdsByEvent.get(eventName)) {
                campaigns.add(plotline.getJourneyStore().journeys.get(id));
            }
        }
        // All candidates share one eligibility check, and the eligible ones then share one server
        // request.
        final Set<String> eventTypes = Collections.singleton(eventName);
        // The eligibility check runs only when there is at least one candidate. maybeShowFlow
        // below runs in every case.
        if (campaigns.size() > 0) {
            Campaign.checkEligibility(campaigns, (eligible, ineligible) -> {
                if (eligible.size() > 0) showCampaigns(eligible, eventName, eventProps, eventTypes, context);
            });
        }
        plotline.getFlowStore().maybeShowFlow(context, eventTypes);
    }

    // Asks the server which of the eligible campaigns to show, and shows it
    public static void showCampaigns(List<Campaign> eligibleCampaigns, String triggerEvent, JSONObject properties, Set<String> eventTypes, Context context) {
        // The answer's data describes a single campaign by its type. Nothing is shown when data
        // has no type, when no activity is available, or when a study is already marked as shown.
        PlotlineApi.fetchEligibleCampaigns(eligibleCampaigns, triggerEvent, properties, response -> {
            try {
                final JSONObject data = response.getJSONObject("data");
                final Activity activity = getActivity(context);
                if (!data.has("type") || activity == null || Plotline.getInstance().getStudyShown()) return;
                DebugHelper.log("Showing campaign " + data);
                switch (data.getString("type")) {
                    case "STUDY":
                        final List<Question> questions = Question.parseQuestions(data.getJSONArray("questions"));
                        // Question resources load before the dialog is created. While they load, a
                        // study may have been shown or the activity may have started finishing, so
                        // both are checked again inside the callback.
                        ResourceLoader.preloadQuestions(activity, questions, () -> {
                            try {
                                if (Plotline.getInstance().getStudyShown() || activity.isFinishing()) return;
                                Dialog dialog = StudyDialog.create(activity, data.getString("studyId"), questions, data.optBoolean("showThankYouScreen", true),
                                        data.optString("thankYouScreenText", ""), data.optBoolean("hidePlotline", false));
                                // The flag is set before show, so any later answer that reaches
                                // the checks above is dropped while the flag stays set.
                                Plotline.getInstance().setStudyShown(true);
                                dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        break;
                    case "FLOW":
                        JSONArray steps = data.getJSONArray("steps");
                        // a flow asked for again before the first answer came is started by the first answer alone
                        for (Campaign campaign : eligibleCampaigns) {
                            if (campaign.campaignId.equals(data.getString("flowId")) && !Plotline.getInstance().getFlowStore().flowsById.containsKey(campaign.campaignId)) return;
                        }
                        // A flow without a journey starts with an empty journey id.
                        Plotline.getInstance().getFlowStore().startFlow(data.getString("flowId"), data.optString("journeyId", ""), steps);
                        // a started flow and its journey are not started again
                        Plotline.getInstance().getFlowStore().removeFlow(data.getString("flowId"));
                        // Here the default is null, so removeJourney gets null when the answer
                        // names no journey.
                        Plotline.getInstance().getJourneyStore().removeJourney(data.optString("journeyId", null));
                        // Runs with the same event set, so the flow started just now gets a chance
                        // to show for the event that triggered it.
                        Plotline.getInstance().getFlowStore().maybeShowFlow(activity, eventTypes);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
