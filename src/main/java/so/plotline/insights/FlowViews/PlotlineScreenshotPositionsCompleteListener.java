/*
 * Receives the JSON array of element bounds built by getAllElements.
 */
package so.plotline.insights.FlowViews;

import org.json.JSONArray;

public interface PlotlineScreenshotPositionsCompleteListener {
    void onPositionsReady(JSONArray positionsJson);
}
