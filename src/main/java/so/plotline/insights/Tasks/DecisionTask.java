/*
 * Holds DECISION flows and re-checks their eligibility on a single background thread every
 * intervalSeconds. Flows arrive through submitIfDecision or addFlow; the campaigns list is guarded
 * by lock, and each tick copies it, asks Campaign.checkEligibility for a verdict, and sends a
 * "decision" flow event of "yes" or "no" before dropping a decided campaign. stopDecisionTask ends
 * the periodic runs and clears the task held by Plotline.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Network.PlotlineApi;
import so.plotline.insights.Plotline;

public class DecisionTask {
    /**
     * Guards campaigns, which callers and the eligibility callback write while the scheduler
     * thread reads it.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public List<Campaign> campaigns = new ArrayList<>();
    public final ScheduledExecutorService scheduler;
    /**
     * Serves as both the initial delay and the period: with 30, the first check runs 30 s after
     * construction and then every 30 s.
     */
    public final int intervalSeconds;

    /**
     * Does nothing when no task exists, and ignores every flow type other than "DECISION",
     * including a null type.
     */
    public static void submitIfDecision(Flow flow) {
        if (Plotline.getInstance().getDecisionTask() == null) {
            return;
        }
        String flowType = flow.flowType;
        if (flowType != null && flowType.equals("DECISION")) {
            Plotline.getInstance().getDecisionTask().addFlow(flow);
        }
    }

    public static void stopDecisionTask() {
        if (Plotline.getInstance().getDecisionTask() != null) {
            try {
                Plotline.getInstance().getDecisionTask().shutdown();
                // Clears the stored task after its scheduler is shut down, so a later
                // submitIfDecision becomes a no-op.
                Plotline.getInstance().setDecisionScheduler(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public DecisionTask(int intervalTime) {
        intervalSeconds = intervalTime;
        scheduler = Executors.newScheduledThreadPool(1);
        DebugHelper.log("DecisionTask initialized with intervalTime:" + intervalTime);
        // Scheduling starts in the constructor, so creating a task starts its timer.
        schedule();
    }

    public void addFlow(Flow flow) {
        lock.lock();
        // A campaign id that is already listed keeps the flow out, so adding the same flow twice
        // is harmless.
        boolean exists = false;
        for (Campaign campaign : campaigns) {
            if (campaign.campaignId.equals(flow.campaignId)) {
                exists = true;
            }
        }
        try {
            if (flow.flowType.equals("DECISION") && !exists) {
                DebugHelper.log("Adding Decision Flow: " + flow.campaignId);
                campaigns.add(flow);
            }
        } finally {
            lock.unlock();
        }
    }

    public void removeCampaign(Campaign campaign) {
        lock.lock();
        DebugHelper.log("Removing Decision Flow: " + campaign.campaignId);
        try {
            Iterator<Campaign> itr = campaigns.iterator();
            while (itr.hasNext()) {
                Campaign campaign1 = itr.next();
                if (campaign1.campaignId.equals(campaign.campaignId)) {
                    // Removing through the list rather than the iterator works only because the
                    // loop breaks right after; another next() would throw
                    // ConcurrentModificationException.
                    campaigns.remove(campaign1);
                    break;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void evaluateCampaigns() {
        lock.lock();
        List<Campaign> copy;
        try {
            // Works on a snapshot, so the lock is not held during the eligibility check and
            // removeCampaign can take it from the callback.
            copy = new ArrayList<>(campaigns);
        } finally {
            lock.unlock();
        }
        Campaign.checkEligibility(copy, (eligibleCampaigns, ineligibleCampaigns) -> {
            // An eligible campaign is always dropped, but its "yes" event goes out only when its
            // flow is still in the store.
            for (Campaign campaign : eligibleCampaigns) {
                removeCampaign(campaign);
                Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(campaign.campaignId);
                if (flow != null) {
                    PlotlineApi.sendFlowEvent(campaign.campaignId, null, flow.journeyId, "decision", "yes", false);
                }
            }
            // An ineligible campaign is dropped with a "no" event only when its flow is in the
            // store and shouldSendOnlyTrue is false; otherwise it stays listed and is checked
            // again on the next tick.
            for (Campaign campaign : ineligibleCampaigns) {
                Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(campaign.campaignId);
                if (flow != null && !flow.shouldSendOnlyTrue) {
                    removeCampaign(campaign);
                    PlotlineApi.sendFlowEvent(campaign.campaignId, null, flow.journeyId, "decision", "no", false);
                }
            }
        });
    }

    public final void schedule() {
        scheduler.scheduleAtFixedRate(() -> {
            // A task under scheduleAtFixedRate that throws suppresses all later runs, so every
            // exception is caught and printed to keep the timer alive.
            try {
                    DebugHelper.log("Scheduled Decision Flows: " + campaigns.size());
                    if (campaigns.isEmpty()) {
                        return;
                    }
                    evaluateCampaigns();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    public final void shutdown() {
        // Stops future ticks; a run already in progress is not interrupted.
        scheduler.shutdown();
    }
}
