package so.plotline.insights.Tasks;

import android.os.AsyncTask;

// runs the runnable on the main thread after a delay in seconds, unless cancelled before
public class CaptureTask extends AsyncTask<Void, Void, Void> {
    public Runnable runnable;
    public int delaySeconds;

    public CaptureTask(Runnable runnable, int delaySeconds) {
        this.runnable = runnable;
        this.delaySeconds = delaySeconds;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // A delay of 5 sleeps 5000 ms. Multiplying by 1000L keeps large delays from
            // overflowing int.
            Thread.sleep(delaySeconds * 1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // If the task was cancelled, AsyncTask calls onCancelled instead, so the runnable does not
        // run.
        runnable.run();
    }
}
