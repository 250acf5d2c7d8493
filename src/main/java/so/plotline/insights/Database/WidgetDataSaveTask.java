package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Widget;
import so.plotline.insights.Plotline;

/**
 * Replaces the whole widget_data table with the given widgets, grouped by clientElementId.
 */
public class WidgetDataSaveTask extends AsyncTask<Void, Void, Void> {

    public final JSONArray widgetsData;

    /**
     * Saves new widget data into local db, so can load and use
     */
    public WidgetDataSaveTask(JSONArray widgetsData) {
        super();
        this.widgetsData = widgetsData;
    }

    @Override
    public Void doInBackground(Void... voids) {
        List<WidgetData> widgetDataList = new ArrayList<>();

        // Categorize the widget by elementId
        Map<String, JSONArray> widgetsMap = new HashMap<>();
        for (int i=0; i<widgetsData.length(); i++) {
            try {
                // A widget that fails to parse drops only that entry.
                Widget curWidget = new Widget(widgetsData.getJSONObject(i));

                // If widget has a valid step or stories
                if ((curWidget.widgetStep != null && curWidget.widgetStep.isValid) || (curWidget.content.hasStories)) {
                    // Put into map
                    if (!widgetsMap.containsKey(curWidget.clientElementId)) {
                        widgetsMap.put(curWidget.clientElementId, new JSONArray());
                    }
                    // The raw JSON object is stored, in input order, so the loader re-parses it.
                    widgetsMap.get(curWidget.clientElementId).put(widgetsData.getJSONObject(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            for (String clientElementId : widgetsMap.keySet()) {
                // Save as widgetData
                WidgetData widgetData = new WidgetData();
                widgetData.clientElementId = clientElementId;
                widgetData.data = widgetsMap.get(clientElementId).toString();
                // All rows share one save time. The loader measures each widget's ttl from this
                // time.
                widgetData.lastUpdated = System.currentTimeMillis();
                widgetDataList.add(widgetData);
            }

            // Save into db
            UserDatabase db = Plotline.getInstance().getDb();
            // The database is fetched before anything is deleted, so a null database leaves the
            // old rows in place.
            WidgetData[] dataToInsert = widgetDataList.toArray(new WidgetData[widgetDataList.size()]);
            WidgetDataDao widgetDataDao = db.widgetDataDao();
            // first delete all
            widgetDataDao.deleteAll();
            DebugHelper.log("Inserting widgets into DB: " + widgetDataList.size());
            // Insert the new data
            widgetDataDao.insert(dataToInsert);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
