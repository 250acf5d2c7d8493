package so.plotline.insights.Listeners;

import java.util.HashMap;

// Gets every analytics event Plotline logs, e.g. "Plotline Flow Shown"
public interface PlotlineEventsListener {
    /**
     * Gets each event's name with its properties as key-value pairs.
     */
    void onEvent(String eventName, HashMap<String, Object> properties);
}
