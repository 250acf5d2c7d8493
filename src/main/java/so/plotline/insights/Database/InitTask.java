/*
 * Runs in the background to store the server's init answer, keeping only the latest one, and
 * passes the answer's data object to the callback on the main thread. An answer with no data falls
 * back to the previously cached answer. When neither source yields data, the callback is not
 * called.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import org.json.JSONObject;

import so.plotline.insights.Network.PlotlineCallback;
import so.plotline.insights.Plotline;

// Caches the init answer of the server and hands its data to the callback
public class InitTask extends AsyncTask<Void, Void, JSONObject> {
    public String oldResponseBody;
    public JSONObject responseJson;
    public PlotlineCallback callback;

    public InitTask(String oldResponseBody, JSONObject responseJson, PlotlineCallback callback) {
        this.oldResponseBody = oldResponseBody;
        this.responseJson = responseJson;
        this.callback = callback;
    }

    // the init answer cached last time, or null
    public static String getOldResponseBody() {
        try {
            InitData initData = Plotline.getInstance().getDb().initDataDao().getLast();
            if (initData != null) return initData.initData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSONObject doInBackground(Void... voids) {
        try {
            // without new data the cached answer is used
            if (!responseJson.has("data") && oldResponseBody != null) {
                // In this case the table is not rewritten, so the cached answer stays as it was.
                return new JSONObject(oldResponseBody).getJSONObject("data");
            }
            // This throws when neither the new answer nor the cache has data. The catch then leads
            // to a null result and no callback.
            JSONObject data = responseJson.getJSONObject("data");
            UserDatabase db = Plotline.getInstance().getDb();
            // Deleting before inserting leaves exactly one row in the table, and that row is the
            // one getLast returns next time.
            db.initDataDao().deleteAll();
            InitData initData = new InitData();
            initData.initData = responseJson.toString();
            db.initDataDao().insert(initData);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(JSONObject data) {
        super.onPostExecute(data);
        // A null result stands for failure, and the callback is skipped.
        if (data != null) callback.onSuccess(data);
    }
}
