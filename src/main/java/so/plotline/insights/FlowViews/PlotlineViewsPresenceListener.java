/*
 * Receives the search objects whose elements overlap their visible area.
 */
package so.plotline.insights.FlowViews;

import java.util.List;

public interface PlotlineViewsPresenceListener {
    void onViewsPresent(List<ElementSearchObject> allPresentElements);
}
