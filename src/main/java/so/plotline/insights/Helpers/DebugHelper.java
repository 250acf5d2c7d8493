/*
 * Writes debug log lines under the Plotline tag, gated by the SDK's debug switch.
 */
package so.plotline.insights.Helpers;

import android.util.Log;

import so.plotline.insights.Plotline;

public class DebugHelper {
    // logs only when Plotline.debug(true) is set
    public static void log(String message) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            Log.d("Plotline", message);
        }
    }
}
