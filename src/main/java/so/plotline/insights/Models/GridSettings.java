/*
 * Grid column and row counts with spacing, read from the JSON keys numCols, numRows, hSpacing and
 * vSpacing.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class GridSettings {
    public int columns = 0;
    public int rows = 0;
    public int horizontalSpacing = 8;
    public int verticalSpacing = 8;

    public GridSettings(JSONObject gridData) {
        // A missing key stops the reads silently; fields already read keep their values and the
        // rest keep their defaults.
        try {
            columns = gridData.getInt("numCols");
            rows = gridData.getInt("numRows");
            horizontalSpacing = gridData.getInt("hSpacing");
            verticalSpacing = gridData.getInt("vSpacing");
        } catch (JSONException ignored) {
        }
    }

    public GridSettings() { }
}
