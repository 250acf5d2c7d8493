/*
 * Receives a JSON object when a request succeeds.
 */
package so.plotline.insights.Network;

import org.json.JSONObject;

public interface PlotlineCallback {
    void onSuccess(JSONObject jsonObject);
}
