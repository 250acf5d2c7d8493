/*
 * Holds one action's four string fields, either read from a JSON object or left as empty strings
 * by the no-argument constructor.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class Action {
    public String action = "";
    public String effect = "";
    public String target = "";
    public String platform = "";

    /**
     * Keys are read in order, so a missing key leaves that field and every later one as an empty
     * string; the error is only printed.
     */
    public Action(JSONObject action) {
        try {
            this.action = action.getString("action");
            this.effect = action.getString("effect");
            this.target = action.getString("target");
            this.platform = action.getString("platform");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Action() {}
}
