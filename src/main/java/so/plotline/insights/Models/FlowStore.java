/*
 * Indexes flows by campaign ID and by trigger event, and runs a single active flow as an ordered
 * step list with a cursor. loadFlows parses JSON flows into both indexes, and startFlow replaces
 * the step list and the flow and journey IDs. maybeShowFlow decides, from a set of event names or
 * from the current page, whether the current step is due. showNextStep then advances the cursor
 * and hands the step to FlowManager, whose callbacks report the show, clear the steps or move the
 * cursor. The fields steps, stepIndex, flowId and journeyId are shared by all these calls, so
 * startFlow must run before any step can be shown.
 */
package so.plotline.insights.Models;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.ActivityUtils;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.PlotlineApi;
import so.plotline.insights.Plotline;
import so.plotline.insights.FlowManager;
import so.plotline.insights.Tasks.DecisionTask;

public class FlowStore {
    // Keep flows in a map by flow ID
    public Map<String, Flow> flowsById = new ConcurrentHashMap<>();

    // Have a structure to keep track of all flows any event triggers
    public Map<String, Set<String>> triggerEventIndex = new HashMap<>();

    // Steps of the currently running flow

    public ArrayList<Step> steps = new ArrayList<>();
    /**
     * Index in steps of the next step to show; it equals steps.size() once every step has been
     * taken.
     */
    public Integer stepIndex = 0;

    public String flowId = "";
    public String journeyId = "";

    public FlowStore() {}

    /**
     * Returns null once the cursor is at or past the end, e.g. two steps with stepIndex 2.
     */
    public Step getCurrentStep() {
        if (steps != null && stepIndex != null && steps.size() > stepIndex)
            return steps.get(stepIndex);
        return null;
    }

    /**
     * The cursor moves only when a step exists, so calls past the end keep returning null without
     * growing stepIndex.
     */
    public Step takeNextStep() {
        Step currentStep = getCurrentStep();
        if (currentStep == null) return null;
        stepIndex ++;
        return currentStep;
    }

    public void clearSteps() {
        steps.clear();
        stepIndex = 0;
    }

    /**
     * Takes the flow's campaign ID out of every trigger-event set that holds it; the flow leaves
     * flowsById only when its trigger list is empty.
     */
    public void removeFlow(String flowId) {
        if (flowId == null || !flowsById.containsKey(flowId)) return;
        Flow flow = flowsById.get(flowId);
        if (flow == null || flow.triggerEvents == null) return;
        for (String triggerEvent: flow.triggerEvents) {
            if (triggerEventIndex.containsKey(triggerEvent)) {
                if (triggerEventIndex.get(triggerEvent).contains(flow.campaignId)) {
                    triggerEventIndex.get(triggerEvent).remove(flow.campaignId);
                }
            }
        }
        if (flow.triggerEvents.size() == 0)
            flowsById.remove(flowId);
    }

    public void loadFlows(JSONArray flowObjects) {
        for (int i=0; i< flowObjects.length(); i++) {
            try {
                Flow f = new Flow(flowObjects.getJSONObject(i));
                // Flows with any required field null or an empty campaign ID are skipped; a later
                // flow with the same ID replaces the map entry, while its events are added to the
                // sets.
                if (f.campaignId == null || f.triggerEvents == null || f.userFilters == null || f.flowType == null || f.clientElementId == null || f.campaignId.equals("")) continue;

                flowsById.put(f.campaignId, f);
                for (String triggerEvent: f.triggerEvents) {
                    if (!triggerEventIndex.containsKey(triggerEvent))
                        triggerEventIndex.put(triggerEvent, new HashSet<String>());
                    triggerEventIndex.get(triggerEvent).add(f.campaignId);
                }

                // DECISION flows are passed to DecisionTask only after they are indexed.
                if (f.flowType.equals("DECISION"))
                    DecisionTask.submitIfDecision(f);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public void startFlow(String flowId, String journeyId, JSONArray flowSteps) {
        // Nothing changes while a study is being shown.
        if (Plotline.getInstance().getStudyShown()) return;
        // A finished flow, where stepIndex has reached steps.size(), or a different flow ID resets
        // and reloads the step list.
        if (steps.size() > stepIndex && this.flowId.equals(flowId)) return; // Already started, don't show it again
        clearSteps();
        this.flowId = flowId;
        this.journeyId = journeyId;
        for (int i=0; i< flowSteps.length(); i++) {
            try {
                Step s = new Step(flowSteps.getJSONObject(i));
                // Steps whose isValid is false are dropped, so positions in steps can differ from
                // those in the JSON array.
                if (s.isValid) steps.add(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null eventTypes means the check comes from the current page rather than from events.
     */
    public void maybeShowFlow(Context context, Set<String> eventTypes) {
        final Activity activity = ActivityUtils.getActivity(context);
        if (activity == null || Plotline.getInstance().getStudyShown()) return;

        Step step = getCurrentStep();

        // A non-page step with no trigger events is shown at once, but only on a page check, not
        // when events arrive.
        if (step != null && step.triggerEvents.size() == 0 && !Step.STEP_TYPES.contains(step.stepType) && eventTypes == null) {
            // No trigger event needed, show it right away
            showNextStep(activity);
            return;
        }

        // Past this point the step has at least one trigger.
        if (step == null || step.triggerEvents.size() == 0)  return;
        if (eventTypes != null) {
            // Triggered by events
            if (Step.STEP_TYPES.contains(step.stepType)) return;
            // Any overlap is enough, e.g. triggers [a, b] and events {b, c} match on b.
            if (Collections.disjoint(new HashSet<>(step.triggerEvents), eventTypes)) return; // Nothing matches
        } else if (eventTypes == null) {
            // Triggered by the current page
            if (!Step.STEP_TYPES.contains(step.stepType)) return;
            // The step's trigger list must contain the current page name.
            if (!step.triggerEvents.contains(Plotline.getInstance().getCurrentPage())) return;

            // Show the step once its target view is ready
            PlotlineInternal.getInstance().getElementHandler().getViewPosition(activity, step.clientFragmentId, step.clientElementId, new PlotlineViewPositionCompleteListener() {
                @Override
                public void onViewReady(ViewPosition position) {
                    if (position != null) showNextStep(activity);
                }
            });
            return;
        }

        // A trigger event matches this step
        showNextStep(activity);
    }

    public void showNextStep(final Activity activity) {
        // The cursor advances before the step is shown, so inside the callbacks stepIndex already
        // points past this step.
        Step nextStep = takeNextStep();
        if (nextStep == null) return;
        DebugHelper.log("Showing Flow Step " + nextStep.stepId);
        FlowManager.showStudyIfNeeded(activity, nextStep, new FlowManager.StepListener() {
            @Override
            public void onStepShown(String stepId) {
                // Report action.
                DebugHelper.log("Shown Flow Step " + stepId);
                // The last argument is true when the shown step was the final one, e.g. three
                // steps with stepIndex now 3.
                PlotlineApi.sendFlowEvent(flowId, stepId, journeyId, "show", "", steps.size() == stepIndex);
            }

            @Override
            public void onStepEnded(String stepId) {
                // clean up
                clearSteps();
            }

            @Override
            public void onStepCallback(String currentStepId, String nextStepId) {
                // Jump to the requested next step
                for (int i=0; i<steps.size(); i++) {
                    if (steps.get(i).stepId.equals(nextStepId)) {
                        stepIndex = i;
                        return;
                    }
                }
            }
        });
    }
}
