/*
 * Deletes one file by path on an AsyncTask thread, printing any exception.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file (a screenshot once it is uploaded)
public class FileDeleteTask extends AsyncTask<Void, Void, Void> {
    public final String filePath;

    public FileDeleteTask(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            // File.delete returns false rather than throwing when the file is missing, and that
            // result is not checked.
            new File(filePath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
