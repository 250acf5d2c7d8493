/*
 * Parses one guided step, such as a tooltip, badge or spotlight, from JSON into its display,
 * timing, backdrop, close-button, arrow, layout, audio and lifetime settings. Required keys are
 * read in a fixed order. Optional keys such as clientFragmentId, closeButtonPadding, spotlight
 * settings, marginFilter, audio and ttl keep their field defaults when absent. isValid becomes
 * true only when every required key parses and the nested Layout reports itself valid. Any
 * JSONException sets isValid to false, and fields read before the failure keep their values, so
 * callers must check isValid before using a Step.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.EventLogger;

public class Step {
    /**
     * The recognised step types; the constructor does not check stepType against this list.
     */
    public static final List<String> STEP_TYPES = Arrays.asList(
            "TOOLTIP",
            "COACHMARK",
            "BADGE",
            "SPOTLIGHT",
            "BANNER"
    );
    /**
     * Stays false for the no-argument constructor and for any parse that fails or stops early.
     */
    public Boolean isValid = false;
    public String stepId = "";
    public String stepType = "";
    public List<String> triggerEvents = new ArrayList<>();
    public String clientElementId = "";
    public String clientFragmentId = "";
    public Integer delay = 0;
    public Integer dismissAfter = 0;
    public Boolean showBackdrop = false;
    public String backdropColor = "#000000";
    public Boolean showCloseButton = false;
    public String closeButtonColor = "#000000";
    public Integer closeButtonSize = 0;
    /**
     * Kept at 8 when the JSON has no "closeButtonPadding".
     */
    public Integer closeButtonPadding = 8;

    public String position = "TOP";
    public String transitionIn = "";
    public String transitionOut = "";
    public Integer arrowWidth = 0;
    public Integer arrowHeight = 0;
    /**
     * Replaced by the parsed layout; if that layout is invalid, the constructor returns early.
     */
    public Layout layout = new Layout();
    public Boolean showAnimation = false;
    public Integer spotlightRadius = 3;
    public Integer spotlightPadding = 0;
    public JSONArray marginFilter;
    public String audioUrl = "";
    public Boolean audioRepeat = false;
    /**
     * The constructor never sets this field.
     */
    public Boolean audioNotDownloaded = true;
    /**
     * Used when the JSON has no "ttl" key.
     */
    public Long ttl = 86400000L;
    public List<String> liquidAttributes = new ArrayList<>();
    public Map<String, String> properties = new HashMap<>();

    public Step() {
    }

    public Step(JSONObject elementData) {
        try {
            // These required keys are read one by one; the first missing or mistyped one throws
            // and leaves the later fields at their defaults.
            this.stepId = elementData.getString("stepId");
            this.stepType = elementData.getString("stepType");
            this.triggerEvents = EventLogger.toStringList(elementData.getJSONArray("triggerEvents"));
            this.clientElementId = elementData.getString("clientElementId");

            if (elementData.has("clientFragmentId")) {
                this.clientFragmentId = elementData.getString("clientFragmentId");
            }

            this.delay = elementData.getInt("delay");
            this.dismissAfter = elementData.getInt("dismissAfter");
            this.showBackdrop = elementData.getBoolean("showBackdrop");
            this.backdropColor = elementData.getString("backdropColor");
            this.showCloseButton = elementData.getBoolean("showCloseButton");
            this.closeButtonColor = elementData.getString("closeButtonColor");
            this.closeButtonSize = elementData.getInt("closeButtonSize");

            if (elementData.has("closeButtonPadding")) {
                this.closeButtonPadding = elementData.getInt("closeButtonPadding");
            }

            this.position = elementData.getString("position");
            this.transitionIn = elementData.getString("transitionIn");
            this.transitionOut = elementData.getString("transitionOut");
            this.arrowHeight = elementData.getInt("arrowHeight");
            this.arrowWidth = elementData.getInt("arrowWidth");
            this.showAnimation = elementData.getBoolean("showAnimation");

            if (elementData.has("spotlightRadius")) {
                this.spotlightRadius = elementData.getInt("spotlightRadius");
            }
            if (elementData.has("spotlightPadding")) {
                this.spotlightPadding = elementData.getInt("spotlightPadding");
            }
            this.layout = new Layout(elementData.getJSONObject("layout"));

            // Returning here leaves marginFilter, the audio settings and ttl at their defaults.
            if (!this.layout.isValid) {
                this.isValid = false;
                return;
            }

            if (elementData.has("marginFilter")) {
                this.marginFilter = elementData.getJSONArray("marginFilter");
            }

            if (elementData.has("audioUrl")) {
                this.audioUrl = elementData.getString("audioUrl");
            }

            if (elementData.has("audioRepeat")) {
                this.audioRepeat = elementData.getBoolean("audioRepeat");
            }

            if (elementData.has("ttl")) {
                this.ttl = elementData.getLong("ttl");
            }

            // Reached only after every required key has parsed and the layout is valid.
            this.isValid = true;


        } catch (JSONException e) {
            this.isValid = false;
            e.printStackTrace();
        }
    }

}
