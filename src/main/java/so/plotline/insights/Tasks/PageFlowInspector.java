/*
 * Watches the current page for the moments a flow should appear, re-running inspect on the main
 * thread every search interval while the page still matches searchPage. When no study is showing
 * and the user has not scrolled within 500 ms, a pass collects element searches for the current
 * flow step and for flows the page triggers, asks the element handler which are on screen, runs
 * Campaign.checkEligibility on the resulting flows, and shows those found eligible. While a study
 * is showing, a pass instead checks that the current step's element has not moved and dismisses
 * the step if it has. The scroll listener only records when the last scroll happened;
 * setShouldStop makes the next pass remove it and end the loop.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import so.plotline.insights.ActivityUtils;
import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewsPresenceListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Plotline;

public class PageFlowInspector {
    /**
     * The page this inspector was made for; a pass on any other page ends the polling chain
     * without rescheduling.
     */
    public String searchPage;
    /**
     * Added to the decor view of the activity resumed at construction, and removed on the stop
     * pass from whichever activity is resumed then.
     */
    public ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * Epoch millis of the last scroll; starting at 0 lets the first pass search right away.
     */
    public long lastScrollTime = 0;
    /**
     * Search ids already matched to a shown or active flow; later passes skip them so the same
     * element is not offered again. Nothing in this class clears it.
     */
    public HashSet<String> activeSearchIds = new HashSet<String>();
    public boolean shouldStop = false;

    public PageFlowInspector(String pageName) {
        searchPage = pageName;

        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                onScrolled();
            }
        };
        // With no resumed activity the listener is never attached, and lastScrollTime stays at 0.
        Activity act = Plotline.getInstance().getResumedActivity();
        if (act != null) {
            act.getWindow().getDecorView().getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    public void setShouldStop(boolean shouldStop) {
        this.shouldStop = shouldStop;
    }

    public void onScrolled() {
        lastScrollTime = System.currentTimeMillis();
        DebugHelper.log("Scrolled");
    }

    public void inspect(final Context context) {
        // Before initialization the pass is only retried later; with flows disabled it returns
        // without rescheduling, which ends the chain.
        if (!Plotline.getInstance().getInitialized()) {
            scheduleInspection(context);
            return;
        } else if (!Plotline.getInstance().getShouldEnableFlows()) {
            return;
        }
        String currentPage = Plotline.getInstance().getCurrentPage();
        Activity currentActivity = Plotline.getInstance().getResumedActivity();
        HashSet<Fragment> currentFragments = Plotline.getInstance().getCurrentFragments();
        DebugHelper.log("Inspect Page: " + currentPage);
        // Missing state also ends the chain, since nothing is rescheduled.
        if (currentPage == null || currentActivity == null || currentFragments == null) {
            return;
        }

        // If the page doesn't match what the currently scheduled PageFlowInspector, don't schedule inspection
        // (a stopped one goes on to let go of its scroll listener)
        if (!currentPage.equals(this.searchPage) && !this.shouldStop) {
            return;
        }

        if (this.shouldStop) {
            try {
                // Removal uses the activity resumed now, which may differ from the one the
                // listener was added to at construction.
                currentActivity.getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Fetch the flowStore
        final FlowStore flowStore = Plotline.getInstance().getFlowStore();
        // Elements to search for on the current page
        final List<ElementSearchObject> allElementSearchObjects = new ArrayList<>();

        // Searches run only when no study is showing and the last scroll is over 500 ms old. A
        // scroll at 10000 ms and a pass at 10300 ms give 300, so this pass collects no searches
        // and, with no study showing, still calls areViewsPresent with an empty list.
        if (!Plotline.getInstance().getStudyShown() && System.currentTimeMillis() - lastScrollTime > 500) {
            Step currentStep = flowStore.getCurrentStep();
            // A current step with no trigger events and a type outside STEP_TYPES needs no
            // element, so the flow store is asked to show it and the element search is skipped for
            // this pass.
            if (currentStep != null && currentStep.triggerEvents.size() == 0 && !Step.STEP_TYPES.contains(currentStep.stepType)) {
                Plotline.getInstance().getFlowStore().maybeShowFlow(context, null);
                scheduleInspection(context);
                return;
            } else if (currentStep != null && currentStep.triggerEvents.contains(currentPage) && Step.STEP_TYPES.contains(currentStep.stepType)) {
                // Case: User is in the middle of a flow and opened a page with its current step.
                ElementSearchObject elementSearchObject = new ElementSearchObject(currentStep.stepId, currentPage, currentStep.clientFragmentId, currentStep.clientElementId,
                                                                                  currentStep.marginFilter);
                elementSearchObject.setActiveFlow(true);
                allElementSearchObjects.add(elementSearchObject);
            }

            // Fetch a list all campaigns with their elements
            Set<String> campaignsForPage = new HashSet<>();
            // triggerEventIndex maps a page name to the ids of the flows it triggers; a page with
            // no entry leaves the set empty.
            if (flowStore.triggerEventIndex.containsKey(currentPage)) {
                campaignsForPage = flowStore.triggerEventIndex.get(currentPage);
            }
            if (campaignsForPage != null && campaignsForPage.size() > 0) {
                for (String flowId : campaignsForPage) {
                    Flow flow = flowStore.flowsById.get(flowId);
                    // PAGE flows get no element search here; the presence callback adds only the
                    // PAGE flows that have no trigger events.
                    if (flow == null || flow.flowType.equals("PAGE")) {
                        continue;
                    }
                    ElementSearchObject elementSearchObject = new ElementSearchObject(flow.campaignId, currentPage, flow.clientFragmentId, flow.clientElementId,
                                                                                      flow.marginFilter);
                    if (!activeSearchIds.contains(elementSearchObject.getSearchId())) {
                        allElementSearchObjects.add(elementSearchObject);
                    }
                }
            }
        } else {
            // This branch also runs after a recent scroll with no study showing, and then does
            // nothing.
            if (Plotline.getInstance().getStudyShown()) {
                Step currentStep = FlowManager.getInstance().currentStep;
                if (currentStep == null || !Step.STEP_TYPES.contains(currentStep.stepType)) {
                    // Case:  Error, step does not exists/is invalid
                } else {
                    PlotlineInternal.getInstance().getElementHandler().getViewPosition(Plotline.getInstance().getResumedActivity(), currentStep.clientFragmentId,
                                                             currentStep.clientElementId,
                                                             viewPosition -> {
                                                                 try {
                                                                     RectF elementBounds = FlowManager.getInstance().elementBounds;
                                                                     if (elementBounds == null) {
                                                                         return;
                                                                     }

                                                                     // Check if the bounds are the same.
                                                                     RectF bounds = null;
                                                                     if (viewPosition != null) {
                                                                         // The bounds take the step's layout offsets and are
                                                                         // compared with RectF.equals, which needs all four
                                                                         // edges to match exactly, so any shift of the
                                                                         // element, or its absence, dismisses the step.
                                                                         bounds = viewPosition.getBounds(currentStep.layout.offsetX, currentStep.layout.offsetY);
                                                                     }
                                                                     if (bounds == null || !bounds.equals(elementBounds)) {
                                                                         // Step got out of place, dismiss it
                                                                         DebugHelper.log("FlowStep out of place, dismissing");
                                                                         // The step is dismissed only while its view is still
                                                                         // showing.
                                                                         if (FlowManager.getInstance().currentView.isShowing()) {
                                                                             FlowManager.getInstance().currentView.handleAction(currentStep.stepId,
                                                                                                                          null, null, null, null, true, false);
                                                                         }
                                                                     }
                                                                 } catch (Exception e) {
                                                                     e.printStackTrace();
                                                                 }
                                                             });
                }
            }
        }

        // While a study is showing, the pass only checks placement and queues the next pass; no
        // new flows are searched.
        if (Plotline.getInstance().getStudyShown()) {
            scheduleInspection(context);
            return;
        }

        // Check if the views exist on the current page
        if (allElementSearchObjects.size() > 0) {
            JSONArray clientInfos = new JSONArray();
            for (ElementSearchObject search : allElementSearchObjects) {
                clientInfos.put(search.clientElementId + "," + search.clientFragmentId);
            }
            DebugHelper.log("Inspect Element:" + clientInfos.toString());
        }

        // The search runs even with an empty list; the PAGE flows gathered in the callback do not
        // depend on it.
        PlotlineInternal.getInstance().getElementHandler().areViewsPresent(
                currentActivity,
                allElementSearchObjects,
                new PlotlineViewsPresenceListener() {
                    @Override
                    public void onViewsPresent(List<ElementSearchObject> allPresentElements) {
                        boolean activeCampaignPresent = false;
                        List<Campaign> eligibleFlows = new ArrayList<>();
                        // Each pass that reaches here offers every PAGE flow with no trigger
                        // events and a journey id, along with the flows whose elements were found.
                        for (Map.Entry<String, Flow> pageEntry : flowStore.flowsById.entrySet()) {
                            Flow flow = pageEntry.getValue();
                            if (flow != null && flow.flowType.equals("PAGE") && flow.triggerEvents.size() == 0 && flow.journeyId != null) {
                                eligibleFlows.add(flow);
                            }
                        }
                        for (ElementSearchObject elementSearchObject : allPresentElements) {
                            // A found element of the current flow step records its search id so
                            // later passes skip it; any such element makes this pass resume the
                            // current flow and skip the eligibility check for new flows.
                            if (elementSearchObject.getActiveFlow()) {
                                activeCampaignPresent = true;
                                activeSearchIds.add(elementSearchObject.getSearchId());
                            } else {
                                Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(elementSearchObject.flowId);
                                if (flow != null) {
                                    eligibleFlows.add(flow);
                                }
                            }

                        }
                        if (activeCampaignPresent) {
                            Plotline.getInstance().getFlowStore().maybeShowFlow(context, null);
                        } else if (eligibleFlows.size() > 0) {
                            // A new campaign is present. Check eligibility and show the campaign if possible
                            DebugHelper.log("Eligibility check start with " + eligibleFlows.size() + " campaigns");
                            Campaign.checkEligibility(eligibleFlows, (eligibleCampaigns, ineligible) -> {
                                if (eligibleCampaigns.size() == 0) {
                                    return;
                                }
                                try {
                                    // Only element flows among the eligible campaigns are marked
                                    // active; other eligible campaigns are shown, but their
                                    // elements are not recorded.
                                    List<String> eligibleFlowElements = new ArrayList<>();
                                    for (Campaign campaign : eligibleCampaigns) {
                                        if (campaign.type.equals("FLOW")) {
                                            Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(campaign.campaignId);
                                            if (flow != null && flow.flowType.equals("ELEMENT")) {
                                                eligibleFlowElements.add(flow.campaignId);
                                            }
                                        }
                                    }

                                    // Add the eligible element flows as active search Ids.
                                    for (ElementSearchObject elementSearchObject : allPresentElements) {
                                        // Mark active if its an eligible element flow
                                        if (eligibleFlowElements.contains(elementSearchObject.flowId)) {
                                            activeSearchIds.add(elementSearchObject.getSearchId());
                                        }
                                    }
                                    ActivityUtils.showCampaigns(eligibleCampaigns, null, null, null, context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                        // The next pass is queued whatever was found, so the loop runs on until
                        // some pass returns early.
                        scheduleInspection(context);
                        if (allPresentElements.size() > 0) {
                            JSONArray clientInfos = new JSONArray();
                            for (ElementSearchObject search : allPresentElements) {
                                clientInfos.put(search.clientElementId + "," + search.clientFragmentId);
                            }
                            DebugHelper.log("Elements Found:" + clientInfos.toString());
                        }
                    }
                });
    }

    public void scheduleInspection(final Context context) {
        // Posting to the main looper runs every pass on the UI thread, whichever thread calls
        // this; each call queues one pass after getSearchIntervalMillis.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.postDelayed(() -> inspect(context), Plotline.getInstance().getSearchIntervalMillis());
    }
}
