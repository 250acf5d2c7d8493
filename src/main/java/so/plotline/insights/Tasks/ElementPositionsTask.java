/*
 * Works in three stages: on a pool thread it writes the bitmap as a PNG into the activity's cache
 * directory and returns its path; on the main thread it uploads that file for the current page;
 * when the upload reports back it registers the page and runs onDone.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;

import so.plotline.insights.Network.PlotlineApi;
import so.plotline.insights.Plotline;

/**
 * Saves the screenshot of a page, uploads it and registers the page with its elements
 */
public class ElementPositionsTask extends AsyncTask<Void, Void, String> {
    public final Activity activity;
    public final Runnable onDone;
    public final Bitmap bitmap;
    public final JSONArray positions;

    public ElementPositionsTask(Activity activity, Runnable onDone, Bitmap bitmap, JSONArray positions) {
        this.activity = activity;
        this.onDone = onDone;
        this.bitmap = bitmap;
        this.positions = positions;
    }

    @Override
    public String doInBackground(Void... voids) {
        try {
            // A millisecond timestamp gives each capture its own file in the cache directory.
            File file = new File(activity.getCacheDir(), "plotline_screenshot_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(String imgFile) {
        // the screenshot could not be saved, there is nothing to upload
        if (imgFile == null) return;
        String pageId = Plotline.getInstance().getCurrentPage();
        // Any orientation other than landscape, undefined included, is sent as PORTRAIT.
        String orientation = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "PORTRAIT";
        PlotlineApi.uploadScreenshot(pageId, imgFile, json -> {
            // The returned url is needed here, so registration waits for the upload callback;
            // height comes before width in this call.
            PlotlineApi.registerPage(json.optString("url"), pageId, bitmap.getHeight(), bitmap.getWidth(), positions, orientation);
            onDone.run();
        });
    }
}
