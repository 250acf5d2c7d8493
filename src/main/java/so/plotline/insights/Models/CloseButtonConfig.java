/*
 * Reads the close-button settings from JSON. The five keys are required and read in order, so a
 * missing or mistyped key stops parsing, and the fields after it keep their defaults of false,
 * empty or 0. The no-argument constructor gives all defaults.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseButtonConfig {

    public boolean isFixed = false;
    public boolean showCloseButton = false;
    public String closeButtonUrl = "";
    public int closeButtonHeight = 0;
    public int closeButtonWidth = 0;

    public CloseButtonConfig(JSONObject closeButtonConfig) {
        try {
            this.isFixed = closeButtonConfig.getBoolean("isFixed");
            this.showCloseButton = closeButtonConfig.getBoolean("showCloseButton");
            this.closeButtonUrl = closeButtonConfig.getString("closeButtonUrl");
            this.closeButtonHeight = closeButtonConfig.getInt("closeButtonHeight");
            this.closeButtonWidth = closeButtonConfig.getInt("closeButtonWidth");
        } catch (JSONException e) {

        }
    }

    public CloseButtonConfig() {

    }

}
