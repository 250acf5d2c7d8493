/*
 * Runs one database lookup by attribute name on an AsyncTask thread and hands the rows to the
 * listener on the main thread.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Database.AttributeEntity;
import so.plotline.insights.Plotline;

// Loads the stored attributes of the given names
public class AttributesLoadTask extends AsyncTask<Void, Void, List<AttributeEntity>> {
    public final List<String> attributeNames;
    public final AttributesLoadListener listener;

    public interface AttributesLoadListener {
        void onAttributesLoaded(List<AttributeEntity> attributes);
    }

    public AttributesLoadTask(List<String> attributeNames, AttributesLoadListener listener) {
        this.attributeNames = attributeNames;
        this.listener = listener;
    }

    @Override
    public List<AttributeEntity> doInBackground(Void... voids) {
        try {
            return Plotline.getInstance().getDb().attributeDao().getByNames(attributeNames);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure is printed and replaced by an empty list, so the listener is still called.
        return new ArrayList<>();
    }

    @Override
    public void onPostExecute(List<AttributeEntity> attributes) {
        super.onPostExecute(attributes);
        // The listener is called without a null check, so one must be given.
        listener.onAttributesLoaded(attributes);
    }
}
