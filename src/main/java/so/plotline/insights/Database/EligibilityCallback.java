/*
 * Receives the campaigns split into those that passed the eligibility check and those that did
 * not.
 */
package so.plotline.insights.Database;

import java.util.List;

import so.plotline.insights.Models.Campaign;

public interface EligibilityCallback {
    void onEligibilityChecked(List<Campaign> eligibleCampaigns, List<Campaign> ineligibleCampaigns);
}
