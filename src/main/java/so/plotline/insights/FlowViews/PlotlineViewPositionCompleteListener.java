package so.plotline.insights.FlowViews;

import so.plotline.insights.Models.ViewPosition;

/**
 * getViewPosition calls this once per request, on the calling thread.
 */
public interface PlotlineViewPositionCompleteListener {
    // position is null when the element is not on screen
    void onViewReady(ViewPosition position);
}
