/*
 * Holds carousel options with defaults: no auto-scroll, an interval of 3, indicators shown and two
 * grey indicator colors. The JSON constructor replaces a field only when its key is present and
 * fits its type, and the empty constructor keeps every default.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class CarouselSettings {
    public boolean autoScroll = false;
    public int autoScrollInterval = 3;
    public boolean showIndicators = true;
    public String indicatorColor = "#CCCCCC";
    public String activeIndicatorColor = "#333333";

    public CarouselSettings(JSONObject carouselData) {
        autoScroll = carouselData.optBoolean("autoScroll", autoScroll);
        autoScrollInterval = carouselData.optInt("autoScrollInterval", autoScrollInterval);
        showIndicators = carouselData.optBoolean("showIndicators", showIndicators);
        indicatorColor = carouselData.optString("indicatorColor", indicatorColor);
        activeIndicatorColor = carouselData.optString("activeIndicatorColor", activeIndicatorColor);
    }

    public CarouselSettings() { }
}
