/*
 * Converts JSON arrays into Java lists and sets, forwards SDK events to the app's event listener
 * with the campaign name added, and searches a view tree for an element by its id name.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Plotline;

public class EventLogger {

    public static List<String> toStringList(JSONArray jsonArray) throws JSONException {
        List<String> list = new ArrayList<>();
        // Order and duplicates are kept; toSet then drops the duplicates.
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }

    public static Set<String> toSet(JSONArray jsonArray) throws JSONException {
        return new HashSet<>(toStringList(jsonArray));
    }

    public static List<JSONObject> toJsonObjectList(JSONArray jsonArray) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        // getJSONObject throws if any entry is not an object, so one bad entry fails the whole
        // conversion.
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getJSONObject(i));
        }
        return list;
    }

    // Hands an analytics event of Plotline to the app's events listener
    public static void logEvent(String eventName, JSONObject properties, JSONObject campaignJson) {
        DebugHelper.log("Plotline event: " + eventName + " " + properties);
        // Without a listener the event stops after the debug log.
        if (Plotline.getInstance().getPlotlineEventListener() == null) return;
        HashMap<String, Object> props = new HashMap<>();
        try {
            // properties must not be null; values go in as org.json types, so nested data stays
            // JSONObject or JSONArray.
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                props.put(key, properties.get(key));
            }
            // name of the flow or study the event belongs to
            if (campaignJson != null && campaignJson.has("name")) {
                // Added after the properties, so it replaces a property of the same name.
                props.put("campaignName", campaignJson.getString("name"));
            }
        } catch (JSONException e) {
            // A JSON error stops copying, but the listener still gets what was copied so far.
            e.printStackTrace();
        }
        Plotline.getInstance().getPlotlineEventListener().onEvent(eventName, props);
    }

    // Finds the view whose id name is clientElementId in the tree under rootView
    public static View findElement(Activity activity, View rootView, String clientElementId) {
        if (rootView == null || clientElementId == null) return null;
        if (rootView.getId() != View.NO_ID) {
            try {
                // Compares the id's entry name without package, e.g. R.id.buy_button matches
                // buy_button.
                if (clientElementId.equals(activity.getResources().getResourceEntryName(rootView.getId()))) return rootView;
            } catch (Exception e) {
                // generated ids have no name
            }
        }
        if (rootView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) rootView;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first in child order, so the first match wins when several views share the
                // name.
                View found = findElement(activity, group.getChildAt(i), clientElementId);
                if (found != null) return found;
            }
        }
        return null;
    }
}
