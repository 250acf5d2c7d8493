/*
 * Callback receiving the key/value pairs of a Plotline redirect.
 */
package so.plotline.insights.Listeners;

import java.util.HashMap;

public interface PlotlineRedirectListener {
    void onPlotlineRedirect(HashMap<String, String> keyValuePairs);
}
