/*
 * Pairs a list of attribute names with a listener. startMonitoring adds the monitor to the list
 * held by the Plotline instance. notifyChanges narrows a map of changed attributes down to the
 * watched names before calling the listener.
 */
package so.plotline.insights.Database;

import java.util.HashMap;
import java.util.List;

import so.plotline.insights.Plotline;

// Tells its listener when one of the watched attributes changes (through identify)
public class AttributeMonitor {
    public List<String> attributeNames;
    public AttributeChangeListener listener;

    public interface AttributeChangeListener {
        void onAttributesChanged(HashMap<String, String> changedAttributes);
    }

    public AttributeMonitor(List<String> attributeNames, AttributeChangeListener listener) {
        this.attributeNames = attributeNames;
        this.listener = listener;
    }

    public static void startMonitoring(AttributeMonitor monitor) {
        Plotline.getInstance().getAttributeMonitors().add(monitor);
    }

    // hands the changed attributes this monitor watches to its listener
    public void notifyChanges(HashMap<String, String> changedAttributes) {
        HashMap<String, String> watched = new HashMap<>();
        for (String name : attributeNames) {
            if (changedAttributes.containsKey(name)) watched.put(name, changedAttributes.get(name));
        }
        // The listener is not called when none of the watched names changed. For example, watching
        // plan and city when plan and theme changed passes only plan.
        if (watched.size() > 0) listener.onAttributesChanged(watched);
    }
}
