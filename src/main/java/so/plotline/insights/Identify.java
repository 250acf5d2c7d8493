/*
 * Saves a JSON object of user attributes to the local attribute table and reports what is new or
 * changed. Before init it defers through the init callback; after, it does its database work on
 * the AsyncTask thread pool. Names missing from the shared attribute list go to the server in one
 * batch when the singleton allows it, and changed name/value pairs go to every attribute monitor
 * on the main thread.
 */
package so.plotline.insights;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeDao;
import so.plotline.insights.Database.AttributeEntity;
import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.PlotlineApi;

public class Identify {
    // Stores the user's attributes, registers new names with the server and tells the monitors of changes
    public static void identify(final JSONObject userInfo) {
        final Plotline plotline = Plotline.getInstance();
        if (!plotline.getInitialized()) {
            // Called before init, the request is queued and replays this same method once init
            // ends.
            plotline.registerInitCallback(() -> identify(userInfo));
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                List<String> names = new ArrayList<>();
                Iterator<String> keys = userInfo.keys();
                while (keys.hasNext()) names.add(keys.next());
                if (names.isEmpty()) return;

                AttributeDao dao = plotline.getDb().attributeDao();
                HashMap<String, String> oldValues = new HashMap<>();
                // Old values are read before any insert, so the change check compares against what
                // was stored.
                for (AttributeEntity entity : dao.getByNames(names)) oldValues.put(entity.name, entity.value);

                HashMap<String, String> changed = new HashMap<>();
                JSONArray newNames = new JSONArray();
                for (String name : names) {
                    AttributeEntity entity = new AttributeEntity();
                    entity.name = name;
                    // Values are kept in their toString form, so 5 and "5" count as the same
                    // value.
                    entity.value = userInfo.get(name).toString();
                    dao.insert(entity);
                    if (!entity.value.equals(oldValues.get(name))) changed.put(name, entity.value);
                    // Adding to the shared list means a later identify with this name sends
                    // nothing new to the server.
                    if (!plotline.getAttributes().contains(name)) {
                        plotline.getAttributes().add(name);
                        newNames.put(name);
                    }
                }
                DebugHelper.log("Identified " + names.size() + " attributes, " + changed.size() + " changed");
                if (newNames.length() > 0 && plotline.shouldRegisterAttributesEvents()) {
                    PlotlineApi.sendUserAttributes(newNames);
                }
                if (changed.size() > 0) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Iterating a copy lets a monitor add or remove monitors while being
                        // notified.
                        for (AttributeMonitor monitor : new ArrayList<>(plotline.getAttributeMonitors())) {
                            monitor.notifyChanges(changed);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
