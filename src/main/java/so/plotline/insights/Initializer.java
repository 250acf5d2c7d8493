/*
 * Starts sdk setup by running an InitTask with the context, key and user id on the shared
 * AsyncTask thread pool.
 */
package so.plotline.insights;

import android.content.Context;
import android.os.AsyncTask;

import so.plotline.insights.Tasks.InitTask;

public class Initializer {
    public interface InitCallback {
        void onInitialized();
    }

    public static void initialize(Context context, String apiKey, String uid) {
        new InitTask(context, apiKey, uid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
