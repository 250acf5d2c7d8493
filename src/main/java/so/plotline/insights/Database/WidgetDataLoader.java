/*
 * Loads the cached widget for a client element ID off the main thread and hands it to a listener.
 * The constructor makes sure the database is set up before the task runs. The background step
 * parses the stored JSON array into widgets and returns the first one that has content, is still
 * within its time-to-live, and passes the user filters. Its stories are first trimmed to those
 * that pass their own filters.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.Widget;
import so.plotline.insights.Plotline;

public class WidgetDataLoader extends AsyncTask<Void, Void, Widget> {

    public final String clientElementId;
    public final WidgetDataListener listener;

    /**
     * Constructor to give us the clientElementId of the widget we need
     */
    public WidgetDataLoader(Context context, String clientElementId, WidgetDataListener widgetDataListener) {
        super();
        this.clientElementId = clientElementId;
        listener = widgetDataListener;
        // Runs on the thread that builds the task, before `doInBackground` reads the database.
        Plotline.getInstance().initializeDb(context);
    }

    @Override
    public Widget doInBackground(Void... voids) {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            // No cached row for this ID means there is no widget, and the listener gets null.
            WidgetData widgetData = db.widgetDataDao().getWidgetData(clientElementId);
            if (widgetData == null) {
                return null;
            }

            // The stored data string must be a JSON array of widget objects; a parse error is
            // caught below and also ends in null.
            JSONArray widgetsList = new JSONArray(widgetData.data);
            for (int i = 0; i < widgetsList.length(); i++) {
                // Widgets are checked in array order, so an earlier eligible widget wins over a
                // later one.
                Widget curWidget = new Widget(widgetsList.getJSONObject(i));

                // If we have a valid widgetStep or stories
                if ((curWidget.widgetStep != null && curWidget.widgetStep.isValid) || (curWidget.content.hasStories)) {
                    // If data is expired, skip it
                    if (System.currentTimeMillis() - widgetData.lastUpdated > curWidget.ttl) {
                        // Age is measured from the row's single `lastUpdated` against each
                        // widget's own `ttl`; for example, an update at 1000, now 6000 and ttl
                        // 4000 gives age 5000, which is more than 4000, so the widget is skipped.
                        DebugHelper.log("Widget Data Expired; Not used");
                    } else {
                        DebugHelper.log("Loaded Widget Data Successfully, " + curWidget.campaignId);
                        // check if user filters apply
                        if (EligibilityChecker.evaluateFilters(curWidget.userFilters)) {
                            // Filter the stories that apply
                            if (curWidget.content.hasStories) {
                                // Stories are rebuilt into the existing list in place, so the
                                // returned widget holds only stories that passed their filters.
                                List<Story> filteredStories = new ArrayList<>();
                                for (Story story : curWidget.content.stories) {
                                    // check if user filters apply
                                    if (EligibilityChecker.evaluateFilters(story.userFilters)) {
                                        filteredStories.add(story);
                                    }
                                }
                                curWidget.content.stories.clear();
                                curWidget.content.stories.addAll(filteredStories);
                                // do not consider this widget, if after removing stories, has 0 stories
                                if (curWidget.content.stories.size() == 0) {
                                    // A widget whose stories were all filtered out is skipped, and
                                    // the loop moves on to the next widget.
                                    continue;
                                }
                            }
                            // Reached once the widget passes its filters and, if it has stories,
                            // still has at least one of them.
                            return curWidget;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are printed, including a null `lastUpdated` when it is compared, and the
            // loader then returns null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(Widget widget) {
        super.onPostExecute(widget);
        // Runs on the main thread and gives the listener null when no widget qualified.
        if (listener != null) {
            listener.onWidgetDataLoaded(widget);
        }
    }

    public interface WidgetDataListener {
        void onWidgetDataLoaded(Widget widget);
    }
}
